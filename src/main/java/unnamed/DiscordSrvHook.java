package unnamed;

import github.scarsz.discordsrv.DiscordSRV;

import org.bukkit.entity.Player;

/**
 * Hands public chat to DiscordSRV, whose own chat listener skips the cancelled chat event.
 */
public class DiscordSrvHook {
    private final DiscordSRV discordSrv;

    public DiscordSrvHook() {
        this.discordSrv = DiscordSRV.getPlugin();
    }

    /**
     * Sends the player's chat line to DiscordSRV's main chat channel.
     */
    public void sendChatMessage(Player player, String message) {
        discordSrv.processChatMessage(player, message, discordSrv.getMainChatChannel(), false);
    }
}
