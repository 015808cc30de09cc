/*
 * Serves PlaceholderAPI placeholders under the quickchat identifier that show whether a player's
 * private messages and public chat are switched on. onRequest matches params without regard to
 * case. msg_enabled and chat_enabled give the literal "true" or "false". msg_status and
 * chat_status give a colorized label taken from the mute manager's settings config. Both kinds
 * read the same mute manager checks.
 */
package net.ixlanor.quickchat.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuickchatExpansion extends PlaceholderExpansion {
    private final Quickchat plugin;

    public QuickchatExpansion(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "quickchat";
    }

    @Override
    public @NotNull String getAuthor() {
        return plugin.getDescription().getAuthors().get(0);
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player yields an empty string rather than null, so the placeholder renders blank
        // instead of being treated as unknown.
        if (player == null) return "";

        // Private Messages Status
        if (params.equalsIgnoreCase("msg_enabled")) {
            // The result is inverted: isPmsDisabled returning true gives "false".
            return plugin.getMuteManager().isPmsDisabled(player.getUniqueId()) ? "false" : "true";
        }
        if (params.equalsIgnoreCase("msg_status")) {
            boolean disabled = plugin.getMuteManager().isPmsDisabled(player.getUniqueId());
            // Falls back to &cDisabled or &aEnabled when the status-disabled or status-enabled
            // keys are absent, and the & codes are then turned into colors.
            return ColorUtils.colorize(disabled ? plugin.getMuteManager().getSettingsConfig().getString("status-disabled", "&cDisabled") : plugin.getMuteManager().getSettingsConfig().getString("status-enabled", "&aEnabled"));
        }

        // Public Chat Status
        if (params.equalsIgnoreCase("chat_enabled")) {
            return plugin.getMuteManager().isChatDisabled(player.getUniqueId()) ? "false" : "true";
        }
        if (params.equalsIgnoreCase("chat_status")) {
            boolean muted = plugin.getMuteManager().isChatDisabled(player.getUniqueId());
            return ColorUtils.colorize(muted ? plugin.getMuteManager().getSettingsConfig().getString("status-disabled", "&cDisabled") : plugin.getMuteManager().getSettingsConfig().getString("status-enabled", "&aEnabled"));
        }

        // Null tells PlaceholderAPI that params matched none of the placeholders here.
        return null;
    }
}
