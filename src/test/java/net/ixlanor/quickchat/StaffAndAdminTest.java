/*
 * Tests of staff chat, /say, config reload, the boss bar, the server.properties rewrite and the
 * AntiPopup retry, each on its own TestServer in a fresh folder. Each test feeds console lines and
 * compares the printed lines exactly, in order. TestServer.of narrows the lines to one recipient
 * and strips § codes, and set changes files on disk, which take effect only after restart or
 * reload.
 */
package net.ixlanor.quickchat;

import static net.ixlanor.quickchat.TestServer.of;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaffAndAdminTest {
    @TempDir
    File folder;

    @Test
    void staffChatReachesConsoleAndStaffOnly() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.start();
            // Only Mod gets the staff permission; Alice, who lacks it, must get nothing.
            server.run("join Mod", "join Alice", "perm Mod quickchat.staffchat");
            assertEquals(List.of("[CONSOLE] §c[Staff] §eMod§7: §fneed help here", "[Mod] §c[Staff] §eMod§7: §fneed help here"),
                    server.run("cmd Mod staffchat need help here"));
            // run returns the lines in the order the commands ran.
            assertEquals(List.of("[Mod] §cUsage: /staffchat <message>", "[Alice] §cYou don't have permission to do that."),
                    server.run("cmd Mod staffchat", "cmd Alice staffchat hi"));
        }
    }

    @Test
    void sayPaths() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.start();
            server.run("join Admin", "join Alice", "perm Admin quickchat.say");
            assertEquals(List.of("[Admin] §c§l[SERVER] §eServer restarting", "[Alice] §c§l[SERVER] §eServer restarting",
                    "[CONSOLE] §c§l[SERVER] §eServer restarting"), server.run("cmd Admin say Server restarting"));
            assertEquals(List.of("[Alice] §cYou don't have permission to do that.", "[Admin] §cUsage: /say <message>"),
                    server.run("cmd Alice say hi", "cmd Admin say"));
            // restart rereads config.yml and drops the players, hence Alice joins again.
            server.set("config.yml", "server-broadcast.enabled", false).restart();
            server.run("join Alice");
            // Alice has no quickchat.say yet gets the disabled message, so the disabled check
            // comes before the permission check.
            assertEquals(List.of("[Alice] §cServer broadcast is disabled."), server.run("cmd Alice say anyone"));
        }
    }

    @Test
    void reloadPicksUpChangedKeys() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.start();
            server.run("join Admin", "join Alice", "perm Admin quickchat.staffchat");
            // With only quickchat.staffchat, reload is refused; list is not a subcommand and gets
            // the usage line.
            assertEquals(List.of("You don't have permission to do that.", "Usage: /quickchat reload"),
                    of("Admin", server.run("cmd Admin quickchat reload", "cmd Admin quickchat list")));
            // These files change while the server runs; none take effect until the reload below.
            server.set("config.yml", "default-global.format", "{player}> {message}")
                    .set("config.yml", "text-filters.convert-uppercase", false)
                    .set("config.yml", "staff-chat.enabled", false)
                    .set("chat-mute/mutechat.yml", "menus.title", "&8Mutes");
            assertEquals(List.of("Quickchat has been reloaded."), of("Admin", server.run("perm Admin quickchat.admin", "cmd Admin quickchat reload")));
            // The new format applies, and HELLO stays upper case since convert-uppercase is off.
            assertEquals(List.of("Alice> HELLO ALL"), of("Alice", server.run("chat Alice HELLO ALL")));
            assertEquals(List.of("Staff chat is disabled."), of("Admin", server.run("cmd Admin staffchat hi")));
            // The menu title comes from chat-mute/mutechat.yml; of strips its color code.
            assertTrue(of("Admin", server.run("perm Admin quickchat.admin.mutechat", "cmd Admin mutechat")).get(0).startsWith("opened menu 'Mutes'"));
        }
    }

    @Test
    void bossBarShownToOnlineAndJoinersAndRemoved() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // The lower-case color "red" is shown as RED in the boss bar line.
            server.set("config.yml", "bossbar.enabled", true).set("config.yml", "bossbar.text", "&aHi")
                    .set("config.yml", "bossbar.color", "red").set("config.yml", "bossbar.style", "SEGMENTED_6").start();
            String shown = "boss bar shown: Hi (RED, SEGMENTED_6)";
            assertEquals(List.of(shown), of("Admin", server.run("join Admin", "perm Admin quickchat.admin")));
            server.set("config.yml", "bossbar.enabled", false);
            assertEquals(List.of("boss bar removed", "Quickchat has been reloaded."), of("Admin", server.run("cmd Admin quickchat reload")));
            // With the bar disabled by reload, a new joiner gets no bar.
            assertEquals(List.of(), of("Alice", server.run("join Alice")));
            server.set("config.yml", "bossbar.enabled", true);
            // Re-enabling and reloading shows the bar to players already online.
            assertEquals(List.of(shown), of("Alice", server.run("cmd Admin quickchat reload")));
            // Stopping removes the bar from every player who still has it.
            assertEquals(List.of("[Admin] boss bar removed", "[Alice] boss bar removed"),
                    server.run("stop").stream().filter(line -> line.contains("boss bar")).toList());
        }
    }

    @Test
    void serverPropertiesRewrittenOnceAndAntiPopupQuiet() throws Exception {
        // server.properties lives in the server folder root, not in the plug-in's folder.
        File properties = new File(folder, "server.properties");
        Files.write(properties.toPath(), List.of("motd=hi", "enforce-secure-profile=true", "online-mode=false"));
        String note = "[WARNING] [Quickchat] Set enforce-secure-profile=false in server.properties for anti-popup. Restart the server to apply it.";
        String why = "[WARNING] [Quickchat] Failed to initialize AntiPopup reflection: All initialization methods failed";
        try (TestServer server = new TestServer(folder)) {
            List<String> start = server.start();
            // Only the enforce-secure-profile line is changed; the other lines and their order
            // stay as they were.
            assertEquals(List.of("motd=hi", "enforce-secure-profile=false", "online-mode=false"), Files.readAllLines(properties.toPath()));
            assertTrue(start.contains(note), start.toString());
            // The reflection failure warning appears only with settings.debug on. The second start
            // has no note because the file already holds false.
            assertFalse(start.contains(why), start.toString());
            start = server.set("config.yml", "settings.debug", true).restart();
            assertFalse(start.contains(note), start.toString());
            assertTrue(start.contains(why), start.toString());
        }
    }

    @Test
    void antiPopupRetriesOnJoinWhenEnabledAtStartOrByReload() throws Exception {
        String retry = "[INFO] [Quickchat] Attempting to reinitialize AntiPopup with connected player...";
        try (TestServer server = new TestServer(folder)) {
            server.start();
            // With the shipped config, AntiPopup is enabled and a join triggers the retry.
            assertTrue(server.run("join Alice").contains(retry));
            server.set("config.yml", "anti-popup.enabled", false).restart();
            assertFalse(server.run("join Alice").contains(retry));
            // Enabled again by a console reload, without a restart; the next joiner triggers the
            // retry.
            server.set("config.yml", "anti-popup.enabled", true).run("cmd console quickchat reload");
            assertTrue(server.run("join Bob").contains(retry));
        }
    }
}
