// Stand-in of the Paper server (stubs/): the plain host that loads the plugin jar and is driven from its console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the stand-in server in a folder (default run/): copies the jars named by --plugin into
 * its plugins/, loads plugins/*.jar in softdepend order, enables them and reads console lines
 * from standard input until stop or the end of input.
 * Options: --dir DIR, --plugin JAR (repeatable), --with Name,Name (stand-in suite plugins),
 * --licence-server PORT (the refusing licence server on 127.0.0.1).
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        List<String> jars = new ArrayList<>();
        List<String> with = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[i + 1]);
                case "--plugin" -> jars.add(args[i + 1]);
                case "--with" -> with.addAll(Arrays.asList(args[i + 1].split(",")));
                case "--licence-server" -> LicenceServer.start(Integer.parseInt(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        for (String jar : jars) {
            File from = new File(jar);
            Files.copy(from.toPath(), new File(plugins, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Like a server owner would: the metrics service is told to send nothing from this machine.
        File bstats = new File(plugins, "bStats/config.yml");
        if (!bstats.exists()) {
            bstats.getParentFile().mkdirs();
            Files.writeString(bstats.toPath(), "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\n"
                    + "logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
        }

        Server server = new Server();
        Console console = new Console(server, plugins);
        for (String name : with) console.enableStandIn(name.trim());
        for (JavaPlugin plugin : load(plugins)) server.enable(plugin);
        Server.print("[Server] Done: type a command, or stop");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the end of input stops the server all the same
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.runTicks(() -> console.work(lines), console::running);
        Server.print("[Server] Stopped");
        System.exit(0);
    }

    /** The jar plugins of the folder, each in its own class loader, ordered after their depends and softdepends. */
    @SuppressWarnings("unchecked")
    static List<JavaPlugin> load(File folder) throws Exception {
        List<JavaPlugin> found = new ArrayList<>();
        Map<String, ClassLoader> loaders = new HashMap<>();
        File[] files = folder.listFiles((d, name) -> name.endsWith(".jar"));
        if (files == null) return found;
        Arrays.sort(files);
        for (File file : files) {
            Map<String, Object> yaml;
            try (JarFile jar = new JarFile(file)) {
                if (jar.getEntry("plugin.yml") == null) continue;
                yaml = new Yaml().load(jar.getInputStream(jar.getEntry("plugin.yml")));
            }
            PluginDescriptionFile description = new PluginDescriptionFile(yaml);
            if (yaml.get("permissions") instanceof Map<?, ?> nodes) {
                nodes.forEach((node, spec) -> {
                    if (spec instanceof Map<?, ?> fields && Boolean.FALSE.equals(fields.get("default"))) Player.DEFAULT_FALSE.add(String.valueOf(node));
                });
            }
            // Past its own jar, a plugin's class loader looks in those of the plugins it depends on.
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Main.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException missing) {
                        for (String depend : description.getDepend()) {
                            if (loaders.containsKey(depend)) return loaders.get(depend).loadClass(name);
                        }
                        throw missing;
                    }
                }
            };
            loaders.put(description.getName(), loader);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(folder, description.getName()));
            found.add(plugin);
        }
        List<JavaPlugin> ordered = new ArrayList<>();
        while (!found.isEmpty()) {
            JavaPlugin next = found.stream().filter(p -> Stream.concat(p.getDescription().getDepend().stream(),
                    p.getDescription().getSoftDepend().stream()).noneMatch(dep -> found.stream().anyMatch(o -> o.getName().equals(dep)))).findFirst().orElse(found.get(0));
            found.remove(next);
            ordered.add(next);
        }
        return ordered;
    }
}
