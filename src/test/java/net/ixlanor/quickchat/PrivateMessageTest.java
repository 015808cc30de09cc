/*
 * Tests private messages: delivery with the configured formats and sound, reply, and tab
 * completion. It also covers refusals in a fixed order, a target known only through Redis, spy
 * copies, and cancelling through PrivateMessageEvent. start() writes shared to and from formats
 * and a sound, then applies extra settings. It then starts the server and joins Alice, Bob and
 * Carol.
 */
package net.ixlanor.quickchat;

import static net.ixlanor.quickchat.TestServer.of;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateMessageTest {
    @TempDir
    File folder;

    private TestServer start(Object... settings) throws Exception {
        TestServer server = new TestServer(folder);
        server.set("config.yml", "private-messages.format.to", "&bTO {receiver}: {message}")
                .set("config.yml", "private-messages.format.from", "FROM {sender}: {message}")
                .set("config.yml", "private-messages.sound.name", "BLOCK_NOTE_BLOCK_BELL");
        // Extra settings come in triples of file, path and value, e.g. "redis.yml",
        // "redis.enabled", true; a count not divisible by three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 3) server.set((String) settings[i], (String) settings[i + 1], settings[i + 2]);
        server.start();
        server.run("join Alice", "join Bob", "join Carol");
        return server;
    }

    @Test
    void deliversWithFormatsSoundAndReply() throws Exception {
        try (TestServer server = start()) {
            List<String> out = server.run("cmd Alice msg Bob hello there");
            // The sender's line keeps the color code from the to format, and only the receiver
            // hears the sound.
            assertEquals(List.of("[Alice] §bTO Bob: hello there", "[Bob] FROM Alice: hello there",
                    "[Bob] hears BLOCK_NOTE_BLOCK_BELL (1.0, 1.0)"), out);
            // r replies to the last partner: Bob last got a message from Alice, so his reply goes
            // to her.
            out = server.run("cmd Bob r thanks");
            assertEquals(List.of("FROM Bob: thanks", "hears BLOCK_NOTE_BLOCK_BELL (1.0, 1.0)"), of("Alice", out));
            // Tab for the target lists other online players matching the typed prefix: B gives
            // Bob, an empty prefix gives Bob and Carol.
            assertEquals(List.of("[tab] [Bob]", "[tab] [Bob, Carol]"), server.run("tab Alice msg B", "tab Alice msg "));
        }
    }

    @Test
    void refusals() throws Exception {
        try (TestServer server = start()) {
            server.run("perm Carol quickchat.admin.mutechat");
            // The refusals come in order: missing message text, the sender as target, then a
            // player who isn't online.
            assertEquals(List.of("Usage: /msg <player> <message>", "You can't send a message to yourself.",
                    "Player 'Zed' is not online."), of("Alice", server.run("cmd Alice msg Bob", "cmd Alice msg Alice hi", "cmd Alice msg Zed hi")));
            assertEquals(List.of("There is nobody to reply to."), of("Alice", server.run("cmd Alice r hi")));
            // Bob turns off private messages in his settings menu, slot 15.
            server.run("cmd Bob chatsettings", "click Bob 15");
            assertEquals(List.of("Bob has private messages turned off."), of("Alice", server.run("cmd Alice msg Bob hi")));
            server.run("click Bob 15", "cmd Bob ignore Alice");
            // Once Bob re-enables messages but ignores Alice, the refusal changes and no longer
            // mentions his setting.
            assertEquals(List.of("You can't send messages to Bob."), of("Alice", server.run("cmd Alice msg Bob hi")));
            // Carol, who has the mute permission, mutes private messages through the mute menu.
            server.run("cmd Bob designorar Alice", "cmd Carol mutechat", "click Carol 15");
            assertEquals(List.of("Private messages are currently muted."), of("Alice", server.run("cmd Alice msg Bob hi")));
            server.run("perm Alice quickchat.bypass.mutechat");
            // The mutechat bypass lets Alice send despite the mute.
            assertEquals(List.of("FROM Alice: hi", "hears BLOCK_NOTE_BLOCK_BELL (1.0, 1.0)"), of("Bob", server.run("cmd Alice msg Bob hi")));
            server.set("config.yml", "private-messages.enabled", false).restart();
            server.run("join Alice", "join Bob");
            assertEquals(List.of("[Alice] §cPrivate messages are disabled on this server."), server.run("cmd Alice msg Bob hi"));
        }
    }

    @Test
    void crossServerMessageSkipsLocalRefusals() throws Exception {
        // Own channels, so that no other server on the same Redis sees these players or messages.
        try (TestServer server = start("redis.yml", "redis.enabled", true, "redis.yml", "redis.server-id", "pmstaff-test",
                "redis.yml", "redis.channels.private-messages", "pmstaff:pm", "redis.yml", "redis.channels.heartbeat", "pmstaff:hb",
                "redis.yml", "redis.channels.player-updates", "pmstaff:players", "config.yml", "private-messages.enabled", false)) {
            // Registers Dave on another server id with the current time, so the lookup finds him
            // there.
            Quickchat.getInstance().getRedisManager().updateServerPlayers("pmstaff-other", new String[]{"Dave"}, System.currentTimeMillis());
            // Only the sender's confirmation appears, although private messages are disabled
            // locally.
            assertEquals(List.of("TO Dave: hi"), of("Alice", server.run("cmd Alice msg Dave hi")));
        }
    }

    @Test
    void spyCopiesOthersMessagesOnly() throws Exception {
        try (TestServer server = start()) {
            // Without quickchat.spy the command is refused.
            assertEquals(List.of("[Carol] §cYou don't have permission to do that."), server.run("cmd Carol spy"));
            server.run("perm Carol quickchat.spy", "cmd Carol spy on");
            // Carol, while spying, gets a copy of a message between two other players.
            assertEquals(List.of("[Spy] Alice -> Bob: psst"), of("Carol", server.run("cmd Alice msg Bob psst")));
            // Messages that Carol sends or receives arrive normally, without a spy copy.
            assertEquals(List.of("TO Bob: mine", "FROM Bob: to you", "hears BLOCK_NOTE_BLOCK_BELL (1.0, 1.0)"), of("Carol", server.run("cmd Carol msg Bob mine", "cmd Bob msg Carol to you")));
            server.run("cmd Carol spy off");
            // After spy off, nothing reaches Carol.
            assertEquals(List.of(), of("Carol", server.run("cmd Alice msg Bob psst")));
        }
    }

    @Test
    void cancellingTheEventEarlierStopsDelivery() throws Exception {
        try (TestServer server = start()) {
            List<String> seen = new ArrayList<>();
            // A LOWEST-priority listener runs first among listeners. It records every event and
            // cancels those whose text contains secret.
            Bukkit.getPluginManager().registerEvent(PrivateMessageEvent.class, new Listener() { }, EventPriority.LOWEST, (l, e) -> {
                PrivateMessageEvent event = (PrivateMessageEvent) e;
                seen.add(event.getSender().getName() + ">" + event.getTarget().getName() + ":" + event.getMessage());
                event.setCancelled(event.getMessage().contains("secret"));
            }, Quickchat.getInstance());
            // A cancelled event produces no output for anyone, not even the sender.
            assertEquals(List.of(), server.run("cmd Alice msg Bob a secret"));
            // Only the first line is compared, since the sound line follows it.
            assertEquals(List.of("FROM Alice: open"), of("Bob", server.run("cmd Alice msg Bob open")).subList(0, 1));
            // The listener saw both messages, the cancelled one included.
            assertEquals(List.of("Alice>Bob:a secret", "Alice>Bob:open"), seen);
        }
    }
}
