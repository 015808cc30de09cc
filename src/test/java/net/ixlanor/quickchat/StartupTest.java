/*
 * Startup tests: a normal start must log the banner and module list, create the data files and log
 * the disable message on stop. A start without LuckPerms must leave the plug-in disabled, so its
 * commands are refused.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir
    File folder;

    @Test
    void enablesWithBannerModulesAndDataFiles() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            List<String> console = TestServer.of("CONSOLE", server.start());
            assertTrue(console.contains("[Quickchat] Plugin enabled successfully! 🚀"), console.toString());
            assertTrue(console.contains("[Quickchat] Modules: Mentions, ChatColors, StaffChat, AntiPopup, PrivateMessages"), console.toString());
            File data = new File(folder, "plugins/Quickchat");
            // All five files are written into plugins/Quickchat on the first start.
            for (String file : new String[]{"config.yml", "redis.yml", "chat-mute/mutechat.yml", "messages.yml", "chat_settings.yml"}) {
                assertTrue(new File(data, file).isFile(), file);
            }
            List<String> stop = server.run("stop");
            assertTrue(stop.contains("[INFO] [Quickchat] Quickchat has been disabled!"), stop.toString());
        }
    }

    @Test
    void disablesItselfWithoutLuckPerms() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // The option starts the server without LuckPerms, so the plug-in disables itself
            // during enable.
            List<String> start = server.start("--no-luckperms");
            assertTrue(start.contains("[SEVERE] [Quickchat] LuckPerms not found! This plugin requires LuckPerms to function."), start.toString());
            assertFalse(start.stream().anyMatch(line -> line.contains("Plugin enabled successfully")));
            server.run("join Alice");
            assertEquals(List.of("Cannot execute command 'msg' in plugin Quickchat v1.0.0 - plugin is disabled."),
                    TestServer.of("Alice", server.run("cmd Alice msg Bob hi")));
        }
    }
}
