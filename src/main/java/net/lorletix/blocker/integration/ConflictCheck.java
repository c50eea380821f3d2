package net.lorletix.blocker.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Cerca gli anti-cheat gia' installati. ShadowBlocker e' un anti-cheat,
 * e due anticheat insieme non proteggono di piu': si fanno a pugni.
 * Ogni plugin corregge il movimento a modo suo, e l'altro legge queste correzioni
 * come se fossero il giocatore, e ne escono falsi positivi da entrambi i lati.
 */
public final class ConflictCheck {

    /** I nomi piu' comuni nei plugin.yml degli anti-cheat noti. */
    private static final String[] KNOWN = {
            "GrimAC", "Grim", "Vulcan", "Matrix", "Spartan", "AAC", "AACAdditionPro",
            "Themis", "Kauri", "NCP", "NoCheatPlus", "Horizon", "Wraith", "Karhu",
            "Polar", "Intave", "Verus", "Antihaxerman", "AntiCheatReloaded",
            "Negativity", "Warden", "Witherac", "Exploit", "AntiAura", "CoreProtectAC"
    };

    private ConflictCheck() {}

    /** Gli anti-cheat trovati, come "nome versione". Vuoto se non c'e' nessuno. */
    public static List<String> found() {
        // Each known name is looked up on its own. The entry records the name the plugin
        // registered, which may differ from the KNOWN entry that found it.
        List<String> conflicts = new ArrayList<>();
        for (String name : KNOWN) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin != null) {
                // The version comes from the plugin metadata, so the list shows exactly what is
                // installed.
                conflicts.add(plugin.getName() + " " + plugin.getPluginMeta().getVersion());
            }
        }
        return conflicts;
    }

    /** Vero se quel nome e' fra quelli noti, senza badare a maiuscole e minuscole. */
    public static boolean isAnticheat(String name) {
        if (name == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String known : KNOWN) {
            if (known.toLowerCase(Locale.ROOT).equals(lower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Il messaggio di avviso. `tolerant` dice se i buffer sono stati alzati:
     * il testo cambia di conseguenza.
     */
    public static List<String> explanation(List<String> conflicts, boolean tolerant) {
        // This is meant for a non-empty result of found(), because the header always states that
        // another anticheat is present.
        List<String> lines = new ArrayList<>();
        lines.add("=================================================");
        lines.add(" ShadowBlocker: there is already another anticheat.");
        for (String conflict : conflicts) {
            lines.add("   - " + conflict);
        }
        lines.add("");
        lines.add(" Two anticheats together do not protect more: they");
        lines.add(" get in each other's way. Each one corrects movement in");
        lines.add(" its own way, and the other reads those corrections as");
        lines.add(" if they were the player. The result is false positives");
        lines.add(" on both sides.");
        lines.add("");
        // tolerant picks between saying the buffers were already raised and saying how to raise
        // them.
        if (tolerant) {
            lines.add(" The buffers of every check have been RAISED to");
            lines.add(" compensate (integrations.other-anticheat.");
            lines.add(" raise-buffers: true). Detection is slower, false");
            lines.add(" positives far fewer.");
        } else {
            lines.add(" If you want to keep both, set");
            lines.add(" integrations.other-anticheat.raise-buffers to true:");
            lines.add(" it raises the buffers and cuts the false positives.");
        }
        lines.add("");
        lines.add(" The right thing is still to keep only one.");
        lines.add("=================================================");
        return lines;
    }
}
