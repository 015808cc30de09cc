package unnamed;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Highlights online players named in chat and plays them the mention sound.
 */
public class MentionsManager {
    private final Quickchat plugin;
    /**
     * Players whose next chat line is taken as input instead of being sent. Chat runs on async
     * threads, so the set is concurrent.
     */
    private final Set<UUID> awaitingInput = ConcurrentHashMap.newKeySet();

    public MentionsManager(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Highlights, in a colorized message, every other online player's name (with or without "@")
     * through mentions.format and plays each named player the sound once. The text after a name
     * goes back to the color it had before it.
     */
    public String processMentions(Player sender, String message) {
        if (!plugin.getConfig().getBoolean("mentions.enabled", true)) {
            return message;
        }
        String format = plugin.getConfig().getString("mentions.format", "&e@{player}");
        String result = message;

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }
            // A name counts when no word character touches it; a color code just before it is fine.
            Matcher matcher = Pattern.compile("(?i)(?<=^|[^\\w]|§[0-9a-fk-or])@?"
                    + Pattern.quote(target.getName()) + "(?!\\w)").matcher(result);
            StringBuilder highlighted = new StringBuilder();
            boolean found = false;
            while (matcher.find()) {
                found = true;
                String restore = FormatManager.lastColor(result.substring(0, matcher.start()));
                String mention = ColorUtils.colorize(format.replace("{player}", target.getName()))
                        + (restore.isEmpty() ? "§r" : restore);
                matcher.appendReplacement(highlighted, Matcher.quoteReplacement(mention));
            }
            if (found) {
                matcher.appendTail(highlighted);
                result = highlighted.toString();
                playSound(target);
            }
        }
        return result;
    }

    /**
     * Plays the mentions.sound.* sound; an unknown sound name is ignored.
     */
    private void playSound(Player target) {
        if (!plugin.getConfig().getBoolean("mentions.sound.enabled", true)) {
            return;
        }
        try {
            Sound sound = Sound.valueOf(plugin.getConfig().getString("mentions.sound.name", "BLOCK_NOTE_BLOCK_PLING"));
            float volume = (float) plugin.getConfig().getDouble("mentions.sound.volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("mentions.sound.pitch", 1.0);
            target.playSound(target.getLocation(), sound, volume, pitch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether the player's next chat line is input for this manager.
     */
    public boolean isAwaitingInput(Player player) {
        return awaitingInput.contains(player.getUniqueId());
    }

    /**
     * Takes the player's chat line as input, which ends the wait.
     */
    public void handleInput(Player player, String input) {
        awaitingInput.remove(player.getUniqueId());
    }

    /**
     * Forgets a player who left.
     */
    public void removePlayer(UUID uuid) {
        awaitingInput.remove(uuid);
    }
}
