package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixlanor.quickchat.redis.RedisMessageData;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** One stand-in server with the plug-in; this test plays the other server over the real local Redis. */
class RedisTest {
    /**
     * JUnit gives each test a fresh empty folder, so no config is carried over from an earlier
     * test.
     */
    @TempDir
    File folder;

    /**
     * The nanoTime suffix makes the channel names unique per run, so runs sharing one Redis never
     * hear each other.
     */
    final String prefix = "qct" + System.nanoTime() + ":";
    /**
     * The listener keeps only messages with this id, so the test's own sends as "there" never
     * reach heard.
     */
    final String local = "here" + System.nanoTime();
    final String other = "there";
    final LinkedBlockingQueue<RedisMessageData> heard = new LinkedBlockingQueue<>();
    /**
     * Used both to publish and to count subscribers while start waits.
     */
    final Jedis publisher = new Jedis("127.0.0.1", 6379);
    /**
     * Set only by start; close checks it and server for null because
     * messageDataRoundTripsAndRejectsMalformedJson never starts a server.
     */
    JedisPubSub listener;
    TestServer server;

    /** Starts with Redis on, own channels and server id, and extra redis.yml keys as path, value pairs. */
    TestServer start(int port, Object... extra) throws Exception {
        // Heartbeat interval and server timeout of 1 second let the roster timeout test finish in
        // about a second.
        server = new TestServer(folder).set("redis.yml", "redis.enabled", true)
                .set("redis.yml", "redis.server-id", local).set("redis.yml", "redis.connection.port", port)
                .set("redis.yml", "redis.heartbeat.interval-seconds", 1)
                .set("redis.yml", "redis.heartbeat.server-timeout-seconds", 1);
        // All six channels get the run prefix, so the plug-in and the listener pattern prefix +
        // "*" cover the same names.
        for (String channel : new String[]{"private-messages", "player-updates", "heartbeat", "staff-chat", "public-chat", "server-broadcast"})
            server.set("redis.yml", "redis.channels." + channel, prefix + channel);
        // extra is read in path, value pairs, e.g. ("redis.features.cross-server-chat", true) sets
        // one key; an odd count throws ArrayIndexOutOfBoundsException on extra[i + 1].
        for (int i = 0; i < extra.length; i += 2) server.set("redis.yml", (String) extra[i], extra[i + 1]);
        listener = new JedisPubSub() {
            @Override
            public void onPMessage(String pattern, String channel, String message) {
                // fromJson returns null for malformed text, as the last test checks, hence the
                // null test before the id check.
                RedisMessageData data = RedisMessageData.fromJson(message);
                if (data != null && local.equals(data.getServerId())) heard.add(data);
            }
        };
        // psubscribe blocks until punsubscribe, so it needs its own thread; as a daemon it cannot
        // keep the JVM alive.
        Thread thread = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.psubscribe(listener, prefix + "*");
            }
        });
        thread.setDaemon(true);
        thread.start();
        server.start();
        // Only when Redis is expected to answer (port 6379), this waits at most 250 × 20 ms = 5 s
        // until the plug-in has subscribed. Redis pub/sub keeps nothing for absent subscribers, so
        // an early send would be lost. NUMSUB counts only channel subscriptions, not the
        // listener's pattern subscription.
        for (int i = 0; port == 6379 && i < 250 && publisher.pubsubNumSub(prefix + "private-messages").get(prefix + "private-messages") < 1; i++) Thread.sleep(20);
        return server;
    }

    @AfterEach
    void close() {
        if (server != null) server.close();
        // Ends psubscribe, so the subscriber thread leaves its try block and closes its
        // connection.
        if (listener != null && listener.isSubscribed()) listener.punsubscribe();
        publisher.close();
    }

    void send(String channel, RedisMessageData data) {
        publisher.publish(prefix + channel, data.toJson());
    }

    /** Ticks the server until a printed line matches (at most about 5 s); returns all lines. */
    List<String> await(Predicate<List<String>> done) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // done is tested before each tick, so a condition that already holds returns without
        // ticking; lines collects the output of every tick.
        for (int i = 0; i < 250 && !done.test(lines); i++) {
            lines.addAll(server.run("tick"));
            Thread.sleep(20);
        }
        // On timeout, the assertion fails with every collected line as its message.
        assertTrue(done.test(lines), lines.toString());
        return lines;
    }

    /** The next message of the type the plug-in published that matches (at most 5 s). */
    RedisMessageData next(String type, Predicate<RedisMessageData> match) throws InterruptedException {
        // Each poll waits up to 5 s, and non-matching messages are thrown away, so the whole wait
        // can run past 5 s while other messages keep arriving.
        for (RedisMessageData data; (data = heard.poll(5, TimeUnit.SECONDS)) != null; )
            if (data.getType().equals(type) && match.test(data)) return data;
        throw new AssertionError("no " + type + " published");
    }

    RedisMessageData next(String type) throws InterruptedException {
        return next(type, data -> true);
    }

    /** Alice's /msg completions, sorted. */
    List<String> tab(String start) {
        // Copied into a new list so the sort leaves the server's list untouched; sort(null) uses
        // natural string order.
        List<String> names = new ArrayList<>(server.server().tabComplete(server.server().getPlayerExact("Alice"), "msg", new String[]{start}));
        names.sort(null);
        return names;
    }

    @Test
    void privateMessagesBothWaysWithReply() throws Exception {
        start(6379).run("join Alice");
        send("player-updates", RedisMessageData.playerJoin(other, "Bob"));
        // Bob shows up in completion only once the plug-in has handled the remote join, so the
        // following msg can find him.
        await(lines -> tab("b").contains("Bob"));

        List<String> alice = TestServer.of("Alice", server.run("cmd Alice msg Bob hi there"));
        assertEquals(List.of("Alice -> Bob: hi there"), alice);
        RedisMessageData pm = next("PM");
        assertEquals(List.of("Alice", "Bob", "hi there"), List.of(pm.getSenderName(), pm.getTargetName(), pm.getMessage()));

        send("private-messages", RedisMessageData.privateMessage(other, "Bob", "Alice", "back"));
        // Waits for the pickup sound, which Alice gets after the text line; incoming PMs carry the
        // sending server id in brackets.
        List<String> lines = await(l -> l.contains("[Alice] hears ENTITY_EXPERIENCE_ORB_PICKUP (1.0, 1.0)"));
        assertEquals(List.of("[there] Bob -> Alice: back", "hears ENTITY_EXPERIENCE_ORB_PICKUP (1.0, 1.0)"), TestServer.of("Alice", lines));

        // The reply goes to Bob, her last partner, and is published as a PM.
        server.run("cmd Alice r thanks");
        pm = next("PM");
        assertEquals(List.of("Alice", "Bob", "thanks"), List.of(pm.getSenderName(), pm.getTargetName(), pm.getMessage()));

        // A name on no server gets the network message.
        assertEquals(List.of("Player 'Nobody' is not online on any server."), TestServer.of("Alice", server.run("cmd Alice msg Nobody hey")));
        // A PM for nobody here is dropped; malformed JSON is ignored and the subscription lives on.
        send("private-messages", RedisMessageData.privateMessage(other, "Bob", "Carol", "lost"));
        // Published raw because send can only serialise valid message data.
        publisher.publish(prefix + "private-messages", "{broken");
        // Redis delivers one connection's publishes in order, so once this marker arrives, the
        // lost PM and the broken JSON have already been handled.
        send("server-broadcast", RedisMessageData.broadcast(other, "marker"));
        lines = await(l -> l.contains("[Alice] marker"));
        assertFalse(lines.toString().contains("lost"), lines.toString());
    }

    @Test
    void broadcastsAndStaffChatBothWaysWithoutEcho() throws Exception {
        // perm "*" gives Alice the say and staffchat permissions.
        start(6379).run("join Alice", "perm Alice *");
        List<String> lines = new ArrayList<>(server.run("cmd Alice say hello all", "cmd Alice staffchat staff here"));
        // Outgoing formatted text keeps & codes; incoming text is shown with § codes, as the next
        // lines check.
        assertEquals("&c&l[SERVER] &ehello all", next("BC").getFormattedMessage());
        assertEquals("&c[Staff] &eAlice&7: &fstaff here", next("SC").getFormattedMessage());

        // Redis keeps order: once the other server's lines arrive, our own echoes have been seen.
        send("server-broadcast", RedisMessageData.broadcast(other, "&eNews"));
        send("staff-chat", RedisMessageData.staffChat(other, "Mod", "&cStaff Mod: psst"));
        lines.addAll(await(l -> l.contains("[Alice] §7[§bthere§7] §cStaff Mod: psst")));
        assertTrue(lines.contains("[Alice] §eNews"), lines.toString());
        // Each of Alice's own messages appears once, so the plug-in did not show its own Redis
        // echoes again.
        assertEquals(List.of("[SERVER] hello all", "[Staff] Alice: staff here", "News", "[there] Staff Mod: psst"), TestServer.of("Alice", lines));
    }

    @Test
    void publicChatCrossesWhenEnabled() throws Exception {
        // The extra pair turns cross-server public chat on in redis.yml.
        start(6379, "redis.features.cross-server-chat", true).run("join Alice");
        List<String> lines = new ArrayList<>(server.run("chat Alice hello net"));
        RedisMessageData chat = next("PC");
        assertEquals("hello net", chat.getRawMessage());
        assertTrue(chat.getFormattedMessage().contains("hello net"), chat.getFormattedMessage());

        // The formatted part is a JSON text component; Alice sees its text with the "[there]"
        // prefix.
        send("public-chat", RedisMessageData.publicChat(other, "Bob", "{\"text\":\"Bob: yo\",\"color\":\"#FF0000\"}", "yo"));
        lines.addAll(await(l -> l.stream().anyMatch(line -> line.startsWith("[Alice]") && line.contains("Bob: yo"))));
        assertEquals(List.of("Alice: hello net", "[there] Bob: yo"), TestServer.of("Alice", lines));
    }

    @Test
    void rosterFollowsJoinHeartbeatTimeoutAndQuit() throws Exception {
        start(6379).run("join Alice");
        // The startup output names the Redis connection with this server's id.
        assertTrue(server.server().getOutput().toString().contains("Redis(" + local + ")"));
        assertEquals("Alice", next("JOIN").getPlayerName());

        server.run("tick 20");
        // Heartbeats published before the join can carry an empty list, so the predicate skips
        // them.
        assertArrayEquals(new String[]{"Alice"}, next("HB", hb -> hb.getPlayers().length > 0).getPlayers());

        send("player-updates", RedisMessageData.playerJoin(other, "Bob"));
        await(lines -> tab("").contains("Bob"));
        // A heartbeat replaces the other server's list.
        send("heartbeat", RedisMessageData.heartbeat(other, new String[]{"Dave", "Erin"}));
        // Bob is gone because the heartbeat list replaces the remote roster rather than adding to
        // it.
        await(lines -> tab("").equals(List.of("Dave", "Erin")));
        send("player-updates", RedisMessageData.playerQuit(other, "Dave"));
        await(lines -> tab("").equals(List.of("Erin")));

        // A server silent for longer than server-timeout-seconds leaves the roster at cleanup.
        Thread.sleep(1100);
        List<String> lines = server.run("tick 1200");
        assertTrue(lines.contains("[INFO] [Quickchat] [Redis] Server 'there' timed out, removed from network cache."), lines.toString());
        assertEquals(List.of(), tab(""));

        server.run("quit Alice");
        assertEquals("Alice", next("QUIT").getPlayerName());
    }

    @Test
    void failedConnectionRunsLocallyUntilReload() throws Exception {
        // Nothing is expected to answer on port 6390, so the connection fails and start skips its
        // subscriber wait.
        List<String> lines = start(6390).server().getOutput();
        assertTrue(lines.contains("[SEVERE] [Quickchat] [Redis] Failed to connect: Failed to connect to localhost:6390."), lines.toString());
        assertFalse(lines.toString().contains("Redis(" + local + ")"));
        server.run("join Alice", "perm Alice *");
        // Without Redis, the local wording "is not online." is used; once connected, it becomes
        // "on any server".
        assertEquals(List.of("Player 'Bob' is not online."), TestServer.of("Alice", server.run("cmd Alice msg Bob hi")));

        // Only the file changes here; the reload applies it, reconnects and announces Alice's join
        // again.
        server.set("redis.yml", "redis.connection.port", 6379);
        lines = server.run("cmd Alice quickchat reload");
        assertTrue(lines.contains("[INFO] [Quickchat] [Redis] Connected to localhost:6379 (server-id: " + local + ")"), lines.toString());
        assertEquals("Alice", next("JOIN").getPlayerName());
        assertEquals(List.of("Player 'Bob' is not online on any server."), TestServer.of("Alice", server.run("cmd Alice msg Bob hi")));
        // Shutting down tells the network that the players here left.
        server.run("stop");
        assertEquals("Alice", next("QUIT").getPlayerName());
    }

    @Test
    void messageDataRoundTripsAndRejectsMalformedJson() {
        RedisMessageData pm = RedisMessageData.fromJson(RedisMessageData.privateMessage("s1", "A", "B", "hi \"x\"").toJson());
        assertEquals(List.of("PM", "s1", "A", "B", "hi \"x\""), List.of(pm.getType(), pm.getServerId(), pm.getSenderName(), pm.getTargetName(), pm.getMessage()));
        // A null player list comes back as an empty array, not null.
        RedisMessageData hb = RedisMessageData.fromJson(RedisMessageData.heartbeat("s1", null).toJson());
        assertEquals(0, hb.getPlayers().length);
        RedisMessageData chat = RedisMessageData.fromJson(RedisMessageData.publicChat("s1", "A", "{}", null).toJson());
        assertEquals(List.of("PC", "A", "{}"), List.of(chat.getType(), chat.getSenderName(), chat.getFormattedMessage()));
        assertNull(chat.getRawMessage());
        assertEquals("QUIT", RedisMessageData.fromJson(RedisMessageData.playerQuit("s1", "A").toJson()).getType());

        // Rejected in turn: non-JSON, a PM missing fields, an unknown type, a missing type, and a
        // top-level array.
        for (String bad : new String[]{"not json", "{\"t\":\"PM\",\"s\":\"s1\",\"sn\":\"A\"}", "{\"t\":\"XX\",\"s\":\"s1\"}", "{\"s\":\"s1\",\"p\":\"A\"}", "[1]"})
            assertNull(RedisMessageData.fromJson(bad), bad);
    }
}
