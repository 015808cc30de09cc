package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Sends private messages, remembers whom each player can reply to, and keeps the set of players
 * spying on private messages. Replies and spy mode last until the player quits.
 */
public class PrivateMessageManager {

    private final Quickchat plugin;

    /** Receiver -> last same-server sender. */
    private final Map<UUID, UUID> lastMessageSender = new ConcurrentHashMap<>();
    /** Receiver -> name of the last sender on another server. */
    private final Map<UUID, String> lastCrossServerSender = new ConcurrentHashMap<>();
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();

    private boolean enabled;
    private String toFormat;
    private String fromFormat;
    private boolean soundEnabled;
    private String soundName;
    private float soundVolume;
    private float soundPitch;
    private String spyFormat;

    public PrivateMessageManager(Quickchat plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    /**
     * Re-reads the private-messages.* and spy.format settings.
     */
    public void reloadConfig() {
        ChatConfig config = plugin.getConfigManager();
        this.enabled = config.getBoolean("private-messages.enabled", true);
        this.toFormat = config.getString("private-messages.format.to", "&b{sender} &3-> &b{receiver}&7: &f{message}");
        this.fromFormat = config.getString("private-messages.format.from", "&b{sender} &3-> &b{receiver}&7: &f{message}");
        this.soundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        this.soundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        this.soundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        this.soundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        this.spyFormat = config.getString("spy.format", "&c[Spy] {sender} -> {receiver}: {message}");
    }

    /**
     * Checks whether the sender may send private messages at all (config switch, global mute);
     * tells the sender why not.
     */
    private boolean canSend(Player sender) {
        if (!enabled) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.private-messages.disabled"));
            return false;
        }
        if (plugin.getChatManager().isPrivateMessagesMuted() && !sender.hasPermission("quickchat.bypass.mutechat")) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.private-messages.muted"));
            return false;
        }
        return true;
    }

    /**
     * Sends a message to a player on this server: refused when private messages are off or muted,
     * when the target turned them off, or when the target ignores the sender; otherwise fires
     * PrivateMessageEvent, whose listener delivers it.
     */
    public void sendPrivateMessage(Player sender, Player target, String message) {
        if (!canSend(sender)) {
            return;
        }
        if (plugin.getMuteManager().isPmsDisabled(target.getUniqueId())) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.private-messages.target-disabled")
                    .replace("{player}", target.getName()));
            return;
        }
        if (plugin.getIgnoreManager().isIgnored(target, sender)) {
            sender.sendMessage(plugin.getStaffChatManager().getMessage("commands.private-messages.ignored")
                    .replace("{player}", target.getName()));
            return;
        }
        Bukkit.getPluginManager().callEvent(new PrivateMessageEvent(sender, target, message));
    }

    /**
     * Shows both players their line, plays the sound to the target, records the sender as the
     * target's reply partner and copies the message to every other spy.
     */
    public void deliverPrivateMessage(Player sender, Player target, String message) {
        sender.sendMessage(format(toFormat, sender.getName(), target.getName(), message));
        target.sendMessage(format(fromFormat, sender.getName(), target.getName(), message));

        if (soundEnabled) {
            try {
                // An unknown sound name is ignored; the message has already been delivered.
                Sound sound = Sound.valueOf(soundName);
                target.playSound(target.getLocation(), sound, soundVolume, soundPitch);
            } catch (Exception ignored) {
            }
        }

        lastMessageSender.put(target.getUniqueId(), sender.getUniqueId());
        lastCrossServerSender.remove(target.getUniqueId());

        String spyMessage = format(spyFormat, sender.getName(), target.getName(), message);
        for (UUID spyUuid : spies) {
            if (spyUuid.equals(sender.getUniqueId()) || spyUuid.equals(target.getUniqueId())) {
                continue;
            }
            Player spy = Bukkit.getPlayer(spyUuid);
            if (spy != null) {
                spy.sendMessage(spyMessage);
            }
        }
    }

    /**
     * Sends a message to a player on another server through Redis and shows the sender their
     * line; the receiving server delivers it.
     */
    public void sendCrossServerMessage(Player sender, String targetName, String message) {
        sender.sendMessage(format(toFormat, sender.getName(), targetName, message));
        plugin.getRedisManager().publishPrivateMessage(sender.getName(), targetName, message);
    }

    private String format(String format, String sender, String receiver, String message) {
        return ColorUtils.colorize(format
                .replace("{sender}", sender)
                .replace("{receiver}", receiver)
                .replace("{message}", message));
    }

    /**
     * The last player on this server who messaged the player, or null.
     */
    public UUID getLastMessageSender(UUID player) {
        return lastMessageSender.get(player);
    }

    /**
     * The name of the last player on another server who messaged the player, or null when the
     * last message came from this server.
     */
    public String getLastCrossServerSenderName(UUID player) {
        return lastCrossServerSender.get(player);
    }

    /**
     * Records a message received from another server. The server is not kept: replies find the
     * sender through the network roster.
     */
    public void setLastCrossServerSender(UUID player, String senderName, String server) {
        lastCrossServerSender.put(player, senderName);
    }

    public Set<UUID> getSpySet() {
        return spies;
    }

    public boolean hasAnySpyEnabled() {
        return !spies.isEmpty();
    }

    /**
     * Turns spy mode on or off for a player.
     */
    public void setSpy(UUID player, boolean enabled) {
        if (enabled) {
            spies.add(player);
        } else {
            spies.remove(player);
        }
    }

    /**
     * Forgets the player's reply partners and spy mode when they quit.
     */
    public void cleanupPlayer(UUID player) {
        lastMessageSender.remove(player);
        lastCrossServerSender.remove(player);
        spies.remove(player);
    }
}
