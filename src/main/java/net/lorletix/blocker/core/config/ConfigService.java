package net.lorletix.blocker.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Estrae dal jar i file di default, carica ogni yml nella propria cartella e li
 * ricarica a caldo. Gli errori vengono raccolti in problems() invece di interrompere il caricamento.
 */
public final class ConfigService {

    /** File che vengono copiati e gestiti in automatico. */
    private static final String[] BUNDLED = {
            "config.yml", "checks.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "menus/violations.yml", "menus/player.yml", "menus/checks.yml"
    };

    /** Cartelle scandite per intero (lingue custom, menu aggiuntivi). */
    private static final String[] FOLDERS = {
            "lang", "menus"
    };

    private final Plugin plugin;
    private final File dataFolder;
    /**
     * The insertion order stays fixed: bundled names first, then whatever the folder scan finds.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    /**
     * The field survives between loads. If config.yml is absent, the value from the previous load
     * is used, which is true on the first load.
     */
    private boolean autoUpdate = true;

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    public void load() {
        // load() can run again as a full reload. It replaces every ConfigFile, so references held
        // from before go stale.
        problems.clear();
        files.clear();

        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin folder: " + dataFolder);
            return;
        }

        for (String name : BUNDLED) {
            extractIfMissing(name);
        }

        // config.yml va letto per sapere se gli aggiornamenti automatici sono accesi.
        File fullConfig = new File(dataFolder, "config.yml");
        if (fullConfig.exists()) {
            ConfigFile cfg = new ConfigFile("config.yml", fullConfig);
            autoUpdate = cfg.getBool("messages.auto-update", true);
            files.put("config.yml", cfg);
        }

        if (autoUpdate) {
            for (String name : BUNDLED) {
                refreshIfOutdated(name);
            }
            // Anche se il file e' al passo con il proprio numero di versione non e' detto
            // che abbia tutto: una release puo' aggiungere chiavi o intere sezioni senza
            // alzare la versione. Quelle mancanti vanno aggiunte, senza toccare nient'altro.
            appendNewSections("config.yml", null);
            // The root pass runs first. When the whole checks section is missing, it adds it, and
            // the section pass then finds every check present and does not create a second one.
            appendNewSections("checks.yml", null);
            // I check nuovi vivono nella sezione checks: vanno aggiunti sotto quella, non a
            // livello root, altrimenti non compaiono mai.
            appendNewSections("checks.yml", "checks");
            // The copy parsed above predates the merge, so it is dropped and read again from disk.
            // With auto-update off it is kept, because nothing changed.
            files.remove("config.yml"); // riletto piu' sotto insieme al resto
        }

        for (String name : BUNDLED) {
            if (!files.containsKey(name)) {
                File f = new File(dataFolder, name);
                if (f.exists()) {
                    files.put(name, new ConfigFile(name, f));
                }
            }
        }

        // Folders are scanned after the bundled files, so computeIfAbsent keeps the entries
        // already made for "lang/..." and "menus/...".
        for (String folder : FOLDERS) {
            loadFolder(new File(dataFolder, folder), folder);
        }

