/*
 * Pages through a fixed list of evidence records, one icon per inner slot, coloured by how far
 * each reading went over its limit. The short constructor takes the most recent records up to the
 * store's memory cap. The page field is the only mutable state: the previous and next buttons
 * change it and reopen, and build derives the slice to show from it. Clicking a record closes the
 * menu and, after a delay, prints the full record to chat with a teleport button if that player is
 * online.
 */
package net.lorletix.blocker.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.core.gui.ItemBuilder;
import net.lorletix.blocker.core.gui.Menu;
import net.lorletix.blocker.core.gui.MenuLayout;
import net.lorletix.blocker.core.gui.Slots;
import net.lorletix.blocker.core.text.Buttons;
import net.lorletix.blocker.core.text.Text;
import net.lorletix.blocker.evidence.Evidence;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The recent evidence, page by page. */
public final class ViolationsMenu extends Menu {

    private final BlockerCore blocker;
    private final MenuLayout layout;
    /**
     * Taken once at construction, so records added later appear only in a newly opened menu; a
     * null list is treated as empty.
     */
    private final List<Evidence> entries;
    /**
     * Zero-based; the title shows page + 1.
     */
    private int page;

    public ViolationsMenu(BlockerCore blocker, Player viewer) {
        this(blocker, viewer, blocker.evidence().recent(blocker.evidence().memoryCap()));
    }

    /** Shows the given list of evidence. */
    public ViolationsMenu(BlockerCore blocker, Player viewer, List<Evidence> entries) {
        super(blocker, viewer);
        this.blocker = blocker;
        this.layout = blocker.layout("menus/violations.yml", "violations");
        this.entries = entries == null ? List.of() : entries;
    }

    @Override
    protected Component title() {
        return layout.component("title", "&8" + label("gui.violations.title", "Recent violations"),
                "count", String.valueOf(entries.size()),
                "page", String.valueOf(page + 1));
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.GRAY_STAINED_GLASS_PANE));

        int[] slots = Slots.inner(rows());
        int perPage = slots.length;
        // Page p starts at p times perPage; with 28 inner slots, page 2 covers indexes 56 to 83,
        // cut short at the end of the list.
        int from = page * perPage;
        for (int i = 0; i < perPage; i++) {
            int at = from + i;
            if (at >= entries.size()) {
                break;
            }
            Evidence evidence = entries.get(at);
            set(slots[i], icon(evidence), event -> open(evidence));
        }

        // The default slot rows*9-9 is the first slot of the bottom row, 45 for six rows; the
        // button is drawn only when an earlier page exists.
        if (page > 0) {
            set(layout.slot("previous.slot", rows() * 9 - 9), layout.icon("previous", Material.ARROW,
                            "&a" + label("gui.previous-page", "Previous page")),
                    event -> {
                        page--;
                        click();
                        reopen();
                    });
        }
        // A next page exists only if entries remain past this one: with 28 per page and 56
        // entries, page 1 gives 56 < 56, false, so no next button.
        if ((page + 1) * perPage < entries.size()) {
            set(layout.slot("next.slot", rows() * 9 - 1), layout.icon("next", Material.ARROW,
                            "&a" + label("gui.next-page", "Next page")),
                    event -> {
                        page++;
                        click();
                        reopen();
                    });
        }
        // The default rows*9/2 uses integer division, giving slot 27 for six rows.
        if (entries.isEmpty()) {
            set(layout.slot("empty.slot", rows() * 9 / 2), layout.icon("empty", Material.LIME_DYE,
                            "&a" + label("gui.no-violations-yet", "No violations. That is good news."),
                            loreOf("gui.violations.empty-lore")));
        }
    }

    private ItemStack icon(Evidence evidence) {
        double excess = evidence.excessPercent();
        // Same cut-offs as the player file, above 100 and above 40 percent, but each material can
        // be replaced in the layout.
        Material material = excess > 100D ? layout.material("severity.high", Material.RED_CONCRETE)
                : excess > 40D ? layout.material("severity.medium", Material.YELLOW_CONCRETE)
                        : layout.material("severity.low", Material.LIME_CONCRETE);

        var locale = blocker.messages().locale(viewer());
        List<Component> lore = new ArrayList<>();
        lore.add(mini("&7" + evidence.when()));
        lore.add(mini("&7" + label("gui.measured", "Measured") + ": &f" + evidence.measurement(locale,
                label(evidence.unitKey(), evidence.unit()),
                (key, fallback) -> label(key, fallback))));
        lore.add(mini("&7" + label("gui.score-after", "Score after") + ": &f"
                + String.format(locale, "%.0f", evidence.scoreAfter())));
        lore.add(mini("&7" + label("gui.where", "Where") + ": &f" + evidence.where(locale)));
        lore.add(Component.empty());
        // At most six context entries go into the lore: the seventh finds shown at 6 and breaks.
        // Order follows the map's iteration order; the chat view lists every entry.
        int shown = 0;
        for (Map.Entry<String, String> entry : evidence.context().entrySet()) {
            if (shown++ >= 6) {
                break;
            }
            // Each key is looked up as a label under evidence.context. and falls back to the raw
            // key.
            lore.add(mini("&8" + label("evidence.context." + entry.getKey(), entry.getKey())
                    + ": &7" + entry.getValue()));
        }
        lore.add(Component.empty());
        lore.add(mini(layout.string("open-hint", "&e" + label("gui.open-hint",
                "Click for the full context in chat"))));

        String name = evidence.playerName() + " &8- &e" + evidence.checkId();
        return ItemBuilder.of(material)
                .name(mini("&f" + name))
                .lore(lore)
                .hideAll()
                .build();
    }

    private void open(Evidence evidence) {
        click();
        // The full card is too long for a lore pane, so it goes to chat.
        close();
        // Everything after the close runs later on the viewer's scheduler; the locale is read
        // inside the task, when it runs.
        blocker.scheduler().entityLater(viewer(), () -> {
            blocker.messages().send(viewer(), "admin.evidence-header",
                    "id", String.valueOf(evidence.id()),
                    "player", evidence.playerName(),
                    "check", evidence.checkId());
            var locale = blocker.messages().locale(viewer());
            blocker.messages().send(viewer(), "admin.evidence-measure", "text",
                    evidence.measurement(locale, label(evidence.unitKey(), evidence.unit()),
                            (key, fallback) -> label(key, fallback)));
            blocker.messages().send(viewer(), "admin.evidence-where",
                    "text", evidence.where(locale), "when", evidence.when());
            // Values pass through Text.escape before being sent raw, while keys go through label;
            // here every context entry is sent.
            evidence.context().forEach((key, value) ->
                    blocker.messages().sendRaw(viewer(), "  &7" + label("evidence.context." + key, key)
                            + ": &f" + Text.escape(value)));
            // Bukkit.getPlayer returns null when the recorded player is not online, and then no
            // teleport button is sent.
            Player target = Bukkit.getPlayer(evidence.player());
            if (target != null) {
                // The button runs the command rather than suggesting it.
                blocker.messages().sendRaw(viewer(), Buttons.run(
                        label("alert.button.teleport", "&e[ GO ]"),
                        blocker.labels().label("admin") + " tp " + target.getName(),
                        label("alert.button.teleport-tip", "Teleport to them")));
            }
        }, 2L);
    }
}
