package net.ixlanor.quickchat;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import stub.StandInServer;

/**
 * Runs the stand-in server in a folder with the plug-in loaded from the test class path, as the
 * console program does with the jar, and hands back what each console line printed.
 */
public final class TestServer implements AutoCloseable {
    public final File folder;
    private List<String> options = new ArrayList<>();
    private StandInServer server;

    public TestServer(File folder) {
        this.folder = folder;
    }

    /** Sets a key of one of the plug-in's files (config.yml, redis.yml, ...) before or between starts. */
    public TestServer set(String file, String path, Object value) throws Exception {
        File target = new File(folder, "plugins/Quickchat/" + file);
        YamlConfiguration yaml = target.exists() ? YamlConfiguration.loadConfiguration(target)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/" + file), StandardCharsets.UTF_8));
        yaml.set(path, value);
        yaml.save(target);
        return this;
    }

    public List<String> start(String... startOptions) throws Exception {
        options = Arrays.asList(startOptions);
        server = StandInServer.start(folder, options, getClass().getClassLoader());
        server.settle();
        return new ArrayList<>(server.getOutput());
    }

    /** Stops and starts again in the same folder with the same options. */
    public List<String> restart() throws Exception {
        server.stop();
        return start(options.toArray(new String[0]));
    }

    /** Runs console lines and returns every line they printed. */
    public List<String> run(String... lines) {
        int from = server.getOutput().size();
        for (String line : lines) server.run(line);
        return new ArrayList<>(server.getOutput().subList(from, server.getOutput().size()));
    }

    /** The lines of one player (or CONSOLE), without the name tag and color codes. */
    public static List<String> of(String name, List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) if (line.startsWith("[" + name + "] ")) out.add(plain(line.substring(name.length() + 3)));
        return out;
    }

    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    public StandInServer server() {
        return server;
    }

    @Override
    public void close() {
        if (server != null) server.stop();
    }
}
