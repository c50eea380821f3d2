package net.lorletix.blocker.core.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest screen shown to one viewer. The menu is the holder of its inventory, so MenuManager
 * finds it from a click and runs the action set on that slot.
 */
public abstract class Menu implements InventoryHolder {

    private final BlockerCore core;
    private final Player viewer;
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    private Inventory inventory;
    private Component shownTitle;
    /** Time of the last click that ran an action, for the click delay. */
    private long lastClick;

    protected Menu(BlockerCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    /** Fills the inventory through {@link #frame}, {@link #set}. */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player viewer() {
        return viewer;
    }

    /** Builds a new inventory and shows it. */
    public void open() {
        shownTitle = title();
        inventory = Bukkit.createInventory(this, rows() * 9, shownTitle);
        actions.clear();
        build();
        viewer.openInventory(inventory);
    }

    /**
     * Opens the screen again, built anew (title and size included). It waits a tick: a click
     * handler must not open or close inventories itself.
     */
    protected void reopen() {
        core.scheduler().entityLater(viewer, this::open, 1L);
    }

    /** Redraws the items in place; when the title changed too, the screen is reopened. */
    protected void refresh() {
        if (!title().equals(shownTitle) || inventory.getSize() != rows() * 9) {
            reopen();
            return;
        }
        inventory.clear();
        actions.clear();
        build();
    }

    /** Closes the screen on the next tick, for the same reason as {@link #reopen()}. */
    protected void close() {
        core.scheduler().entityLater(viewer, viewer::closeInventory, 1L);
    }

    /** Fills every slot with a nameless pane of the material. */
    protected void frame(Material material) {
        ItemStack filler = ItemBuilder.of(material).name(Component.empty()).hideAll().build();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Puts an item on a slot with the action a click on it runs; slots off the screen are skipped. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (action == null) {
            actions.remove(slot);
        } else {
            actions.put(slot, action);
        }
    }

    /** A message text (with {@code &} codes and tags) rendered. */
    protected Component mini(String text) {
        return core.messages().parse(text);
    }

    /** The viewer's text for the key, or the fallback. */
    protected String label(String key, String fallback) {
        return core.messages().label(viewer, key, fallback);
    }

    /** The lines of a lore text in the viewer's language (one per line of the text); none if missing. */
    protected List<String> loreOf(String key) {
        String text = core.messages().rawOrNull(core.messages().localeTagOf(viewer), key);
        if (text == null || text.isBlank()) {
            return List.of();
        }
        return List.of(text.split("\n"));
    }

    protected void click() {
        sound(Sound.UI_BUTTON_CLICK);
    }

    protected void success() {
        sound(Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    protected void error() {
        sound(Sound.ENTITY_VILLAGER_NO);
    }

    private void sound(Sound sound) {
        viewer.playSound(viewer.getLocation(), sound, 1F, 1F);
    }

    /** The action of a slot, or null. */
    Consumer<InventoryClickEvent> action(int slot) {
        return actions.get(slot);
    }

    /** True, and the click is counted, when the click delay since the last one has passed. */
    boolean clickAllowed(long now) {
        if (now - lastClick < core.settings().clickDelayMillis()) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
