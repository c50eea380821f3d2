package net.lorletix.blocker.license;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.core.config.ConfigFile;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/**
 * The licence. The tier is FREE unless the licence server (config.yml {@code license.server})
 * accepts the stored key. The key is stored in license.properties in the plugin folder only
 * after the server accepted it; the fingerprint of this server is kept in the same file.
 * <p>
 * The server is asked with a form POST to {@code <server>/activate} (key) or
 * {@code <server>/claim} (code), both with the fingerprint and the plugin version. Only an
 * HTTP 200 carrying a PREMIUM or CREATOR tier counts as accepted; any other answer is a refusal,
 * and no answer (or a 5xx) means the server is down. Either way the tier stays FREE.
 */
public final class LicenseService {

    public enum Tier { FREE, PREMIUM, CREATOR }

    /** What happened to the stored key. */
    public enum State { NO_KEY, CHECKING, ACTIVE, MALFORMED, REFUSED, SERVER_DOWN }

    private static final String DEFAULT_SERVER = "http://127.0.0.1:25590";
    private static final String FILE = "license.properties";
    /** Short, because activate and refresh wait for the answer on the caller's thread. */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;
    private static final int MAX_ANSWER = 64 * 1024;

    private final BlockerCore core;
    /** The features already logged as refused, so each is logged once. */
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    private volatile Tier tier = Tier.FREE;
    private volatile State state = State.NO_KEY;
    private volatile License license;
    private volatile String key;
    private String fingerprint;
    private volatile Runnable onUpgrade = () -> {};

    public LicenseService(BlockerCore core) {
        this.core = core;
    }

    /** Runs on the global scheduler whenever the tier changes; a null action is ignored. */
    public void onUpgrade(Runnable action) {
        if (action != null) this.onUpgrade = action;
    }

    /** Reads the stored key and asks the server about it off the main thread. FREE meanwhile. */
    public void start() {
        fingerprint();
        String stored = loadStored();
        if (stored == null) return;
        core.scheduler().async(() -> {
            Answer answer = post("activate", "key", stored);
            // A key activated in the meantime wins over this older check.
            if (stored.equals(key)) settle(stored, answer);
        });
    }

    /** Reads the stored key again and asks the server again; waits at most a few seconds. */
    public void reload() {
        String stored = loadStored();
        if (stored == null) return;
        settle(stored, post("activate", "key", stored));
    }

    /** A malformed key is refused here; otherwise the server decides. An accepted key is stored. */
    public LicenseKey.Result activate(String raw) {
        String candidate = LicenseKey.normalize(raw);
        if (!LicenseKey.wellFormed(candidate)) {
            return LicenseKey.Result.of(LicenseKey.Status.MALFORMED);
        }
        Answer answer = post("activate", "key", candidate);
        LicenseKey.Result result = answer.result();
        if (result.ok()) {
            accept(candidate, result.license());
        } else {
            note(answer);
        }
        return result;
    }

    /** Asks the server, off the main thread, for the key that belongs to a code; tells the sender. */
    public void claim(CommandSender sender, String code) {
        core.messages().send(sender, "license.claim-asking");
        core.scheduler().async(() -> {
            Answer answer = post("claim", "code", code);
            LicenseKey.Result result = answer.result();
            String granted = answer.body() == null ? null : LicenseKey.normalize(text(answer.body().get("key")));
            if (result.ok() && !LicenseKey.wellFormed(granted)) {
                result = LicenseKey.Result.of(LicenseKey.Status.REFUSED);
            }
            if (result.ok()) {
                accept(granted, result.license());
            } else {
                note(answer);
            }
            LicenseKey.Result done = result;
            core.scheduler().global(() -> {
                if (done.ok()) {
                    core.messages().send(sender, "license.claim-ok", "licence", done.license().describe());
                } else {
                    core.messages().send(sender, "license.claim-failed", "reason", done.status().name());
                }
            });
        });
    }

