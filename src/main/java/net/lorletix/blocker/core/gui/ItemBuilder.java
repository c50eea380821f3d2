package net.lorletix.blocker.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Builds the icons of a screen: name, lore, glow, hidden tooltips, the owner of a head. */
public final class ItemBuilder {

    private final Material material;
    private Component name;
    private List<Component> lore;
    private boolean glow;
    private boolean hideAll;
    private OfflinePlayer skullOwner;

    private ItemBuilder(Material material) {
        this.material = material;
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder name(Component name) {
        this.name = name;
        return this;
    }

    public ItemBuilder lore(List<Component> lore) {
        this.lore = lore;
        return this;
    }

    /** Adds the enchantment shine without an enchantment. */
    public ItemBuilder glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    /** Hides enchantments, attributes and the other extra tooltip lines. */
    public ItemBuilder hideAll() {
        this.hideAll = true;
        return this;
    }

    /** Only used when the material is a player head. */
    public ItemBuilder skullOwner(OfflinePlayer owner) {
        this.skullOwner = owner;
        return this;
    }

    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta: it is returned as it is.
        if (meta == null) {
            return item;
        }
        if (name != null) {
            meta.displayName(plain(name));
        }
        if (lore != null) {
            List<Component> lines = new ArrayList<>(lore.size());
            for (Component line : lore) {
                lines.add(plain(line));
            }
            meta.lore(lines);
        }
        if (glow) {
            meta.setEnchantmentGlintOverride(true);
        }
        if (hideAll) {
            meta.addItemFlags(ItemFlag.values());
        }
        if (skullOwner != null && meta instanceof SkullMeta skull) {
            skull.setOwningPlayer(skullOwner);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Item texts are italic unless told otherwise; a text that sets nothing stays upright. */
    private static Component plain(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
