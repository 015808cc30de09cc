/*
 * Tests public chat end to end. It covers group formats with prefix and suffix meta, text filters
 * and color permissions, the Paper chat event path, held-item hover, mentions and world isolation.
 * It also checks the DiscordSRV line and the chat log. start() writes config.yml settings given as
 * path and value pairs, then starts with the PlaceholderAPI and DiscordSRV options. reached()
 * turns output into the set of players who received a chat line.
 */
package net.ixlanor.quickchat;

import static net.ixlanor.quickchat.TestServer.of;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicChatTest {
    @TempDir
    File folder;

    /**
     * What a mentioned player's output shows for the mention sound.
     */
    private static final String PLING = "hears BLOCK_NOTE_BLOCK_PLING (1.0, 1.0)";

    private TestServer start(Object... settings) throws Exception {
        TestServer server = new TestServer(folder);
        // Settings come as path and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) server.set("config.yml", (String) settings[i], settings[i + 1]);
        server.start("--placeholderapi", "--discordsrv");
        return server;
    }

    /** The players a chat line reached, by name. */
    private static Set<String> reached(List<String> out) {
        Set<String> names = new TreeSet<>();
        // A line counts when it starts with a bracket and contains ": "; the name runs to the
        // first "]". For example, "[Bob] Alice: hi" adds Bob.
        for (String line : out) if (line.startsWith("[") && line.contains(": ")) names.add(line.substring(1, line.indexOf(']')));
        names.remove("CONSOLE");
        names.remove("DiscordSRV");
        return names;
    }

    @Test
    void groupAndGlobalFormatsWithLuckPermsMeta() throws Exception {
        try (TestServer server = start("default-global.format", "{prefix}{player}{suffix} %quickchat_chat_enabled%&7: &b{message}")) {
            // As the assertions show, Alice's line uses the admin group's format with prefix [A]
            // and suffix !. Bob, in vip, falls back to default-global.format with prefix <V>,
            // where the placeholder gives true.
            server.run("join Alice", "join Bob", "group Alice admin &c[A] &9!", "group Bob vip &a<V>");
            List<String> out = server.run("chat Alice hello", "chat Bob hi there");
            assertEquals(List.of("[Admin] [A]Alice!: hello", "<V>Bob true: hi there"), of("Bob", out));
            assertEquals(of("Bob", out), of("Alice", out));
            // The console gets its own CHATLOG line, in which the prefix placeholder stays
            // unexpanded.
            assertEquals(List.of("[CHATLOG]%luckperms_prefix%Alice: hello", "[CHATLOG]%luckperms_prefix%Bob: hi there"), of("CONSOLE", out));
            // The message part carries the color that precedes {message}.
            assertTrue(out.contains("[Bob] §f§a<V>Bob true§7: §b§b§bhi there§f"), out.toString());
        }
    }

    @Test
    void textFiltersAndColorRules() throws Exception {
        try (TestServer server = start()) {
            server.run("join Alice", "join Bob", "perm Bob quickchat.colors");
            List<String> out = server.run("chat Alice HELLOOOOOOO EVERYONE", "chat Alice HEY", "chat Alice HELLo",
                    "chat Alice Hello WORLD", "chat Alice &cred &#FF0000hex", "chat Bob &cred &#FF0000heeeeex",
                    "perm Alice quickchat.bypass.textfilters", "chat Alice HELLOOOOOOO EVERYONE");
            // Expected results: the long all-caps line is lower-cased and its run of O is cut to
            // three, while HEY and Hello WORLD stay. HELLo is lower-cased, and Alice's color codes
            // are dropped. Bob keeps his colors, but his repeated e is still cut. With the bypass,
            // Alice's line passes unchanged.
            assertEquals(List.of("Alice: hellooo everyone", "Alice: HEY", "Alice: hello", "Alice: Hello WORLD",
                    "Alice: red hex", "Bob: red heeex", "Alice: HELLOOOOOOO EVERYONE"), of("Bob", out));
            // Bob's line keeps the red code and turns the hex color into the §x form.
            assertTrue(out.contains("[Alice] §f§fBob§7: §f§f§cred §x§F§F§0§0§0§0heeex§f"), out.toString());
        }
    }

    @Test
    void paperEventAfterReloadGivesTheSameLines() throws Exception {
        try (TestServer server = start()) {
            server.run("join Alice", "join Bob", "perm Bob quickchat.colors");
            // Seen only when Paper's event carries the text after every Spigot listener ran.
            Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, new Listener() { }, EventPriority.HIGHEST, (l, e) -> {
                AsyncPlayerChatEvent event = (AsyncPlayerChatEvent) e;
                event.setMessage(event.getMessage().replace("cat", "dog"));
            }, Quickchat.getInstance());
            String[] lines = {"chat Alice HELLOOOOOOO EVERYONE cat", "chat Bob &cred", "chat Alice &cred"};
            List<String> spigot = server.run(lines);
            // On the default path the replacement is not seen: cat stays.
            assertEquals(List.of("Alice: hellooo everyone cat", "Bob: red", "Alice: red"), of("Bob", spigot));
            // After switching to the Paper event and reloading, the output must match except that
            // cat becomes dog.
            server.set("config.yml", "event-priority.use-paper-event", true).run("cmd console quickchat reload");
            assertEquals(spigot.stream().map(line -> line.replace("cat", "dog")).toList(), server.run(lines));
        }
    }

    @Test
    void heldItemHoverShowsNameEnchantmentsAndLore() throws Exception {
        try (TestServer server = start()) {
            server.run("join Alice", "join Bob", "perm Alice quickchat.item",
                    "hold Alice DIAMOND_SWORD 1 DURABILITY:3 DAMAGE_ALL:5 FIRE_ASPECT:14 name=Excalibur lore=Line_one|Line_two");
            // The [item] token becomes a count and the item name. Its hover lists the name, the
            // enchantments in Roman numerals (14 gives XIV) and the lore, whose underscores show
            // as spaces.
            assertEquals(List.of("Alice: look [1x Excalibur] now {hover: Excalibur | Sharpness V | Fire Aspect XIV | Unbreaking III | Line one | Line two}"),
                    of("Bob", server.run("chat Alice look [item] now")));
            // When the held item is air, the sender is told so and the token stays as typed.
            List<String> out = server.run("hold Alice AIR", "chat Alice look [item]");
            assertEquals(List.of("You are not holding any item.", "Alice: look [item]"), of("Alice", out));
            assertEquals(List.of("Alice: look [item]"), of("Bob", out));
        }
    }

    @Test
    void mentionsHighlightAndSoundUntilDisabled() throws Exception {
        try (TestServer server = start()) {
            server.run("join Alice", "join Bob");
            List<String> out = server.run("chat Alice hey bob and @Bob, Bobcat Alice");
            // Both bob and @Bob become @Bob mentions, while Bobcat and Alice stay plain. Bob hears
            // the sound once, though he is mentioned twice.
            assertEquals(List.of(PLING, "Alice: hey @Bob and @Bob, Bobcat Alice"), of("Bob", out));
            assertEquals(List.of("Alice: hey @Bob and @Bob, Bobcat Alice"), of("Alice", out));
            // Each mention is colored and then followed by a return to the message color.
            assertTrue(out.contains("[Bob] §f§fAlice§7: §f§f§fhey §e@Bob§f and §e@Bob§f, Bobcat Alice§f"), out.toString());
            server.set("config.yml", "mentions.enabled", false).restart();
            server.run("join Alice", "join Bob");
            // With mentions off, the name stays as typed.
            assertEquals(List.of("Alice: hey bob"), of("Bob", server.run("chat Alice hey bob")));
        }
    }

    @Test
    void worldIsolation() throws Exception {
        // Only Arena is isolated. Players who join in world arena are placed there, so the listed
        // name matches whatever its case.
        try (TestServer server = start("world-isolation.enabled", true, "world-isolation.mode", "LIST", "world-isolation.worlds", List.of("Arena"))) {
            server.run("join Alice", "join Bob arena", "join Carol arena", "join Dan");
            // Arena chat stays inside the arena, and outside chat skips arena players.
            assertEquals(Set.of("Bob", "Carol"), reached(server.run("chat Bob in arena")));
            assertEquals(Set.of("Alice", "Dan"), reached(server.run("chat Alice outside")));
            // The bypass lets the sender reach everyone, from inside or outside.
            server.run("perm Alice quickchat.bypass.worldisolation", "perm Bob quickchat.bypass.worldisolation");
            assertEquals(Set.of("Alice", "Bob", "Carol", "Dan"), reached(server.run("chat Alice outside")));
            assertEquals(Set.of("Alice", "Bob", "Carol", "Dan"), reached(server.run("chat Bob in arena")));
            // allow-global-chat lets outside senders reach arena players, while arena chat still
            // stays inside.
            server.set("config.yml", "world-isolation.allow-global-chat", true).run("cmd console quickchat reload");
            assertEquals(Set.of("Alice", "Bob", "Carol", "Dan"), reached(server.run("chat Dan outside")));
            assertEquals(Set.of("Bob", "Carol"), reached(server.run("chat Carol in arena")));
            // In ALL mode every world is apart: Alice and Dan share one chat, and Eve in the
            // nether reaches only herself.
            server.set("config.yml", "world-isolation.allow-global-chat", false).set("config.yml", "world-isolation.mode", "ALL")
                    .run("cmd console quickchat reload", "join Eve nether");
            assertEquals(Set.of("Alice", "Dan"), reached(server.run("chat Dan outside")));
            assertEquals(Set.of("Eve"), reached(server.run("chat Eve in nether")));
        }
    }

    @Test
    void discordSrvGetsTheReplacedLineAndTheLogTheTypedOne() throws Exception {
        // A replacement turns <3 into a red <heart>, and log-chat writes lines to chat.log.
        try (TestServer server = start("chat-settings.log-chat", true, "chat-settings.replacements.<3", "&c<heart>")) {
            server.run("join Alice", "join Bob");
            List<String> out = server.run("chat Alice i <3 you", "chat Bob ok");
            // DiscordSRV gets the replaced line with its color code; the 13-character
            // "[DiscordSRV] " prefix is cut off before comparing.
            assertEquals(List.of("#global <- Alice: i §c<heart> you", "#global <- Bob: ok"),
                    out.stream().filter(line -> line.startsWith("[DiscordSRV] ")).map(line -> line.substring(13)).toList());
            assertEquals(List.of("Alice: i <heart> you", "Bob: ok"), of("Bob", out));
            List<String> log = Files.readAllLines(new File(folder, "plugins/Quickchat/chat.log").toPath());
            assertEquals(2, log.size(), log.toString());
            // The log keeps the typed <3, after a timestamp of date and time in brackets.
            assertTrue(log.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Alice: i <3 you"), log.toString());
            assertTrue(log.get(1).endsWith("] Bob: ok"), log.toString());
        }
    }
}
