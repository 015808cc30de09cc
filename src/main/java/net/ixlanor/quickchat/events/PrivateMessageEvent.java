/*
 * A Bukkit event that carries the sender, target and text of one private message, plus a cancelled
 * flag that listeners may set before PrivateMessageListener checks it and delivers.
 */
package net.ixlanor.quickchat.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the main thread before a private message between two players on this server is
 * delivered. Cancelling it stops the delivery.
 */
public class PrivateMessageEvent extends Event implements Cancellable {

    /**
     * One handler list is shared by every instance. Bukkit reaches it through getHandlerList, and
     * getHandlers must return the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final Player target;
    private final String message;
    /**
     * Starts false. Any listener may change it, and later listeners see the last value set.
     */
    private boolean cancelled;

    public PrivateMessageEvent(Player sender, Player target, String message) {
        this.sender = sender;
        this.target = target;
        this.message = message;
    }

    public Player getSender() {
        return sender;
    }

    public Player getTarget() {
        return target;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method when a listener for this event is registered, so it must
     * exist alongside getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
