package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.event.Listener;

/**
 * Delivers private messages. Quickchat registers it at the configured private-message priority and
 * calls onEvent by reflection.
 */
public class PrivateMessageListener implements Listener {

    private final Quickchat plugin;

    public PrivateMessageListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Delivers the message unless another listener cancelled the event.
     */
    public void onEvent(PrivateMessageEvent event) {
        if (event.isCancelled()) {
            return;
        }
        plugin.getPrivateMessageManager().deliverPrivateMessage(event.getSender(), event.getTarget(), event.getMessage());
    }
}
