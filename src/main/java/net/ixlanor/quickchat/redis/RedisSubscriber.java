/*
 * Receives JSON messages from a Redis pub/sub channel, decodes them with RedisMessageData.fromJson
 * and drops undecodable ones and those carrying this server's own id. It then dispatches on the
 * type code. Join, quit and heartbeat messages update the network player registry held by
 * RedisManager right on the thread that delivers the message. Private, staff, public and broadcast
 * messages are handed to FoliaUtils.runTask and delivered to local players there. Private message
 * format, sound and spy settings are read once into volatile fields, while the server tag settings
 * are asked of RedisManager on every message.
 */
package net.ixlanor.quickchat.redis;

import java.util.Collection;
import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import redis.clients.jedis.JedisPubSub;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class RedisSubscriber extends JedisPubSub {

    private final Quickchat plugin;
    private final RedisManager redisManager;
    private final String localServerId;

    /**
     * volatile so the values written by loadCachedConfig are visible to the tasks that later read
     * them through FoliaUtils.runTask.
     */
    private volatile String pmFromFormat;
    private volatile boolean pmSoundEnabled;
    private volatile String pmSoundName;
    private volatile float pmSoundVolume;
    private volatile float pmSoundPitch;
    private volatile String spyFormat;

    public RedisSubscriber(Quickchat plugin, RedisManager redisManager, String localServerId) {
        this.plugin = plugin;
        this.redisManager = redisManager;
        this.localServerId = localServerId;
        loadCachedConfig();
    }

    /**
     * Each setting falls back to the literal default when its key is missing; the two formats come
     * from the config manager, the sound settings straight from the plugin config.
     */
    private void loadCachedConfig() {
        this.pmFromFormat = plugin.getConfigManager().getString("private-messages.format.from", "&b{sender} &3-> &b{receiver}&7: &f{message}");
        this.pmSoundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        this.pmSoundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.pmSoundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        this.pmSoundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        this.spyFormat = plugin.getConfigManager().getString("spy.format", "&c[Spy] {sender} -> {receiver}: {message}");
    }

    @Override
    public void onMessage(String channel, String message) {
        RedisMessageData data = RedisMessageData.fromJson(message);
        if (data == null) return;

        // Servers are told apart only by this id, so a server configured with the same id as
        // another would ignore all of that server's messages.
        if (localServerId.equals(data.getServerId())) return;

        String type = data.getType();

        if (RedisMessageData.TYPE_PM.equals(type)) {
            handlePrivateMessage(data);
        } else if (RedisMessageData.TYPE_JOIN.equals(type)) {
            handlePlayerJoin(data);
        } else if (RedisMessageData.TYPE_QUIT.equals(type)) {
            handlePlayerQuit(data);
        } else if (RedisMessageData.TYPE_HEARTBEAT.equals(type)) {
            handleHeartbeat(data);
        } else if (RedisMessageData.TYPE_STAFFCHAT.equals(type)) {
            handleStaffChat(data);
        } else if (RedisMessageData.TYPE_PUBLIC_CHAT.equals(type)) {
            handlePublicChat(data);
        } else if (RedisMessageData.TYPE_BROADCAST.equals(type)) {
            handleBroadcast(data);
        }
    }

    /**
     * The recipient is looked up by exact name among this server's players; if they are not here,
     * the message is silently dropped on this server.
     */
    private void handlePrivateMessage(RedisMessageData data) {
        String targetName = data.getTargetName();
        if (targetName == null) return;

        FoliaUtils.runTask(plugin, () -> {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null || !target.isOnline()) {
                return;
            }

            String senderName = data.getSenderName();
            String message = data.getMessage();
            String sourceServer = data.getServerId();

            // A recipient with private messages disabled gets nothing: no text, no sound, no
            // recorded sender and no spy copy.
            if (plugin.getMuteManager() != null && plugin.getMuteManager().isPmsDisabled(target.getUniqueId())) {
                return;
            }

            String senderPrefix = "";
            // For example, a tag format of "[{server}] " and source "lobby" turn sender Steve into
            // "[lobby] Steve".
            if (redisManager.isShowServerTag()) {
                senderPrefix = redisManager.getServerTagFormat().replace("{server}", sourceServer);
            }

            // The final replaceFirst strips leading whitespace, so a format that starts with
            // spaces does not indent the line.
            String receivedFormatted = pmFromFormat
                    .replace("{sender}", senderPrefix + senderName)
                    .replace("{receiver}", target.getName())
                    .replace("{message}", message)
                    .replaceFirst("^\\s+", "");
            target.sendMessage(ColorUtils.colorize(receivedFormatted));

            if (pmSoundEnabled) {
                try {
                    // Sound.valueOf throws for an unknown name; the catch means a bad configured
                    // name only loses the sound, not the message.
                    Sound sound = Sound.valueOf(pmSoundName);
                    target.playSound(target.getLocation(), sound, pmSoundVolume, pmSoundPitch);
                } catch (Exception ignored) {
                }
            }

            // Records the sender's name and source server against the recipient's UUID in the
            // private message manager.
            plugin.getPrivateMessageManager().setLastCrossServerSender(target.getUniqueId(), senderName, sourceServer);

            // The spy line is built and colorized once, then sent to each online spy.
            if (plugin.getPrivateMessageManager().hasAnySpyEnabled()) {
                String spyPrefix = "";
                if (redisManager.isShowServerTag()) {
                    spyPrefix = redisManager.getServerTagFormat().replace("{server}", sourceServer);
                }

                String spyMessage = spyFormat
                        .replace("{sender}", spyPrefix + senderName)
                        .replace("{receiver}", target.getName())
                        .replace("{message}", message)
                        .replaceFirst("^\\s+", "");
                String coloredSpy = ColorUtils.colorize(spyMessage);

                UUID receiverUuid = target.getUniqueId();
                for (UUID spyUuid : plugin.getPrivateMessageManager().getSpySet()) {
                    // The recipient already saw the message, so they get no second spy copy even
                    // if they are spying.
                    if (spyUuid.equals(receiverUuid)) {
                        continue;
                    }
                    Player spy = Bukkit.getPlayer(spyUuid);
                    if (spy != null && spy.isOnline()) {
                        spy.sendMessage(coloredSpy);
                    }
                }
            }
        });
    }

    /**
     * Touches only RedisManager state, so unlike chat delivery it runs without scheduling a task.
     */
    private void handlePlayerJoin(RedisMessageData data) {
        String playerName = data.getPlayerName();
        String serverId = data.getServerId();
        if (playerName != null) {
            redisManager.addNetworkPlayer(playerName, serverId);
        }
    }

    private void handlePlayerQuit(RedisMessageData data) {
        String playerName = data.getPlayerName();
        if (playerName != null) {
            redisManager.removeNetworkPlayer(playerName);
        }
    }

    /**
     * Hands the sender's whole player list and its timestamp to RedisManager for that server id.
     */
    private void handleHeartbeat(RedisMessageData data) {
        String serverId = data.getServerId();
        String[] players = data.getPlayers();
        if (players != null) {
            redisManager.updateServerPlayers(serverId, players, data.getTimestamp());
        }
    }

    /**
     * Goes to the console and to every online player with quickchat.staffchat; mute and
     * chat-disabled settings are not consulted.
     */
    private void handleStaffChat(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            String prefix = "";
            if (redisManager.isShowServerTag()) {
                String serverId = data.getServerId();
                prefix = redisManager.getServerTagFormat().replace("{server}", serverId);
            }

            String coloredMessage = ColorUtils.colorize(prefix + formattedMessage);

            Bukkit.getConsoleSender().sendMessage(coloredMessage);

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("quickchat.staffchat")) {
                    player.sendMessage(coloredMessage);
                }
            }
        });
    }

    /**
     * formattedMessage here is serialized chat component JSON, parsed into components and prefixed
     * with the server tag when enabled.
     */
    private void handlePublicChat(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            String toParse = formattedMessage;
            // Without hex support, replace hex colors in the JSON with the nearest named color
            if (!ColorUtils.isSupportsHex()) {
                // Scans for each "color":" key and, when its value is '#' or '&#' plus six hex
                // digits, writes a color name in place of that value. For example,
                // "color":"&#FF0000" becomes "color":" followed by
                // approximateHexToChatColorName("FF0000"), with the closing quote kept. Any other
                // value is copied unchanged.
                StringBuilder sb = new StringBuilder(toParse.length());
                int pos = 0;
                final String colorPrefix = "\"color\":\"";
                while (pos < toParse.length()) {
                    int idx = toParse.indexOf(colorPrefix, pos);
                    if (idx == -1) {
                        sb.append(toParse, pos, toParse.length());
                        break;
                    }
                    sb.append(toParse, pos, idx + colorPrefix.length());
                    int start = idx + colorPrefix.length();
                    int hexStart = start;
                    if (hexStart < toParse.length() && toParse.charAt(hexStart) == '&') {
                        hexStart++;
                    }
                    // hexStart + 7 <= length ensures that the '#' and all six digits are within
                    // the string before the substring is taken.
                    if (hexStart < toParse.length() && toParse.charAt(hexStart) == '#' && hexStart + 7 <= toParse.length()) {
                        String hex = toParse.substring(hexStart + 1, hexStart + 7);
                        if (isValidHex(hex)) {
                            sb.append(ColorUtils.approximateHexToChatColorName(hex));
                            pos = hexStart + 7;
                            continue;
                        }
                    }
                    // The key itself was already appended, so scanning resumes just after it; the
                    // value is then copied as ordinary text and the loop always advances.
                    pos = start;
                }
                toParse = sb.toString();
            }

            BaseComponent[] components;
            try {
                // If the JSON cannot be parsed, the untouched formattedMessage, not the converted
                // string, goes to the legacy text path.
                components = ComponentSerializer.parse(toParse);
            } catch (Exception e) {
                sendPublicChatLegacy(data, formattedMessage);
                return;
            }

            // The empty root component holds the legacy-parsed tag first, then every parsed
            // message part in order.
            TextComponent full = new TextComponent("");
            if (redisManager.isShowServerTag()) {
                String serverId = data.getServerId();
                String tagLegacy = ColorUtils.colorize(redisManager.getServerTagFormat().replace("{server}", serverId));
                full.addExtra(new TextComponent(TextComponent.fromLegacyText(tagLegacy)));
            }
            for (BaseComponent part : components) {
                full.addExtra(part);
            }

            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players who turned chat off are skipped; the console always gets the message as
                // legacy text.
                if (plugin.getMuteManager() != null && plugin.getMuteManager().isChatDisabled(player.getUniqueId())) {
                    continue;
                }
                player.spigot().sendMessage(full);
            }

            Bukkit.getConsoleSender().sendMessage(full.toLegacyText());

            // Logged only when the sender included raw text and a chat settings manager exists.
            String rawMessage = data.getRawMessage();
            if (rawMessage != null && plugin.getChatSettingsManager() != null) {
                plugin.getChatSettingsManager().logChat(rawMessage, data.getSenderName());
            }
        });
    }

    /**
     * Fallback that mirrors the component path with colorized plain text: the same tag,
     * chat-disabled filter, console echo and logging. It is called from inside the scheduled task.
     */
    private void sendPublicChatLegacy(RedisMessageData data, String formattedMessage) {
        String prefix = "";
        if (redisManager.isShowServerTag()) {
            String serverId = data.getServerId();
            prefix = redisManager.getServerTagFormat().replace("{server}", serverId);
        }
        String coloredMessage = ColorUtils.colorize(prefix + formattedMessage);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getMuteManager() != null && plugin.getMuteManager().isChatDisabled(player.getUniqueId())) {
                continue;
            }
            player.sendMessage(coloredMessage);
        }
        Bukkit.getConsoleSender().sendMessage(coloredMessage);
        String rawMessage = data.getRawMessage();
        if (rawMessage != null && plugin.getChatSettingsManager() != null) {
            plugin.getChatSettingsManager().logChat(rawMessage, data.getSenderName());
        }
    }

    /**
     * True only for exactly six ASCII hex digits, in either case.
     */
    private static boolean isValidHex(String s) {
        if (s.length() != 6) return false;
        for (int i = 0; i < 6; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Broadcasts are colorized and sent with Bukkit.broadcastMessage, with no server tag and no
     * per-player chat filter.
     */
    private void handleBroadcast(RedisMessageData data) {
        String formattedMessage = data.getFormattedMessage();
        if (formattedMessage == null) return;

        FoliaUtils.runTask(plugin, () -> {
            String text = ColorUtils.colorize(formattedMessage);
            Bukkit.broadcastMessage(text);
        });
    }
}
