package net.ixlanor.quickchat.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stores each player's chat color, styles, ignore list and chat/PM toggles in one record keyed
 * by UUID. Every save writes only its own fields and creates the record when missing.
 */
public abstract class StorageProvider {

    public abstract void init();

    public abstract void close();

    /**
     * Everything stored for the player, or the defaults when nothing is stored.
     */
    public abstract PlayerData loadAllPlayerData(UUID uuid);

    /**
     * Writes the given fields of the player's record. Lists are given as lists of strings.
     */
    protected abstract void save(UUID uuid, String[] fields, Object... values);

    public void saveColor(UUID uuid, String color, Set<String> styles) {
        save(uuid, new String[]{"color", "styles"}, color, new ArrayList<>(styles));
    }

    public void saveIgnored(UUID uuid, List<UUID> ignored) {
        save(uuid, new String[]{"ignored"}, ignored.stream().map(UUID::toString).collect(Collectors.toList()));
    }

    public void saveSettings(UUID uuid, boolean chatDisabled, boolean pmsDisabled) {
        save(uuid, new String[]{"chat_disabled", "pms_disabled"}, chatDisabled, pmsDisabled);
    }

    /**
     * One player's stored data: no color, no styles, nobody ignored and both toggles off by default.
     */
    public static class PlayerData {

        private final String color;
        private final Set<String> styles;
        private final List<UUID> ignoredPlayers;
        private final boolean chatDisabled;
        private final boolean pmsDisabled;

        public PlayerData() {
            this(null, List.of(), List.of(), false, false);
        }

        public PlayerData(String color, Collection<String> styles, Collection<String> ignored,
                          boolean chatDisabled, boolean pmsDisabled) {
            this.color = color;
            this.styles = new LinkedHashSet<>(styles);
            this.ignoredPlayers = ignored.stream().map(UUID::fromString).collect(Collectors.toList());
            this.chatDisabled = chatDisabled;
            this.pmsDisabled = pmsDisabled;
        }

        public String getColor() {
            return color;
        }

        public Set<String> getStyles() {
            return styles;
        }

        public List<UUID> getIgnoredPlayers() {
            return ignoredPlayers;
        }

        public boolean isChatDisabled() {
            return chatDisabled;
        }

        public boolean isPmsDisabled() {
            return pmsDisabled;
        }
    }
}
