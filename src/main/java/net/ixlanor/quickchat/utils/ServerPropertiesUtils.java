package net.ixlanor.quickchat.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Edits the server's server.properties.
 */
public final class ServerPropertiesUtils {

    private static final String SECURE_PROFILE_ON = "enforce-secure-profile=true";

    private ServerPropertiesUtils() {
    }

    /**
     * Turns enforce-secure-profile=true into false, keeping every other line, and warns that the
     * server must restart. Does nothing when the file is absent or the setting is already off.
     */
    public static void ensureSecureProfileDisabled(JavaPlugin plugin) {
        File file = new File(Bukkit.getWorldContainer(), "server.properties");
        if (!file.exists()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            boolean changed = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().equals(SECURE_PROFILE_ON)) {
                    lines.set(i, "enforce-secure-profile=false");
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            plugin.getLogger().warning("Set enforce-secure-profile=false in server.properties for anti-popup. Restart the server to apply it.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update server.properties: " + e.getMessage());
        }
    }
}
