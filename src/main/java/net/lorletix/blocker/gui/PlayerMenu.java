/*
 * Builds one player's admin file: a head icon summarising their live score, per-check scores,
 * exemptions and suspension, a row of their latest evidence, and action buttons. All time-based
 * values are worked out against a single now taken at the start of build. The teleport, clear and
 * punish buttons each close the menu and, after a delay on the viewer's scheduler, make the viewer
 * run an admin command whose root comes from the labels. The punish button is drawn only for
 * viewers holding the punish permission.
 */
package net.lorletix.blocker.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.core.gui.ItemBuilder;
import net.lorletix.blocker.core.gui.Menu;
import net.lorletix.blocker.core.gui.MenuLayout;
import net.lorletix.blocker.core.gui.Slots;
import net.lorletix.blocker.evidence.Evidence;
import net.lorletix.blocker.exempt.ExemptReason;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One player's file: their score, where it comes from and the last things we saw. */
public final class PlayerMenu extends Menu {

    private final BlockerCore blocker;
    private final MenuLayout layout;
    /**
     * Fixed at construction; the title, the head, the evidence lookup and each button command use
     * this player's name or unique id.
     */
    private final Player target;

    public PlayerMenu(BlockerCore blocker, Player viewer, Player target) {
        super(blocker, viewer);
        this.blocker = blocker;
        this.layout = blocker.layout("menus/player.yml", "player");
        this.target = target;
    }

    @Override
    protected Component title() {
        return layout.component("title", "&8" + label("gui.player.title", "<player>'s file"),
                "player", target.getName());
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 5);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        Tracked data = blocker.players().of(target);
        // One timestamp handed to head, so the total, the per-check snapshot and the exemption
        // list are all computed for the same instant.
        long now = System.currentTimeMillis();

        set(layout.slot("head.slot", 4), head(data, now));

        // Evidence positions come from a comma list in the layout, parsed with the row count
        // passed in. At least one entry is asked for even if no slot parses, so recent.isEmpty()
        // still means the player has no evidence rather than the screen having no evidence slots.
        int[] slots = Slots.parse(layout.string("evidence.slots", "19,20,21,22,23"), rows());
        List<Evidence> recent = blocker.evidence().of(
                target.getUniqueId(), Math.max(1, slots.length));
        // Stops at whichever runs out first, so five slots and two entries fill only the first two
        // slots.
        for (int i = 0; i < slots.length && i < recent.size(); i++) {
            set(slots[i], evidenceIcon(recent.get(i)));
        }
        // With the default slots the clean icon sits at 21, inside the evidence row, and is placed
        // only when nothing was found, so it never covers an evidence icon there.
        if (recent.isEmpty()) {
            set(layout.slot("clean.slot", 21),
                    layout.icon("clean", Material.LIME_DYE,
                            "&a" + label("gui.no-violations", "No violations recorded"),
                            loreOf("gui.player.clean-lore")));
        }

