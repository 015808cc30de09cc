/*
 * Decides whether a chat message may go through, then filters, colours, templates and formats it
 * and delivers it to local recipients, the console, a Discord hook and, when enabled, Redis.
 * Callers run preProcess first and call processAndSend only when its result has shouldProcess set.
 * processAndSend edits the recipients collection it is given through filterRecipientsByWorld, so
 * that collection must be modifiable. All settings are read from the plugin's managers on every
 * call.
 */
package net.ixlanor.quickchat.listeners;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import unnamed.WorldIsolationManager;

/**
 * Clase compartida para procesar mensajes de chat.
 */
public class ChatProcessor {

    private final Quickchat plugin;

    public ChatProcessor(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Result of preProcess. shouldCancel tells the caller to cancel the platform chat event, and
     * shouldProcess tells it whether to go on to processAndSend. Every result built in preProcess
     * has shouldCancel set to true, so the platform's own delivery is always replaced.
     */
    public static class PreProcessResult {
        public final boolean shouldCancel;
        public final boolean shouldProcess;
        public PreProcessResult(boolean shouldCancel, boolean shouldProcess) {
            this.shouldCancel = shouldCancel;
            this.shouldProcess = shouldProcess;
        }
    }

    /**
     * The checks run in order. A player muted by global mute gets the notice even while awaiting
     * mention input, and that input is not consumed. Example: chat muted and no bypass gives
     * (true,false); otherwise pending mention input is handed to the mentions manager and gives
     * (true,false); otherwise (true,true).
     */
    public PreProcessResult preProcess(Player player, String originalMessage) {
        if (plugin.getChatManager().isGlobalChatMuted() && !player.hasPermission("quickchat.bypass.mutechat")) {
            String mutedMsg = plugin.getChatManager().getMessage("message", "&c&l[CHAT] &cGlobal chat is currently muted.");
            player.sendMessage(ColorUtils.colorize(mutedMsg));

            return new PreProcessResult(true, false);
        }

        if (plugin.getMentionsManager() != null && plugin.getMentionsManager().isAwaitingInput(player)) {
            plugin.getMentionsManager().handleInput(player, originalMessage);
            return new PreProcessResult(true, false);
        }

        return new PreProcessResult(true, true);
    }

    /**
     * Steps run in this order: world filter, text filters, colour handling, chat settings, colour
     * template, JSON formatting, then delivery to players, console, Discord and Redis.
     */
    public void processAndSend(Player player, String message, Collection<? extends Player> recipients) {

        // Runs before the delivery loop because it removes entries from recipients in place.
        filterRecipientsByWorld(player, recipients);

        String processedMessage = message;

        // The bypass permission skips both filters. Repeated characters are reduced before the
        // uppercase check, so the uppercase percentage is measured on the shortened text.
        if (!player.hasPermission("quickchat.bypass.textfilters")) {
            if (plugin.getConfigManager().isReduceRepeatedCharactersEnabled()) {
                processedMessage = ColorUtils.reduceRepeatedCharacters(
                        processedMessage, plugin.getConfigManager().getMaxRepeatedCharacters());
            }
            if (plugin.getConfigManager().isConvertUppercaseEnabled()) {
                processedMessage = ColorUtils.convertUppercase(
                        processedMessage, plugin.getConfigManager().getUppercaseThresholdPercentage(),
                        plugin.getConfigManager().getMinUppercaseMessageLength());
            }
        }

        String processedMessageStripped;
        // Players with the colour permission have their codes translated, and others have unparsed
        // codes stripped. processedMessageStripped holds the result of either branch.
        if (player.hasPermission("quickchat.colors")) {
            processedMessageStripped = ColorUtils.colorize(processedMessage);
        } else {
            processedMessageStripped = ColorUtils.stripUnparsedColors(processedMessage);
        }

        String finalMessage;

        if (plugin.getChatSettingsManager() != null) {
            finalMessage = plugin.getChatSettingsManager().processMessage(player, processedMessageStripped);
        } else {
            finalMessage = processedMessageStripped;
        }

        if (plugin.getChatColorsManager() != null) {
            String activeTemplate = plugin.getChatColorsManager().getColorFormat(player);

            // The template applies only when it is non-null and non-empty. Example: with styles
            // {"&l"} and message "hi", the template "&b%message%" gives "&b&lhi", and the template
            // "&b" with no placeholder also gives "&b&lhi" because it is prepended. Styles are
            // added in the set's iteration order.
            if (activeTemplate != null && !activeTemplate.isEmpty()) {
                Set<String> enabledStyles = plugin.getChatColorsManager().getStyles(player);
                StringBuilder stylePrefix = new StringBuilder();
                for (String styleCode : enabledStyles) stylePrefix.append(styleCode);

                if (activeTemplate.contains("%message%")) {
                    finalMessage = activeTemplate.replace("%message%", stylePrefix.toString() + finalMessage);
                } else {
                    finalMessage = activeTemplate + stylePrefix.toString() + finalMessage;
                }
            }
        }

        RedisManager redisManager = plugin.getRedisManager();
        boolean shouldCrossServer = redisManager != null && redisManager.isEnabled() && redisManager.isCrossServerChat();

        // Built once and reused for every recipient and for the Redis payload.
        TextComponent jsonMessage = plugin.getFormatManager().formatChatMessage(player, finalMessage);

        for (Player recipient : recipients) {
            // The recipient is skipped if they turned chat off, unless the sender holds the mute
            // bypass permission. The permission checked belongs to the sender, not the recipient.
            if (plugin.getMuteManager() != null && plugin.getMuteManager().isChatDisabled(recipient.getUniqueId()) && !player.hasPermission("quickchat.bypass.mutechat")) {
                continue;
            }

            if (plugin.getIgnoreManager().isIgnored(recipient, player)) {
                continue;
            }

            recipient.spigot().sendMessage(jsonMessage);
        }

        String consoleMessage = formatConsoleMessage(player, finalMessage, plugin.getConfigManager().getConsoleLogFormat());
        Bukkit.getConsoleSender().sendMessage(ColorUtils.colorize(consoleMessage));

        if (plugin.getDiscordSrvHook() != null) {
            String consoleReadyMessage = ColorUtils.colorize(finalMessage);
            plugin.getDiscordSrvHook().sendChatMessage(player, consoleReadyMessage);
        }

        if (shouldCrossServer) {
            String json = ComponentSerializer.toString(jsonMessage);
            // Redis receives the serialized component and processedMessageStripped, which is the
            // text before chat settings and the colour template were applied.
            redisManager.publishPublicChat(player.getName(), json, processedMessageStripped);
        }
    }

    /**
     * Removes recipients who should not see the sender's message, and never removes the sender.
     * World names are compared in lower case. Example: a sender in the isolated world "arena"
     * keeps a recipient in "ARENA" and drops one in "lobby". A sender in the non-isolated "lobby"
     * drops a recipient in "arena" when global chat is not allowed in isolated worlds.
     */
    private void filterRecipientsByWorld(Player sender, Collection<? extends Player> recipients) {
        WorldIsolationManager isolationManager = plugin.getWorldIsolationManager();
        if (isolationManager == null || !isolationManager.isEnabled()) {
            return;
        }
        if (sender.hasPermission("quickchat.bypass.worldisolation")) {
            return;
        }

        String senderWorldName = sender.getWorld().getName().toLowerCase(Locale.ROOT);
        boolean senderInList = isolationManager.isIsolatedWorld(senderWorldName);
        boolean allowOthers = isolationManager.isGlobalChatAllowedInIsolatedWorlds();

        // Iterator.remove lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<? extends Player> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Player recipient = iterator.next();
            if (recipient.getUniqueId().equals(sender.getUniqueId())) {
                continue;
            }
            String recipientWorldName = recipient.getWorld().getName().toLowerCase(Locale.ROOT);

            if (senderInList) {
                // An isolated world only talks to itself
                if (!recipientWorldName.equals(senderWorldName)) {
                    iterator.remove();
                }
            } else {
                if (!allowOthers && isolationManager.isIsolatedWorld(recipientWorldName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * {message} is substituted before PlaceholderAPI runs, so placeholders typed inside the
     * message are also expanded when PlaceholderAPI is enabled. The two player placeholders are
     * replaced afterwards, so they resolve even when it is disabled.
     */
    private String formatConsoleMessage(Player player, String message, String format) {
        String formatted = format.replace("{message}", message);
        if (plugin.isPlaceholderApiEnabled()) {
            formatted = PlaceholderAPI.setPlaceholders(player, formatted);
        }
        formatted = formatted.replace("%player_name%", player.getName());
        formatted = formatted.replace("%player_displayname%", player.getDisplayName());
        return formatted;
    }
}