    /** True when the tier allows Premium features; otherwise tells the sender and returns false. */
    public boolean require(CommandSender sender, String featureKey) {
        if (tier != Tier.FREE) return true;
        String fallback = featureKey.substring(featureKey.lastIndexOf('.') + 1);
        core.messages().send(sender, "license.premium-required",
                "feature", core.messages().label(sender, featureKey, fallback));
        return false;
    }

    /** Returns allowed; a refused feature is logged the first time it is refused. */
    public boolean feature(String name, boolean allowed) {
        if (!allowed && refused.add(name)) {
            core.logger().info("Licence: " + name + " is part of the Premium version and stays off"
                    + " under the " + tier.name() + " licence.");
        }
        return allowed;
    }

    /** FREE's one line to a player who joined. */
    public void brand(Player player) {
        if (tier != Tier.FREE || !player.isOnline()) return;
        core.messages().send(player, "license.brand", "version", core.version());
    }

    public Tier tier() {
        return tier;
    }

    public State state() {
        return state;
    }

    /** The licence granted by the server, null when there is none. */
    public License license() {
        return license;
    }

    public Limits limits() {
        return tier == Tier.FREE ? Limits.FREE : Limits.PREMIUM;
    }

    public String maskedKey() {
        return LicenseKey.mask(key);
    }

    /** A random id made once for this server and kept in license.properties. */
    public synchronized String fingerprint() {
        if (fingerprint != null) return fingerprint;
        Properties stored = read();
        String value = stored.getProperty("fingerprint");
        if (value == null || value.isBlank()) {
            value = UUID.randomUUID().toString().replace("-", "");
            stored.setProperty("fingerprint", value);
            write(stored);
        }
        fingerprint = value.trim();
        return fingerprint;
    }

    // -- state --

    /** Reads the stored key; without a usable one the licence drops to FREE and null is returned. */
    private String loadStored() {
        String stored = LicenseKey.normalize(read().getProperty("key"));
        if (stored == null || stored.isEmpty()) {
            change(null, State.NO_KEY, null);
            return null;
        }
        if (!LicenseKey.wellFormed(stored)) {
            change(stored, State.MALFORMED, null);
            return null;
        }
        synchronized (this) {
            key = stored;
            if (license == null) state = State.CHECKING;
        }
        return stored;
    }

    /** The server's answer about the stored key. */
    private void settle(String checked, Answer answer) {
        LicenseKey.Result result = answer.result();
        if (result.ok()) {
            change(checked, State.ACTIVE, result.license());
            return;
        }
        note(answer);
        change(checked, result.status() == LicenseKey.Status.SERVER_DOWN ? State.SERVER_DOWN : State.REFUSED, null);
    }

    private void accept(String accepted, License granted) {
        Properties stored = read();
        stored.setProperty("key", accepted);
        write(stored);
        change(accepted, State.ACTIVE, granted);
    }

    private void change(String newKey, State newState, License granted) {
        boolean changed;
        synchronized (this) {
            Tier before = tier;
            key = newKey;
            state = newState;
            license = granted;
            tier = granted == null ? Tier.FREE : granted.tier();
            changed = tier != before;
        }
        if (!changed) return;
        core.logger().info("Licence: now " + tier.name() + ".");
        Runnable action = onUpgrade;
        core.scheduler().global(() -> {
            try {
                action.run();
            } catch (RuntimeException failure) {
                core.errors().report(failure, "licence change");
            }
        });
    }

    private void note(Answer answer) {
        if (answer.status() == LicenseKey.Status.SERVER_DOWN) {
            core.logger().warning("Licence: the server " + server() + " is not answering ("
                    + answer.reason() + "); the licence stays FREE.");
        } else if (answer.status() == LicenseKey.Status.REFUSED) {
            core.logger().info("Licence: the server refused" + (answer.reason().isEmpty() ? "" : " (" + answer.reason() + ")") + ".");
        }
    }