        // The command root is read from the labels, so the buttons follow whatever name they
        // define; a root of ab gives ab tp Target.
        String root = blocker.labels().label("admin");
        set(layout.slot("teleport.slot", 29), layout.icon("teleport", Material.ENDER_PEARL,
                        "&e" + label("gui.go-to", "Go to them"),
                        loreOf("gui.player.teleport-lore")),
                event -> command(root + " tp " + target.getName()));
        set(layout.slot("clear.slot", 31), layout.icon("clear", Material.WATER_BUCKET,
                        "&a" + label("gui.clear-score", "Clear the score") + " &8("
                                + label("gui.evidence-stays", "evidence stays") + ")",
                        loreOf("gui.player.clear-lore")),
                event -> command(root + " clear " + target.getName()));
        // Viewers without the punish permission get no button at all, rather than a refused click.
        if (viewer().hasPermission("shadowblocker.admin.punish")) {
            // The punish command asks for the yes, so this button is safe to press.
            set(layout.slot("punish.slot", 33),
                    layout.icon("punish", Material.IRON_BARS,
                            "&c" + label("gui.punish", "Punish") + " &8("
                                    + label("gui.will-confirm", "you will be asked to confirm") + ")",
                            loreOf("gui.player.punish-lore")),
                    event -> command(root + " punish ban " + target.getName()));
        }
    }

    private ItemStack head(Tracked data, long now) {
        List<Component> lore = new ArrayList<>();
        var locale = blocker.messages().locale(viewer());
        // Null data means the player store holds nothing for the target; the lore then explains
        // that instead of showing numbers.
        if (data == null) {
            lore.add(mini("&c" + label("gui.not-tracked", "We are not tracking them.")));
            lore.add(mini("&7" + label("gui.not-tracked-why",
                    "That only happens right after they join.")));
        } else {
            // %.0f in the viewer's locale rounds to a whole number, so a score of 12.6 shows as
            // 13.
            lore.add(mini("&7" + label("admin.status.score", "Score") + ": &f"
                    + String.format(locale, "%.0f", data.score().total(now))));
            lore.add(mini("&7" + label("admin.status.violations", "Violations") + ": &f"
                    + data.score().totalHits()));
            lore.add(mini("&7" + label("admin.status.ping", "Ping") + ": &f"
                    + data.ping() + " ms"));
            lore.add(Component.empty());

            // Per-check scores at now; an empty map means no check currently contributes, which
            // gets its own line.
            Map<String, Double> scores = data.score().snapshot(now);
            if (scores.isEmpty()) {
                lore.add(mini("&a" + label("gui.clean", "No check is flagging them.")));
            } else {
                lore.add(mini("&e" + label("admin.status.checks", "Checks") + ":"));
                scores.forEach((check, value) -> lore.add(
                        mini("  &f" + check + " &7"
                                + String.format(locale, "%.0f", value))));
            }
            lore.add(Component.empty());

            List<ExemptReason> open = data.exemptions().allActive(now);
            // The bypass permission takes precedence: when it is set, the windows in open are not
            // listed even if there are some.
            if (data.exemptByPermission()) {
                lore.add(mini("&c&l" + label("gui.bypass", "They have the bypass permission:")));
                lore.add(mini("&c" + label("gui.bypass-2", "they are not checked at all.")));
            } else if (open.isEmpty()) {
                lore.add(mini("&7" + label("gui.no-exemptions", "No exemption window is open.")));
            } else {
                lore.add(mini("&e" + label("gui.exemptions-open", "Exemptions open now") + ":"));
                for (ExemptReason reason : open) {
                    lore.add(mini("  &7" + label(reason.messageKey(), reason.label())));
                }
            }
            // Any set bit in the mask means at least one suspension applies; only that fact is
            // shown, not which one.
            if (data.suiteSuspendedMask() != 0) {
                lore.add(mini("&7" + label("gui.suite-suspended",
                        "Suspended by an arena or a region.")));
            }
        }

        return ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(target)
                .name(mini("&f" + target.getName()))
                .lore(lore)
                .hideAll()
                .build();
    }

    private ItemStack evidenceIcon(Evidence evidence) {
        double excess = evidence.excessPercent();
        // Severity by how far the reading went over its limit: above 100 is red, above 40 up to
        // 100 yellow, the rest lime, so exactly 40 is lime and exactly 100 is yellow. These
        // materials are fixed here, not read from the layout.
        Material material = excess > 100D ? Material.RED_CONCRETE
                : excess > 40D ? Material.YELLOW_CONCRETE : Material.LIME_CONCRETE;
        var locale = blocker.messages().locale(viewer());

        List<Component> lore = new ArrayList<>();
        lore.add(mini("&7" + evidence.when()));
        lore.add(mini("&7" + label("gui.measured", "Measured") + ": &f" + measurement(evidence, locale)));
        lore.add(mini("&7" + label("gui.where", "Where") + ": &f" + evidence.where(locale)));

        return ItemBuilder.of(material)
                .name(mini("&e" + evidence.checkId()))
                .lore(lore)
                .hideAll()
                .build();
    }

    /** Resolves the recorded unit and runs the evidence substitution through it. */
    private String measurement(Evidence evidence, Locale locale) {
        // The unit is localised first, and the same label lookup is handed in so the evidence can
        // resolve further keys in its text against the viewer's labels.
        return evidence.measurement(locale, label(evidence.unitKey(), evidence.unit()),
                (key, fallback) -> label(key, fallback));
    }

    private void command(String command) {
        click();
        // The menu closes first and the command runs later on the viewer's own scheduler, with a
        // delay of 2, outside this click handler.
        close();
        // performCommand takes the command without its slash, so a leading / is stripped: /ab
        // clear Target becomes ab clear Target.
        blocker.scheduler().entityLater(viewer(), () ->
                viewer().performCommand(command.startsWith("/") ? command.substring(1) : command), 2L);
    }
}
