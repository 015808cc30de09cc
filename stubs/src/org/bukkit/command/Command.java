// Stand-in for the Bukkit API (not the real Bukkit): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    /**
     * Aliases are stored, but no getter exposes them, unlike Bukkit's getAliases.
     */
    private final List<String> aliases;
    private final String permission;
    private final String permissionMessage;
    private final String usage;

    public Command(String name, List<String> aliases, String permission, String permissionMessage, String usage) {
        this.name = name;
        this.aliases = aliases;
        this.permission = permission;
        this.permissionMessage = permissionMessage;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public String getUsage() {
        return usage;
    }
}
