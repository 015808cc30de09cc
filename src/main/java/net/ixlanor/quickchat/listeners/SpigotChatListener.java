/*
 * Hands each player chat event to a ChatProcessor. Its preProcess result decides two separate
 * things: whether the event is cancelled, and whether processAndSend then formats and sends the
 * message to the event's recipient set.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SpigotChatListener implements Listener {

    private final ChatProcessor chatProcessor;

    public SpigotChatListener(Quickchat plugin) {
        this.chatProcessor = new ChatProcessor(plugin);
    }

    /**
     * The event is always cancelled, so only ChatProcessor delivers the message, to the event's
     * recipients.
     */
    public void onPlayerChat(AsyncPlayerChatEvent event) {

        // Another listener's cancellation is respected, so nothing is processed or sent.
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        String message = event.getMessage();

        ChatProcessor.PreProcessResult preProcess = chatProcessor.preProcess(player, message);

        // Cancelling and processing are separate flags, so a cancelled event can still be
        // processed and sent below.
        if (preProcess.shouldCancel) {
            event.setCancelled(true);
        }

        if (!preProcess.shouldProcess) {
            return;
        }

        chatProcessor.processAndSend(player, message, event.getRecipients());

        // The debug line is written only after processAndSend, so it appears only for processed
        // messages.
        if (Quickchat.getInstance().getConfigManager().isDebugEnabled()) {
            Quickchat.getInstance().getLogger().info("[DEBUG] SpigotChatListener processed the message of " + player.getName());
        }
    }
}
