/*
 * Draws an admin screen listing every registered check, with a top row of family buttons that
 * narrow the list to one CheckType and a grid of check icons below. The filter field is the only
 * state: a family click flips it and reopens the menu, and build reads it to skip checks of other
 * families. A click on a check icon goes to toggle, which needs the admin checks permission, flips
 * the check through blocker.checks(), logs who did it and refreshes the screen. Layout, materials
 * and texts come from menus/checks.yml, with the hard-coded values as fallbacks.
 */
package net.lorletix.blocker.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.Check;
import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.core.gui.ItemBuilder;
import net.lorletix.blocker.core.gui.Menu;
import net.lorletix.blocker.core.gui.MenuLayout;
import net.lorletix.blocker.core.gui.Slots;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Every check, on one screen. A click toggles it, and that lasts until a restart. */
public final class ChecksMenu extends Menu {

    private final BlockerCore blocker;
    private final MenuLayout layout;

    /**
     * Null means no filter, so every family is listed; otherwise only checks whose type equals it
     * are shown. It is set only by the family button handlers and read in build.
     */
    private CheckType filter;

    public ChecksMenu(BlockerCore blocker, Player viewer) {
        super(blocker, viewer);
        this.blocker = blocker;
        this.layout = blocker.layout("menus/checks.yml", "checks");
    }

    @Override
    protected Component title() {
        return layout.component("title", "&8" + label("gui.checks.title", "Checks"),
                "enabled", String.valueOf(blocker.checks().enabledCount()),
                "total", String.valueOf(blocker.checks().total()));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        // Four slots are asked for, one per CheckType. The switch in iconOf has no default, which
        // compiles only if it covers every constant, so there are exactly four values and
        // family[i] pairs with types[i].
        int[] family = Slots.centered(0, 4);
        CheckType[] types = CheckType.values();
        for (int i = 0; i < types.length; i++) {
            CheckType type = types[i];
            // Captured once per build, so the handler acts on the state shown when the icon was
            // drawn: clicking the lit family sets filter back to null, and clicking any other
            // family switches to it. The name colour, the lore and the glow follow the same flag.
            boolean active = filter == type;
            set(family[i], ItemBuilder.of(layout.material("family." + type.id(), iconOf(type)))
                            .name(mini((active ? "&a" : "&7") + label(type.messageKey(), type.label())))
                            .lore(List.of(mini("&8" + (active
                                    ? label("gui.filter-off", "Click to clear the filter")
                                    : label("gui.filter-on", "Click to see only these")))))
                            .glow(active)
                            .hideAll()
                            .build(),
                    event -> {
                        filter = active ? null : type;
                        // reopen comes after the filter change so that build runs against the new
                        // value.
                        click();
                        reopen();
                    });
        }

        // Checks fill the inner slots in the order all() returns them; once every slot is taken
        // the loop stops, and the remaining checks get no icon on this screen.
        int[] slots = Slots.inner(rows());
        int at = 0;
        for (Check check : blocker.checks().all()) {
            if (filter != null && check.type() != filter) {
                continue;
            }
            if (at >= slots.length) {
                break;
            }
            // at advances only for checks that pass the filter, so a filtered list packs from the
            // first inner slot with no gaps.
            int slot = slots[at++];
            set(slot, icon(check), event -> toggle(check));
        }
    }

    private Material iconOf(CheckType type) {
        return switch (type) {
            case MOVEMENT -> Material.FEATHER;
            case COMBAT -> Material.IRON_SWORD;
            case INTERACTION -> Material.IRON_PICKAXE;
            case PACKET -> Material.REDSTONE_TORCH;
        };
    }