    // -- the licence server --

    private record Answer(LicenseKey.Status status, Map<?, ?> body, String reason) {

        LicenseKey.Result result() {
            if (status != LicenseKey.Status.ACCEPTED) return LicenseKey.Result.of(status);
            License granted = licence(body);
            return granted == null
                    ? LicenseKey.Result.of(LicenseKey.Status.REFUSED)
                    : new LicenseKey.Result(LicenseKey.Status.ACCEPTED, granted);
        }
    }

    private String server() {
        ConfigFile main = core.configs().main();
        String value = main == null ? DEFAULT_SERVER : main.getString("license.server", DEFAULT_SERVER);
        if (value == null || value.isBlank()) value = DEFAULT_SERVER;
        value = value.trim();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** One form POST with short timeouts. */
    private Answer post(String path, String name, String value) {
        HttpURLConnection http = null;
        try {
            URLConnection connection = URI.create(server() + "/" + path).toURL().openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                return new Answer(LicenseKey.Status.SERVER_DOWN, null, "license.server is not an http address");
            }
            http = (HttpURLConnection) connection;
            byte[] form = (field(name, value) + "&" + field("fingerprint", fingerprint())
                    + "&" + field("version", core.version())).getBytes(StandardCharsets.UTF_8);
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(READ_TIMEOUT_MS);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form);
            }
            int code = http.getResponseCode();
            String text = body(code < 400 ? http.getInputStream() : http.getErrorStream());
            if (code == 200) {
                return new Answer(LicenseKey.Status.ACCEPTED, parse(text), "");
            }
            LicenseKey.Status status = code >= 500 ? LicenseKey.Status.SERVER_DOWN : LicenseKey.Status.REFUSED;
            return new Answer(status, null, "HTTP " + code + reason(text));
        } catch (IOException | IllegalArgumentException failure) {
            return new Answer(LicenseKey.Status.SERVER_DOWN, null, String.valueOf(failure.getMessage()));
        } finally {
            if (http != null) http.disconnect();
        }
    }

    private static String field(String name, String value) {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String body(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1 && out.size() < MAX_ANSWER) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** JSON is read as YAML; anything that is not a map is null. */
    private static Map<?, ?> parse(String text) {
        try {
            Object loaded = new Yaml().load(text);
            return loaded instanceof Map<?, ?> map ? map : null;
        } catch (RuntimeException notReadable) {
            return null;
        }
    }

    private static String reason(String text) {
        Map<?, ?> map = parse(text);
        String reason = map != null && map.get("reason") != null ? text(map.get("reason")) : text.trim();
        if (reason.length() > 120) reason = reason.substring(0, 120);
        return reason.isEmpty() ? "" : ": " + reason;
    }

    /** A licence from an accepted answer: tier PREMIUM or CREATOR, holder, expires. */
    private static License licence(Map<?, ?> body) {
        if (body == null) return null;
        Tier granted;
        try {
            granted = Tier.valueOf(text(body.get("tier")).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        if (granted == Tier.FREE) return null;
        long expires = body.get("expires") instanceof Number number ? number.longValue() : 0L;
        return new License(granted, text(body.get("holder")), expires);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    // -- license.properties --

    private File file() {
        return new File(core.configs().dataFolder(), FILE);
    }

    private synchronized Properties read() {
        Properties stored = new Properties();
        File file = file();
        if (!file.isFile()) return stored;
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
        } catch (IOException failure) {
            core.logger().warning("Licence: " + FILE + " could not be read (" + failure.getMessage() + ").");
        }
        return stored;
    }

    private synchronized void write(Properties stored) {
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, "ShadowBlocker licence: the accepted key and this server's fingerprint");
        } catch (IOException failure) {
            core.logger().warning("Licence: " + FILE + " could not be written (" + failure.getMessage() + ").");
        }
    }
}
