// Stand-in for the Bukkit API (not the real Bukkit): the handlers of an event type; registrations live in the PluginManager.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    /** Registrations are not kept per event type here, so this drops all of the listener's handlers. */
    public void unregister(Listener listener) {
        unregisterAll(listener);
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregister(listener);
    }
}
