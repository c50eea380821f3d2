package net.lorletix.blocker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server (stubs/) with the built plugin jar in a fresh folder, types the
 * given console lines into it and gives back everything it printed. The end of input stops it.
 */
final class StandIn {

    final Path dir;
    private final List<String> options = new ArrayList<>();

    StandIn() throws IOException {
        dir = Files.createTempDirectory("standin");
    }

    /** Extra start options, e.g. "--with", "ShadowBasics". */
    StandIn with(String... more) {
        options.addAll(List.of(more));
        return this;
    }

    /** Writes a bundled file of the plugin into its data folder with one text replaced, before the start. */
    StandIn edit(String resource, String from, String to) throws IOException {
        Path target = dir.resolve("plugins/ShadowBlocker").resolve(resource);
        String text = Files.exists(target) ? Files.readString(target)
                : Files.readString(Paths.get("src/main/resources", resource));
        if (!text.contains(from)) throw new IllegalArgumentException(resource + " has no " + from);
        Files.createDirectories(target.getParent());
        Files.writeString(target, text.replace(from, to));
        return this;
    }

    /**
     * Runs the server with these console lines; returns its whole output. A line
     * "edit FILE|FROM|TO" is not typed: once the line before it has run, the test makes that edit
     * in the data folder, as an admin does while the server is up.
     */
    String run(String... lines) throws IOException, InterruptedException {
        String stubs = Paths.get("stubs/target").toAbsolutePath().toString();
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", stubs + "/paper-standin-1.0.jar:" + stubs + "/lib/*", "standin.Main",
                "--dir", dir.toString(), "--plugin", System.getProperty("plugin.jar", "target/shadowblocker-1.0.0.jar")));
        command.addAll(options);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (Reader from = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] chunk = new char[8192];
                for (int n; (n = from.read(chunk)) > 0; ) out.append(chunk, 0, n);
            } catch (IOException ignored) {
                // the server has gone: what it printed is kept
            }
        });
        reader.start();
        try (OutputStream in = process.getOutputStream()) {
            String before = "";
            for (String line : lines) {
                if (line.startsWith("edit ")) {
                    while (reader.isAlive() && out.indexOf("> " + before + "\n") < 0) Thread.sleep(50);
                    String[] part = line.substring(5).split("\\|", 3);
                    edit(part[0], part[1], part[2]);
                    continue;
                }
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
                before = line;
            }
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        reader.join();
        return out.toString();
    }
}