        for (ConfigFile f : files.values()) {
            problems.addAll(f.problems());
            f.forwardTo(problems); // Settings.load reports after this point: those must land here too
        }
    }

    private void loadFolder(File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                loadFolder(f, prefix + "/" + f.getName());
                continue;
            }
            // Backups such as it_IT.yml.old fail this check and are never loaded as languages.
            if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) {
                continue;
            }
            String id = prefix + "/" + f.getName();
            files.computeIfAbsent(id, k -> new ConfigFile(k, f));
        }
    }

    /**
     * Se nel jar c'e' una versione del file con un numero piu' alto, quello sul disco viene
     * messo da parte come <file>.old e sostituito. Un file senza chiave config-version
     * conta come versione 0.
     *
     * <p>Si fa solo sui file di lingua. Su config.yml non si tocca: l'utente lo ha gia'
     * personalizzato e buona parte delle scelte sono li' dentro.</p>
     */
    private void refreshIfOutdated(String name) {
        if (!name.startsWith("lang/")) {
            return;
        }
        File onDisk = new File(dataFolder, name);
        if (!onDisk.exists()) {
            return;
        }

        int bundled = versionOfResource(name);
        int installed = versionOfFile(onDisk);
        // A resource missing from the jar reads as version 0, so it never replaces anything.
        if (bundled <= installed) {
            return;
        }

        File backup = new File(dataFolder, name + ".old");
        try {
            // Only one backup is kept. An earlier .old file is deleted first.
            Files.deleteIfExists(backup.toPath());
            Files.move(onDisk.toPath(), backup.toPath());
        } catch (IOException e) {
            problems.add("Could not keep a copy of " + name + ": " + e.getMessage());
            return; // backup non riuscito: il file attuale resta com'e'
        }
        // This works because the old file has just been moved away, so the target is missing
        // again.
        extractIfMissing(name);
        plugin.getLogger().info("Updated " + name + " (v" + installed + " -> v" + bundled
                + "). The previous file is in " + name + ".old");
    }

    /**
     * Aggiunge al file gia' installato le chiavi-sezione che il jar ha in piu' rispetto a
     * esso, lasciando ogni riga preesistente dove e com'e'. E' lo stesso principio del
     * bump di versione, ma per le aggiunte fatte da una release senza alzare il numero.
     * Se la chiave c'e' gia' non si tocca nulla.
     */
    private void appendNewSections(String name, String parent) {
        File onDisk = new File(dataFolder, name);
        if (!onDisk.isFile()) {
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return;
            }

            String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String installed = Files.readString(onDisk.toPath(), StandardCharsets.UTF_8);

            // Si uniscono i blocchi del jar mancanti in quello dell'utente, preservandolo
            // riga per riga. Poi si scrive il risultato nello stesso posto, senza backup.
            ConfigMerger.Result merged = parent == null
                    ? ConfigMerger.mergeRoot(bundled, installed)
                    : ConfigMerger.mergeSection(bundled, installed, parent);
            if (!merged.changed()) {
                return;
            }

            // The merged text overwrites the file in place. No .old copy is made.
            Files.writeString(onDisk.toPath(), merged.text(), StandardCharsets.UTF_8);
            plugin.getLogger().info("Added to " + name + " the sections this version introduces: "
                    + String.join(", ", merged.added()) + ". The rest of the file was left untouched.");
        } catch (IOException e) {
            problems.add("Could not append the new sections to " + name + ": " + e.getMessage());
        }
    }

    private int versionOfResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                return 0;
            }
            return versionOf(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    private int versionOfFile(File file) {
        try {
            return versionOf(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    private static int versionOf(String text) {
        // With a limit of 60, only the first 59 lines are checked one by one. The 60th element
        // holds the rest of the text, so a key placed there usually fails to parse and gives 0.
        for (String line : text.split("\\r?\\n", 60)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("config-version:")) {
                try {
                    // Indented keys match too, because the line is trimmed, and the first match
                    // wins. A value that is not an integer counts as version 0.
                    return Integer.parseInt(trimmed.substring("config-version:".length()).trim());
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        // An existing file is never overwritten, even if it is empty.
        if (target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create the folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Missing resource inside the jar: " + name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Could not write " + name + ": " + e.getMessage());
        }
    }

    public ConfigFile main() {
        return get("config.yml");
    }

    public ConfigFile get(String id) {
        // This returns null for an id that did not load.
        return files.get(id);
    }

    /** Tutti i file di una cartella (es. "lang", "menus"). */
    public List<ConfigFile> inFolder(String folder) {
        List<ConfigFile> out = new ArrayList<>();
        for (var e : files.entrySet()) {
            String id = e.getKey();
            // The trailing slash keeps "lang" from matching ids such as "language/x.yml".
            if (id.startsWith(folder.endsWith("/") ? folder : folder + "/")) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    public Map<String, ConfigFile> all() {
        // This is the live map. Changes made by load or reloadOne show through it.
        return files;
    }

    /** Ricarica un solo file senza toccare gli altri. Carica quello nuovo se non era ancora noto. */
    public ConfigFile reloadOne(String id) {
        ConfigFile existing = files.get(id);
        if (existing != null) {
            // The file is reloaded in place, so callers keep the same object.
            existing.reload();
            return existing;
        }
        File f = new File(dataFolder, id);
        // Only ids that are not yet known are checked. Canonical paths resolve ".." and symbolic
        // links before the comparison.
        if (!inside(f)) {
            problems.add("Path refused, it is outside the plugin folder: " + id);
            return null;
        }
        if (!f.isFile()) {
            return null;
        }
        ConfigFile created = new ConfigFile(id, f);
        files.put(id, created);
        return created;
    }

    private boolean inside(File f) {
        try {
            // The added separator stops a sibling such as "/plugins/Foo2" from passing as inside
            // "/plugins/Foo". The data folder itself does not count as inside.
            String root = dataFolder.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    public List<String> problems() {
        // This is the live list. The next load() clears it.
        return problems;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** Crea (se serve) una sottocartella e la restituisce. */
    public File folder(String name) {
        File f = new File(dataFolder, name);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }
}
