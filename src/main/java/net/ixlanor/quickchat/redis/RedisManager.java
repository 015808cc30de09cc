/*
 * Connects this server to Redis publish/subscribe so that private messages, staff chat, public
 * chat, broadcasts and player presence travel between servers. It also keeps a local cache of
 * which player is on which server. Settings are read from redis.yml at construction. init then
 * opens a JedisPool, pings it, sets the running flag and starts a subscriber thread, a heartbeat
 * timer and a stale-server cleanup timer, each of which stops working once running is false.
 * Outgoing messages go through publishAsync, which moves the publish onto an async task. The
 * public tracking methods and the cleanup timer maintain the caches, and shutdown empties them.
 */
package net.ixlanor.quickchat.redis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class RedisManager {

    private final Quickchat plugin;

    /**
     * Created by init and closed by shutdown; it stays null until the first init gets past the
     * enabled check.
     */
    private JedisPool jedisPool;
    /**
     * Volatile because the subscriber thread replaces it after a failure, while shutdown reads it
     * from another thread to unsubscribe.
     */
    private volatile RedisSubscriber subscriber;
    private Thread subscriberThread;
    /**
     * Gate for every background loop and publish. It is set only after the ping succeeds and
     * cleared once by shutdown.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Maps a lower-cased player name to the id of the server that player was last seen on.
     */
    private final ConcurrentHashMap<String, String> networkPlayers = new ConcurrentHashMap<>(512, 0.75f, 8);
    /**
     * Reverse of networkPlayers: maps a server id to the lower-cased names on it, so a whole
     * server can be dropped without scanning every player.
     */
    private final ConcurrentHashMap<String, Set<String>> serverPlayerIndex = new ConcurrentHashMap<>(16, 0.75f, 4);
    /**
     * Maps a server id to the millisecond timestamp of its last heartbeat, which the cleanup timer
     * checks.
     */
    private final ConcurrentHashMap<String, Long> serverHeartbeats = new ConcurrentHashMap<>(16, 0.75f, 2);

    /**
     * -1 means no timer is scheduled.
     */
    private int heartbeatTaskId = -1;
    private int cleanupTaskId = -1;

    /**
     * Tags every outgoing message. It defaults to server1, so two servers that both keep the
     * default share one id.
     */
    private String serverId;
    private boolean enabled;
    private boolean showServerTag;
    private String serverTagFormat;
    private boolean crossServerPm;
    private boolean crossServerTabComplete;
    private boolean crossServerStaffChat;
    private boolean crossServerChat;
    private boolean crossServerBroadcast;

    private String channelPm;
    private String channelPlayers;
    private String channelHeartbeat;
    private String channelStaffChat;
    private String channelPublicChat;
    private String channelBroadcast;

    private int heartbeatIntervalSeconds;
    private int serverTimeoutSeconds;

    private FileConfiguration redisConfig;
    private File redisConfigFile;

    public RedisManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        // The bundled redis.yml is copied out only when no file exists, so edits to the file on
        // disk are kept.
        redisConfigFile = new File(plugin.getDataFolder(), "redis.yml");
        if (!redisConfigFile.exists()) {
            plugin.saveResource("redis.yml", false);
        }
        redisConfig = YamlConfiguration.loadConfiguration(redisConfigFile);

        try (InputStream defaultStream = plugin.getResource("redis.yml")) {
            if (defaultStream != null) {
                // Bundled values become defaults, so keys missing from the file on disk still
                // resolve; most getters below also carry their own fallback.
                redisConfig.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultStream, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }

        this.enabled = redisConfig.getBoolean("redis.enabled", false);
        this.serverId = redisConfig.getString("redis.server-id", "server1");

        // Features
        this.showServerTag = redisConfig.getBoolean("redis.features.show-server-tag", true);
        this.serverTagFormat = redisConfig.getString("redis.features.server-tag-format", "&7[&b{server}&7] ");
        this.crossServerPm = redisConfig.getBoolean("redis.features.cross-server-pm", true);
        this.crossServerTabComplete = redisConfig.getBoolean("redis.features.cross-server-tab-complete", true);
        this.crossServerStaffChat = redisConfig.getBoolean("redis.features.cross-server-staffchat", true);
        this.crossServerChat = redisConfig.getBoolean("redis.features.cross-server-chat", false);
        this.crossServerBroadcast = redisConfig.getBoolean("redis.features.cross-server-broadcast", true);

        // Channels
        this.channelPm = redisConfig.getString("redis.channels.private-messages", "quickchat:pm");
        this.channelPlayers = redisConfig.getString("redis.channels.player-updates", "quickchat:players");
        this.channelHeartbeat = redisConfig.getString("redis.channels.heartbeat", "quickchat:heartbeat");
        this.channelStaffChat = redisConfig.getString("redis.channels.staff-chat", "quickchat:staffchat");
        this.channelPublicChat = redisConfig.getString("redis.channels.public-chat", "quickchat:publicchat");
        this.channelBroadcast = redisConfig.getString("redis.channels.server-broadcast", "quickchat:broadcast");

        // Heartbeat
        this.heartbeatIntervalSeconds = redisConfig.getInt("redis.heartbeat.interval-seconds", 30);
        this.serverTimeoutSeconds = redisConfig.getInt("redis.heartbeat.server-timeout-seconds", 90);
    }

    public boolean init() {
        // Returns false without creating a pool when redis.enabled is off.
        if (!enabled) {
            return false;
        }

        try {
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(redisConfig.getInt("redis.pool.max-total", 32));
            poolConfig.setMaxIdle(redisConfig.getInt("redis.pool.max-idle", 16));
            poolConfig.setMinIdle(redisConfig.getInt("redis.pool.min-idle", 4));
            poolConfig.setMaxWaitMillis(redisConfig.getInt("redis.pool.max-wait-ms", 3000));
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestWhileIdle(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(30000L);

            String host = redisConfig.getString("redis.connection.host", "localhost");
            int port = redisConfig.getInt("redis.connection.port", 6379);
            int timeout = redisConfig.getInt("redis.pool.timeout-ms", 3000);
            String password = redisConfig.getString("redis.connection.password", "");
            int database = redisConfig.getInt("redis.connection.database", 0);
            boolean useSsl = redisConfig.getBoolean("redis.connection.ssl", false);

            // An empty configured password is turned into null, so the pool is created without a
            // password.
            if (password != null && password.isEmpty()) {
                password = null;
            }

            this.jedisPool = new JedisPool(poolConfig, host, port, timeout, password, database, useSsl);

            // Test connection
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.ping();
            }

            // running must be true before startSubscriber, because the subscriber loop exits as
            // soon as it reads false.
            running.set(true);
            startSubscriber();
            startHeartbeat();
            startCleanup();

            // Initial player announce
            announceCurrentPlayers();

            plugin.getLogger().info("[Redis] Connected to " + host + ":" + port + " (server-id: " + serverId + ")");
            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[Redis] Failed to connect: " + e.getMessage());
            enabled = false;
            // A failure after running was set also stops the subscriber and the timers started
            // so far.
            shutdown();
            // shutdown returns early when running was never set, so a pool whose ping failed is
            // closed here instead.
            if (jedisPool != null && !jedisPool.isClosed()) {
                jedisPool.close();
            }
            return false;
        }
    }

    public void shutdown() {
        // compareAndSet makes repeated calls, and calls made before a successful init, return
        // without doing anything.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        // Cancel tasks
        if (heartbeatTaskId != -1) {
            Bukkit.getScheduler().cancelTask(heartbeatTaskId);
            heartbeatTaskId = -1;
        }
        if (cleanupTaskId != -1) {
            Bukkit.getScheduler().cancelTask(cleanupTaskId);
            cleanupTaskId = -1;
        }

        // Send quit events for all local players before disconnect
        if (jedisPool != null && !jedisPool.isClosed()) {
            try {
                Collection<? extends Player> players = Bukkit.getOnlinePlayers();
                // Quit events are published on the calling thread through one pooled connection,
                // so they are sent before the pool is closed below.
                if (!players.isEmpty()) {
                    try (Jedis jedis = jedisPool.getResource()) {
                        for (Player player : players) {
                            RedisMessageData data = RedisMessageData.playerQuit(serverId, player.getName());
                            jedis.publish(channelPlayers, data.toJson());
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[Redis] Failed to send quit events during shutdown: " + e.getMessage());
            }
        }

        // Unsubscribe
        if (subscriber != null) {
            try {
                // Unsubscribing makes the blocking subscribe call on the subscriber thread return,
                // and since running is already false its loop then ends.
                subscriber.unsubscribe();
            } catch (Exception ignored) {
            }
        }

        // Wait for subscriber thread
        if (subscriberThread != null) {
            subscriberThread.interrupt();
            try {
                // Waits at most 3 seconds; the thread is a daemon, so a subscriber that does not
                // stop cannot keep the process alive.
                subscriberThread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            subscriberThread = null;
        }

        if (jedisPool != null && !jedisPool.isClosed()) {
            jedisPool.close();
        }

        // The caches are emptied so that no remote player is reported until a new init fills them
        // again.
        networkPlayers.clear();
        serverPlayerIndex.clear();
        serverHeartbeats.clear();
    }

    private void startSubscriber() {
        subscriber = new RedisSubscriber(plugin, this, serverId);

        subscriberThread = new Thread(() -> {
            // subscribe blocks for as long as the subscription lasts. Each failure falls into a
            // catch, waits 5 seconds, and the loop then subscribes again on a fresh pooled
            // connection.
            while (running.get()) {
                try (Jedis jedis = jedisPool.getResource()) {
                    jedis.subscribe(subscriber,
                            channelPm, channelPlayers, channelHeartbeat,
                            channelStaffChat, channelPublicChat, channelBroadcast);
                } catch (JedisException e) {
                    if (running.get()) {
                        plugin.getLogger().warning("[Redis] Subscriber disconnected: " + e.getMessage());
                        plugin.getLogger().info("[Redis] Attempting reconnect in 5 seconds...");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // An interrupt during the wait, such as the one shutdown sends, ends
                            // the thread at once.
                            return;
                        }
                        // Each retry uses a new subscriber instance rather than the one whose
                        // subscription failed.
                        subscriber = new RedisSubscriber(plugin, this, serverId);
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        plugin.getLogger().log(Level.WARNING, "[Redis] Subscriber error: " + e.getMessage());
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        subscriber = new RedisSubscriber(plugin, this, serverId);
                    }
                }
            }
        }, "Quickchat-Redis-Subscriber");

        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    private void startHeartbeat() {
        // There are 20 ticks per second, so the default 30 seconds gives a 600-tick delay and
        // period.
        long intervalTicks = heartbeatIntervalSeconds * 20L;

        heartbeatTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!running.get()) return;

            Collection<? extends Player> players = Bukkit.getOnlinePlayers();
            // The full list of local names is sent each time; updateServerPlayers replaces a
            // server's whole roster from such a list.
            String[] playerNames = new String[players.size()];
            int i = 0;
            for (Player player : players) {
                playerNames[i++] = player.getName();
            }

            RedisMessageData heartbeat = RedisMessageData.heartbeat(serverId, playerNames);
            // publishDirect is used because this timer already runs off the main thread.
            publishDirect(channelHeartbeat, heartbeat.toJson());

        }, intervalTicks, intervalTicks).getTaskId();
    }

    private void startCleanup() {
        // Runs every 1200 ticks, about once a minute, with the first run a minute after init.
        cleanupTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!running.get()) return;

            long now = System.currentTimeMillis();
            // With the default 90 seconds, timeoutMs is 90000. A server last heard from 100000 ms
            // ago is dropped, and one heard from 60000 ms ago is kept.
            long timeoutMs = serverTimeoutSeconds * 1000L;

            Iterator<Map.Entry<String, Long>> iterator = serverHeartbeats.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                if (now - entry.getValue() > timeoutMs) {
                    String deadServer = entry.getKey();
                    // ConcurrentHashMap iterators support remove and tolerate heartbeats arriving
                    // while this loop runs.
                    iterator.remove();
                    removeAllPlayersFromServer(deadServer);
                    plugin.getLogger().info("[Redis] Server '" + deadServer + "' timed out, removed from network cache.");
                }
            }
        }, 1200L, 1200L).getTaskId();
    }

    private void announceCurrentPlayers() {
        // Publishes a join event for each player already online when init runs, one publish per
        // player on a single async task.
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                RedisMessageData data = RedisMessageData.playerJoin(serverId, player.getName());
                publishDirect(channelPlayers, data.toJson());
            }
        });
    }

    public void publishAsync(String channel, String message) {
        // Checked here to avoid scheduling, and checked again in publishDirect because shutdown
        // may run before the task does.
        if (!running.get()) return;
        FoliaUtils.runTaskAsynchronously(plugin, () -> publishDirect(channel, message));
    }

    private void publishDirect(String channel, String message) {
        if (!running.get() || jedisPool == null || jedisPool.isClosed()) return;

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.publish(channel, message);
        } catch (JedisException e) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[Redis] Publish failed on " + channel + ": " + e.getMessage());
            }
        }
    }

    // ==================== NETWORK PLAYER TRACKING ====================

    public void addNetworkPlayer(String playerName, String server) {
        // Names are stored lower-cased so that every lookup ignores case.
        String lowerName = playerName.toLowerCase();
        String oldServer = networkPlayers.put(lowerName, server);

        // A player who moves, for example from lobby to survival, is taken out of lobby's index
        // here before being added to survival's.
        if (oldServer != null && !oldServer.equals(server)) {
            Set<String> oldIndex = serverPlayerIndex.get(oldServer);
            if (oldIndex != null) {
                oldIndex.remove(lowerName);
            }
        }

        // An index set is created on first use, sized for 64 names.
        serverPlayerIndex.computeIfAbsent(server, k -> ConcurrentHashMap.newKeySet(64)).add(lowerName);
    }

    public void removeNetworkPlayer(String playerName) {
        String lowerName = playerName.toLowerCase();
        String server = networkPlayers.remove(lowerName);
        if (server != null) {
            Set<String> index = serverPlayerIndex.get(server);
            if (index != null) {
                index.remove(lowerName);
            }
        }
    }

    private void removeAllPlayersFromServer(String server) {
        // The server's index is removed first, then each of its names still on that server is
        // dropped from networkPlayers.
        Set<String> players = serverPlayerIndex.remove(server);
        if (players != null) {
            for (String player : players) {
                // The two-argument remove drops the name only while it still maps to this server,
                // so a player who has since moved keeps the newer entry.
                networkPlayers.remove(player, server);
            }
        }
    }

    public boolean isPlayerOnlineNetwork(String playerName) {
        // Case-insensitive because the keys are lower-cased.
        return networkPlayers.containsKey(playerName.toLowerCase());
    }

    public String getPlayerServer(String playerName) {
        return networkPlayers.get(playerName.toLowerCase());
    }

    public Set<String> getNetworkPlayerNames() {
        // A read-only live view of the lower-cased keys; it changes as players join or leave and
        // as servers time out.
        return Collections.unmodifiableSet(networkPlayers.keySet());
    }

    public void updateServerPlayers(String server, String[] players, long timestamp) {
        // The cleanup timer compares this timestamp with this server's own clock, so the sender's
        // clock must roughly agree with it.
        serverHeartbeats.put(server, timestamp);
        // The old roster is cleared and rebuilt. A roster of a and b followed by one of b and c
        // leaves b and c listed for this server.
        removeAllPlayersFromServer(server);

        Set<String> newIndex = ConcurrentHashMap.newKeySet(players.length);
        for (String player : players) {
            String lowerName = player.toLowerCase();
            networkPlayers.put(lowerName, server);
            newIndex.add(lowerName);
        }
        serverPlayerIndex.put(server, newIndex);
    }

    // ==================== MESSAGE PUBLISHING ====================

    public void publishPrivateMessage(String sender, String target, String message) {
        // Each publish method returns without sending when its feature flag is off; join and quit
        // events have no flag.
        if (!crossServerPm) return;
        RedisMessageData data = RedisMessageData.privateMessage(serverId, sender, target, message);
        publishAsync(channelPm, data.toJson());
    }

    public void publishPlayerJoin(String playerName) {
        RedisMessageData data = RedisMessageData.playerJoin(serverId, playerName);
        publishAsync(channelPlayers, data.toJson());
    }

    public void publishPlayerQuit(String playerName) {
        RedisMessageData data = RedisMessageData.playerQuit(serverId, playerName);
        publishAsync(channelPlayers, data.toJson());
    }

    public void publishStaffChat(String sender, String message) {
        if (!crossServerStaffChat) return;
        RedisMessageData data = RedisMessageData.staffChat(serverId, sender, message);
        publishAsync(channelStaffChat, data.toJson());
    }

    public void publishPublicChat(String playerName, String formattedMessage, String rawMessage) {
        if (!crossServerChat) return;
        RedisMessageData data = RedisMessageData.publicChat(serverId, playerName, formattedMessage, rawMessage);
        publishAsync(channelPublicChat, data.toJson());
    }

    public void publishBroadcast(String message) {
        // The local broadcast happens even when cross-server broadcast is off, and the network
        // copy carries the uncolored text.
        Bukkit.broadcastMessage(ColorUtils.colorize(message));
        if (crossServerBroadcast) {
            RedisMessageData data = RedisMessageData.broadcast(serverId, message);
            publishAsync(channelBroadcast, data.toJson());
        }
    }

    // ==================== MISC ====================

    public void reload() {
        boolean wasEnabled = this.enabled;
        loadConfig();

        // Going from enabled to disabled stops everything, and disabled to enabled starts it.
        // Enabled both times restarts, so new connection, channel and timer settings take effect.
        if (wasEnabled && !this.enabled) {
            shutdown();
        } else if (!wasEnabled && this.enabled) {
            init();
        } else if (this.enabled) {
            shutdown();
            init();
        }
    }

    public boolean isEnabled() {
        // True only between a successful init and shutdown, not merely when the config flag is on.
        return enabled && running.get();
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isShowServerTag() {
        return showServerTag;
    }

    public String getServerTagFormat() {
        return serverTagFormat;
    }

    public boolean isCrossServerPm() {
        return crossServerPm;
    }

    public boolean isCrossServerTabComplete() {
        return crossServerTabComplete;
    }

    public boolean isCrossServerStaffChat() {
        return crossServerStaffChat;
    }

    public boolean isCrossServerChat() {
        return crossServerChat;
    }

    public boolean isCrossServerBroadcast() {
        return crossServerBroadcast;
    }

    public String getChannelPm() {
        return channelPm;
    }

    public String getChannelStaffChat() {
        return channelStaffChat;
    }

    public String getChannelPublicChat() {
        return channelPublicChat;
    }

    public FileConfiguration getRedisConfig() {
        return redisConfig;
    }

    public int getNetworkPlayerCount() {
        return networkPlayers.size();
    }

    public int getActiveServerCount() {
        return serverHeartbeats.size() + 1; // +1 for self
    }
}
