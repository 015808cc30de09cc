/*
 * Bridges Paper's asynchronous chat event into the shared ChatProcessor. It turns the message
 * component into plain text and runs preProcess. It then fires a synthetic legacy
 * AsyncPlayerChatEvent so other listeners can rewrite or cancel the text, and passes the result
 * with Paper's viewers to processAndSend.
 */
package net.ixlanor.quickchat.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.plain.PlainComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PaperChatListener implements Listener {

    private final ChatProcessor chatProcessor;

    public PaperChatListener(Quickchat plugin) {
        this.chatProcessor = new ChatProcessor(plugin);
    }

    public void onChat(AsyncChatEvent event) {

        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        // Plain serialisation drops any formatting carried by the original component.
        String rawMessage = PlainComponentSerializer.plain().serialize(event.originalMessage());

        ChatProcessor.PreProcessResult preProcess = chatProcessor.preProcess(player, rawMessage);

        if (preProcess.shouldCancel) {
            event.setCancelled(true);
        }

        if (!preProcess.shouldProcess) {
            return;
        }

        // The first argument marks the event as asynchronous. Its recipient set is a fresh copy of
        // the online players, separate from the viewers used for delivery below.
        AsyncPlayerChatEvent fakeEvent = new AsyncPlayerChatEvent(
                true,
                player,
                rawMessage,
                new HashSet<>(Bukkit.getOnlinePlayers())
        );

        Bukkit.getPluginManager().callEvent(fakeEvent);

        // If any listener cancels the synthetic event, nothing is sent. By this point the Paper
        // event is already cancelled, because preProcess always asks for cancellation.
        if (fakeEvent.isCancelled()) {
            return;
        }

        String finalMessage = fakeEvent.getMessage();

        // Non-player audiences are dropped. The new list is modifiable, which processAndSend needs
        // for world filtering.
        List<Player> recipients = new ArrayList<>();
        for (Audience audience : event.viewers()) {
            if (audience instanceof Player) {
                recipients.add((Player) audience);
            }
        }

        chatProcessor.processAndSend(player, finalMessage, recipients);

        if (Quickchat.getInstance().getConfigManager().isDebugEnabled()) {
            Quickchat.getInstance().getLogger().info("[DEBUG] PaperChatListener procesó el mensaje de " + player.getName());
        }
    }
}
