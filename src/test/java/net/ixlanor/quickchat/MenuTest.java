/*
 * Tests the chat colors menu, the chat settings menu and the mute menu through clicks on inventory
 * slots. It checks that choices survive a rejoin or a restart, and that the quickchat placeholders
 * follow the settings. raw() keeps a player's lines with their prefix and formatting codes, so
 * menu contents and colors can be found by substring. The of()-based assertions compare the lines
 * without those codes.
 */
package net.ixlanor.quickchat;

import static net.ixlanor.quickchat.TestServer.of;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @TempDir
    File folder;

    /**
     * Keeps only the lines that begin with the bracketed name and joins them with newlines; the
     * codes stay in place.
     */
    private static String raw(String name, List<String> lines) {
        return String.join("\n", lines.stream().filter(l -> l.startsWith("[" + name + "] ")).toList());
    }

    @Test
    void colorMenuPermissionsPagingStylesAndKeptOnJoin() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            // Only aqua and bold lose their permission node. Black keeps its own, so clicking it
            // is refused below, and italic still needs quickchat.styles.italic.
            s.set("menus/chat-colors.yml", "pages.1.colors.aqua.permission", null);
            s.set("menus/chat-colors.yml", "pages.1.styles.bold.permission", null);
            s.start();
            s.run("join Alice", "join Bob");
            // Without quickchat.menucolors the menu doesn't open.
            assertEquals(List.of("You don't have permission to do that."), of("Alice", s.run("cmd Alice chatcolors")));
            s.run("perm Alice quickchat.menucolors");
            String menu = raw("Alice", s.run("cmd Alice chatcolors"));
            // The menu dump lists items as slot=name, e.g. 10 black, 23 aqua and 38 bold, shown as
            // OFF.
            assertTrue(menu.contains("Page 1': 10=§0Black") && menu.contains("23=§bAqua") && menu.contains("38=§f§lBold [§7Status: §cOFF"), menu);
            assertEquals(List.of("[Quickchat] You may not use this color (quickchat.menucolors.black).",
                    "hears ENTITY_VILLAGER_NO (1.0, 1.0)", "closed the menu"), of("Alice", s.run("click Alice 10")));
            // A refused click closes the menu, so it is reopened before the next click.
            s.run("cmd Alice chatcolors");
            assertEquals(List.of("[Quickchat] Your chat color is now Aqua.", "hears ENTITY_PLAYER_LEVELUP (1.0, 1.0)",
                    "closed the menu"), of("Alice", s.run("click Alice 23")));
            assertTrue(raw("Bob", s.run("chat Alice hi")).contains("§bhi"));

            s.run("cmd Alice chatcolors");
            // Slot 45 on the first page and slot 53 on the last page do nothing. Otherwise 53
            // moves forward a page and 45 moves back.
            assertEquals(List.of(), s.run("click Alice 45"));
            assertTrue(raw("Alice", s.run("click Alice 53")).contains("Page 2'"));
            assertEquals(List.of(), s.run("click Alice 53"));
            assertTrue(raw("Alice", s.run("click Alice 45")).contains("Page 1'"));
            // Italic in slot 39 is refused while Alice lacks its permission.
            assertTrue(of("Alice", s.run("click Alice 39")).contains("[Quickchat] You may not use this style (quickchat.styles.italic)."));
            s.run("perm Alice quickchat.styles.italic", "cmd Alice chatcolors", "click Alice 38");
            // Style toggles keep the menu open and redraw it, so the italic click's output already
            // shows bold as ON.
            assertTrue(raw("Alice", s.run("click Alice 39")).contains("38=§f§lBold [§7Status: §aON"));
            // Bob sees the aqua code followed by the bold and italic codes before the text.
            assertTrue(raw("Bob", s.run("chat Alice hi")).contains("§b§l§ohi"));

            s.run("perm Alice -quickchat.menucolors");
            // Losing quickchat.menucolors blocks clicks in a menu that is already open, and the
            // menu closes.
            assertEquals(List.of("[Quickchat] You need the permission quickchat.menucolors.",
                    "hears ENTITY_VILLAGER_NO (1.0, 1.0)", "closed the menu"), of("Alice", s.run("click Alice 23")));

            // She loses the italic permission, then joins again: aqua and bold stay, italic goes.
            s.run("perm Alice -quickchat.styles.italic", "quit Alice", "join Alice");
            assertTrue(raw("Bob", s.run("chat Alice hi")).contains("§b§lhi"));
            // After a restart the saved aqua and bold load again.
            s.restart();
            s.run("join Alice", "join Bob", "perm Alice quickchat.menucolors");
            assertTrue(raw("Bob", s.run("chat Alice hi")).contains("§b§lhi"));
            s.run("cmd Alice chatcolors");
            // Slot 49 resets color and styles; only the first line, the confirmation, is compared.
            assertEquals("[Quickchat] Your chat color and styles were reset.", of("Alice", s.run("click Alice 49")).get(0));
            assertFalse(raw("Bob", s.run("chat Alice hi")).contains("§b"));
        }
    }

    @Test
    void chatSettingsToggleDeliveryAndKeep() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.start();
            s.run("join Alice", "join Bob");
            // Both toggles start enabled.
            assertTrue(raw("Alice", s.run("cmd Alice chatsettings")).contains(
                    "11=§eGlobal chat [§7Status: §aenabled, §7Click to toggle.]§r; 15=§ePrivate messages [§7Status: §aenabled"));
            assertEquals(List.of("[Quickchat] Global chat is now disabled."), of("Alice", s.run("click Alice 11")));
            // The open inventory is read directly to check that each toggle rewrites the item's
            // lore in place.
            var menu = s.server().getPlayerExact("Alice").getOpenInventory().getTopInventory();
            assertEquals("§7Status: §cdisabled", menu.getItem(11).getItemMeta().getLore().get(0));
            assertEquals(List.of("[Quickchat] Private messages are now disabled."), of("Alice", s.run("click Alice 15")));
            assertEquals("§7Status: §cdisabled", menu.getItem(15).getItemMeta().getLore().get(0));

            s.restart();
            s.run("join Alice", "join Bob");
            // Alice's global chat setting survived the restart, so Bob's line doesn't reach her.
            assertEquals(List.of(), of("Alice", s.run("chat Bob hi")));
            assertEquals(List.of("Alice has private messages turned off."), of("Bob", s.run("cmd Bob msg Alice hi")));
            s.run("perm Bob quickchat.bypass.mutechat");
            // A sender with quickchat.bypass.mutechat still reaches a player who turned global
            // chat off.
            assertEquals(List.of("Bob: hi"), of("Alice", s.run("chat Bob hi")));
            // Both toggles go back on and Bob loses the bypass, so the last checks show normal
            // delivery, with the message sound.
            s.run("cmd Alice chatsettings", "click Alice 11", "click Alice 15", "perm Bob -quickchat.bypass.mutechat");
            assertEquals(List.of("Bob: hi"), of("Alice", s.run("chat Bob hi")));
            assertEquals(List.of("Bob -> Alice: hi", "hears ENTITY_EXPERIENCE_ORB_PICKUP (1.0, 1.0)"), of("Alice", s.run("cmd Bob msg Alice hi")));
        }
    }

    @Test
    void muteMenuMutesChatAndPms() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.start();
            s.run("join Admin", "join Alice", "join Bob");
            // The mute command needs quickchat.admin.mutechat and a player sender.
            assertEquals(List.of("You don't have permission to do that."), of("Alice", s.run("cmd Alice mutechat")));
            assertEquals(List.of("Only players can use this command."), of("CONSOLE", s.run("cmd console mutechat")));
            s.run("perm Admin quickchat.admin.mutechat", "cmd Admin mutechat");
            // Slot 11 mutes public chat, and the notice reaches other players such as Bob.
            assertEquals(List.of("[CHAT] Global chat has been muted by an administrator."), of("Bob", s.run("click Admin 11")));
            List<String> chat = s.run("chat Alice hi");
            // A muted sender is told so, and nobody else receives the line.
            assertEquals(List.of("[CHAT] Global chat is currently muted."), of("Alice", chat));
            assertEquals(List.of(), of("Bob", chat));
            // Slot 15 mutes private messages too.
            s.run("click Admin 15");
            assertEquals(List.of("Private messages are currently muted."), of("Alice", s.run("cmd Alice msg Bob hi")));

            s.restart();
            s.run("join Admin", "join Alice", "join Bob", "perm Admin quickchat.admin.mutechat");
            // The public mute survives the restart.
            assertEquals(List.of(), of("Bob", s.run("chat Alice hi")));
            s.run("cmd Admin mutechat");
            // A second click on slot 11 unmutes.
            assertEquals(List.of("[CHAT] Global chat has been unmuted."), of("Bob", s.run("click Admin 11")));
            assertEquals(List.of("Alice: hi"), of("Bob", s.run("chat Alice hi")));
        }
    }

    @Test
    void placeholdersFollowSettings() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            // The console format shows the four placeholders after each message, in order: chat
            // enabled, chat status, msg enabled, msg status.
            s.set("config.yml", "console-log-format", "{message} %quickchat_chat_enabled% %quickchat_chat_status% %quickchat_msg_enabled% %quickchat_msg_status%");
            s.start("--placeholderapi");
            s.run("join Alice");
            assertEquals(List.of("a true enabled true enabled"), of("CONSOLE", s.run("chat Alice a")));
            s.run("cmd Alice chatsettings", "click Alice 11");
            assertEquals(List.of("b false disabled true enabled"), of("CONSOLE", s.run("chat Alice b")));
            // These clicks land in the settings menu still open from before, since toggles don't
            // close it. Slot 11 turns chat back on and 15 turns messages off.
            s.run("click Alice 11", "click Alice 15");
            assertEquals(List.of("c true enabled false disabled"), of("CONSOLE", s.run("chat Alice c")));
        }
    }
}