    /**
     * Lore order: family, on/off state, wrapped description, wrapped false-positive notes, weight
     * and buffer, any extra numeric settings, then the click hint, with blank components between
     * the groups.
     */
    private ItemStack icon(Check check) {
        List<Component> lore = new ArrayList<>();
        lore.add(mini("&7" + label("gui.family", "Family") + ": &f"
                + label(check.type().messageKey(), check.type().label())));
        lore.add(mini("&7" + label("gui.state", "State") + ": "
                + (check.enabled() ? "&a" + label("admin.check.on", "on")
                : "&c" + label("admin.check.off", "off"))));
        lore.add(Component.empty());
        String detects = label(check.descriptionKey(), check.description());
        for (String line : wrap(detects, 46)) {
            lore.add(mini("&f" + line));
        }
        lore.add(Component.empty());
        lore.add(mini("&e" + label("gui.false-positives", "What confuses it") + ":"));
        String confuses = label(check.falsePositivesKey(), check.falsePositives());
        for (String line : wrap(confuses, 46)) {
            lore.add(mini("&7" + line));
        }
        lore.add(Component.empty());
        lore.add(mini("&7" + label("admin.check.weight", "weight") + " &f"
                + check.settings().weight()
                + " &8| &7" + label("admin.check.buffer", "buffer") + " &f"
                + check.settings().buffer()));
        // Extra settings print as key=value pairs joined by commas; a pair holds no space unless
        // its key does, so wrap keeps it whole. For speed=0.5 the word is &fspeed&8=&f0.5, fifteen
        // characters, because colour codes count toward the width of 60.
        Map<String, Double> numbers = check.settings().numbers();
        if (!numbers.isEmpty()) {
            StringBuilder text = new StringBuilder();
            numbers.forEach((key, value) -> {
                // The separator goes in before every pair but the first, so the text never starts
                // with a comma.
                if (text.length() > 0) {
                    text.append("&7, ");
                }
                text.append("&f").append(key).append("&8=").append("&f").append(value);
            });
            for (String line : wrap(text.toString(), 60)) {
                lore.add(mini("&8" + line));
            }
        }
        lore.add(Component.empty());
        lore.add(mini(layout.string("toggle-hint", "&e" + label("gui.toggle-hint",
                "Click to switch on or off") + " &8(" + label("gui.until-restart", "until restart") + ")")));

        // Both the icon material and the name colour follow the enabled flag at draw time, so the
        // icon changes only when the menu is drawn again.
        return ItemBuilder.of(check.enabled()
                        ? layout.material("on.material", Material.LIME_DYE)
                        : layout.material("off.material", Material.GRAY_DYE))
                .name(mini((check.enabled() ? "&a" : "&8") + check.id()))
                .lore(lore)
                .hideAll()
                .build();
    }

    private void toggle(Check check) {
        // Only toggling is gated here: without the permission the viewer gets the error feedback
        // and the no-permission message, and the check stays as it was.
        if (!viewer().hasPermission("shadowblocker.admin.checks")) {
            error();
            blocker.messages().send(viewer(), "command.no-permission",
                    "perm", "shadowblocker.admin.checks");
            return;
        }
        // The new state is the opposite of what the check reports now; success feedback marks a
        // switch on, the plain click a switch off.
        boolean next = !check.enabled();
        blocker.checks().toggle(check.id(), next);
        if (next) {
            success();
        } else {
            click();
        }
        // Each change is logged with the viewer's name and direction, so a session-only switch can
        // be traced back.
        blocker.logger().info((next ? "Enabled" : "Disabled") + " check " + check.id()
                + " from the screen (requested by " + viewer().getName() + ", this session only)");
        refresh();
    }

    /** Splits a description into lines short enough to read in a lore pane. */
    static List<String> wrap(String text, int width) {
        // Greedy word wrap: words are split on single spaces and added to the current line until
        // one more space plus the word would go over width. Null or blank text gives an empty
        // list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            // With width 7 and "aaa bbb ccc": aaa starts the line, bbb fits since 3+3+1 is 7 and
            // not over, ccc would make 11 so "aaa bbb" is emitted and ccc starts anew. The length
            // check stops a word longer than width from emitting an empty line; such a word stands
            // alone and exceeds width.
            if (current.length() + word.length() + 1 > width && current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) {
                current.append(' ');
            }
            current.append(word);
        }
        // Flushes the last partial line, which the loop itself never emits.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }
}
