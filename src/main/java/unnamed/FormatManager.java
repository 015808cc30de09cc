package unnamed;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Builds public chat lines from the global format or the format of the player's group.
 */
public class FormatManager {
    private static final String DEFAULT_FORMAT = "{prefix}{player}{suffix}&7: &f{message}";
    private static final String MESSAGE_PLACEHOLDER = "{message}";
    /**
     * A color in section-sign form: the §x§R§R§G§G§B§B hex sequence or one legacy color code.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("§x(§[0-9a-fA-F]){6}|§[0-9a-fA-F]");

    private final Quickchat plugin;
    private Map<String, Object> globalFormat;
    private Map<String, Map<String, Object>> groupFormats;

    public FormatManager(Quickchat plugin) {
        this.plugin = plugin;
        loadFormats();
    }

    /**
     * Reads the global and group formats again from ChatConfig.
     */
    public void loadFormats() {
        this.globalFormat = plugin.getConfigManager().getGlobalFormat();
        this.groupFormats = plugin.getConfigManager().getGroupFormats();
    }

    /**
     * Fills the format of the player's LuckPerms primary group (else the global one) and puts the
     * message, with mentions and item placeholders, where {message} stands.
     */
    public TextComponent formatChatMessage(Player player, String message) {
        String prefix = "";
        String suffix = "";
        Map<String, Object> format = globalFormat;

        LuckPerms luckPerms = plugin.getLuckPerms();
        User user = luckPerms != null ? luckPerms.getUserManager().getUser(player.getUniqueId()) : null;
        if (user != null) {
            CachedMetaData meta = user.getCachedData().getMetaData();
            prefix = meta.getPrefix() != null ? meta.getPrefix() : "";
            suffix = meta.getSuffix() != null ? meta.getSuffix() : "";
            format = groupFormats.getOrDefault(user.getPrimaryGroup(), globalFormat);
        }

        // A format without {message} gets the message at its end.
        String template = String.valueOf(format.getOrDefault("format", DEFAULT_FORMAT));
        int index = template.indexOf(MESSAGE_PLACEHOLDER);
        String before = fill(player, index < 0 ? template : template.substring(0, index), prefix, suffix);
        String after = index < 0 ? "" : fill(player, template.substring(index + MESSAGE_PLACEHOLDER.length()), prefix, suffix);

        // The message starts in the last color of the text before it (the group's or the suffix's).
        ChatConfig config = plugin.getConfigManager();
        String inherited = config.shouldInheritGroupColor() || config.shouldInheritSuffixColor() ? lastColor(before) : "";
        String text = inherited + ColorUtils.colorize(message);

        if (plugin.getMentionsManager() != null) {
            text = plugin.getMentionsManager().processMentions(player, text);
        }

        // Null means the player was told the hand is empty; the message then goes out as plain text.
        TextComponent messagePart = plugin.getItemChatFormatter().withItemPlaceholder(player, text);
        if (messagePart == null) {
            messagePart = new TextComponent(TextComponent.fromLegacyText(text));
        }
        // The part carries the inherited color too, so text after an item keeps it.
        if (!inherited.isEmpty()) {
            messagePart.setColor(TextComponent.fromLegacyText(inherited)[0].getColorRaw());
        }

        TextComponent line = new TextComponent("");
        for (BaseComponent component : TextComponent.fromLegacyText(before)) {
            line.addExtra(component);
        }
        line.addExtra(messagePart);
        for (BaseComponent component : TextComponent.fromLegacyText(after)) {
            line.addExtra(component);
        }
        return line;
    }

    /**
     * Replaces {prefix}, {suffix} and {player}, runs PlaceholderAPI when present and colorizes.
     */
    private String fill(Player player, String text, String prefix, String suffix) {
        String filled = text.replace("{prefix}", prefix)
                .replace("{suffix}", suffix)
                .replace("{player}", player.getName());
        if (plugin.isPlaceholderApiEnabled()) {
            filled = PlaceholderAPI.setPlaceholders(player, filled);
        }
        return ColorUtils.colorize(filled);
    }

    /**
     * The last color code of a colorized text, or "" when it has none.
     */
    static String lastColor(String legacyText) {
        Matcher matcher = COLOR_PATTERN.matcher(legacyText);
        String last = "";
        while (matcher.find()) {
            last = matcher.group();
        }
        return last;
    }
}
