/*
 * Tests the ignore command's replies and its effect on public chat, and that per-player settings
 * survive a restart under YAML, SQLite and MySQL storage. Each test drives a TestServer with
 * scripted lines (join, perm, cmd, chat, click, tab) and compares the output lines meant for one
 * recipient, picked out with of(). The MySQL round expects a local database and clears the three
 * players' rows before and after it runs.
 */
package net.ixlanor.quickchat;

import static net.ixlanor.quickchat.TestServer.of;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IgnoreStorageTest {
    @TempDir
    File folder;

    @Test
    void ignoreRulesListAndTab() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.start();
            // Carl gets the exempt permission, so the attempt to ignore him is refused.
            s.run("join Alice", "join Bob", "join Carl", "perm Carl quickchat.ignore.exempt");
            // ignorar and designorar answer here; ignorar with no argument lists ignores, and the
            // list is empty at first.
            assertEquals(List.of("You are not ignoring anyone.", "Player 'Zed' is not online.", "You can't ignore yourself.",
                    "You can't ignore this player.", "You are not ignoring Bob."), of("Alice", s.run("cmd Alice ignorar",
                    "cmd Alice ignorar Zed", "cmd Alice ignorar Alice", "cmd Alice ignorar Carl", "cmd Alice designorar Bob")));
            assertEquals(List.of("Only players can use this command."), of("CONSOLE", s.run("cmd console ignorar Bob")));
            // The second call uses the ignore name and sees the state set by ignorar, so both
            // names share one ignore list.
            assertEquals(List.of("You are now ignoring Bob.", "You are already ignoring Bob."),
                    of("Alice", s.run("cmd Alice ignorar Bob", "cmd Alice ignore Bob")));
            // Ignore suggests online players not yet ignored: Carl, despite being exempt, but not
            // Alice herself or Bob. Unignore suggests only the ignored players.
            assertEquals(List.of("[tab] [Carl]", "[tab] [Bob]"), s.run("tab Alice ignorar", "tab Alice designorar"));
            List<String> chat = s.run("chat Bob hi");
            // Ignoring hides Bob's public line from Alice only; Carl still receives it.
            assertEquals(List.of(), of("Alice", chat));
            assertEquals(List.of("Bob: hi"), of("Carl", chat));
            assertEquals(List.of("Ignored players:", "- Bob (online)"), of("Alice", s.run("cmd Alice ignorar lista")));
            s.run("quit Bob");
            // After Bob quits, the entry is still listed, now marked offline.
            assertEquals(List.of("Ignored players:", "- Bob (offline)"), of("Alice", s.run("cmd Alice ignorar")));
            s.run("join Bob");
            assertEquals(List.of("You are no longer ignoring Bob."), of("Alice", s.run("cmd Alice designorar Bob")));
            assertEquals(List.of("Bob: hi"), of("Alice", s.run("chat Bob hi")));
        }
    }

    @Test
    void everyFieldSurvivesRestartInEachStorage() throws Exception {
        String[] names = {"Alice", "Bob", "Carl"};
        // Each storage type gets its own subfolder, so no files carry over between rounds.
        for (String type : new String[]{"YAML", "SQLITE", "MYSQL"}) {
            // MySQL rows outlive the temp folder, so these names' rows are deleted before the
            // round and again in finally.
            if (type.equals("MYSQL")) deleteRows(names);
            try (TestServer s = new TestServer(new File(folder, type))) {
                s.set("config.yml", "storage.type", type);
                // Removing these permission nodes lets Alice choose aqua, bold and italic with
                // only quickchat.menucolors.
                for (String option : new String[]{"colors.aqua", "styles.bold", "styles.italic"}) {
                    s.set("menus/chat-colors.yml", "pages.1." + option + ".permission", null);
                }
                s.start();
                // In the color menu slot 23 picks aqua, and 39 and 38 toggle italic and bold. In
                // the settings menu, 11 and 15 turn off global chat and private messages.
                s.run("join Alice", "join Bob", "join Carl", "perm Alice quickchat.menucolors",
                        "cmd Alice ignorar Carl", "cmd Alice ignorar Bob", "cmd Alice chatcolors", "click Alice 23",
                        "cmd Alice chatcolors", "click Alice 39", "click Alice 38", "cmd Alice chatsettings", "click Alice 11", "click Alice 15");
                s.restart();
                s.run("join Alice", "join Bob", "join Carl");
                // Carl was ignored before Bob, and the list comes back in that order.
                assertEquals(List.of("Ignored players:", "- Carl (online)", "- Bob (online)"), of("Alice", s.run("cmd Alice ignorar")), type);
                assertEquals(List.of("Alice has private messages turned off."), of("Bob", s.run("cmd Bob msg Alice hi")), type);
                List<String> chat = s.run("chat Alice hi");
                // The console echo of Alice's line carries her restored color and both styles
                // before the text.
                assertTrue(chat.stream().anyMatch(l -> l.startsWith("[CONSOLE]") && l.endsWith("Alice: §b§o§lhi")), type + chat);
                // Bob had nothing stored: defaults.
                assertEquals(List.of("Bob -> Carl: hi"), of("Bob", s.run("cmd Bob msg Carl hi")), type);
                // Bob receives public chat, so his global chat setting defaulted to on.
                assertEquals(List.of("Carl: hi"), of("Bob", s.run("chat Carl hi")), type);
            } finally {
                if (type.equals("MYSQL")) deleteRows(names);
            }
        }
    }

    /**
     * Rows are keyed by the name-based UUID of "OfflinePlayer:" plus the name, so the ids follow
     * from the names alone.
     */
    private static void deleteRows(String[] names) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             PreparedStatement ps = c.prepareStatement("DELETE FROM quickchat_players WHERE uuid = ?")) {
            for (String name : names) {
                ps.setString(1, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
                ps.executeUpdate();
            }
        } catch (java.sql.SQLSyntaxErrorException e) {
            // The table does not exist yet.
        }
    }
}
