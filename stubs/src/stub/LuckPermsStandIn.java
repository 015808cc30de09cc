// Stand-in for the LuckPerms plug-in (not the real one): registers the real LuckPerms API service,
// answering per player a primary group, a prefix and a suffix; other API calls are unsupported.
package stub;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin {
    public static final PluginDescriptionFile DESCRIPTION = new PluginDescriptionFile("LuckPerms", "5.4", LuckPermsStandIn.class.getName());
    private final Map<UUID, String[]> users = new ConcurrentHashMap<>();

    /** Sets a player's primary group, prefix and suffix (null prefix or suffix: none). */
    public void setGroup(UUID uuid, String group, String prefix, String suffix) {
        users.put(uuid, new String[]{group, prefix, suffix});
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(LuckPerms.class, proxy(LuckPerms.class, null), this, ServicePriority.Normal);
    }

    /** One proxy answers for the API object, the user manager, users, cached data and meta data. */
    private <T> T proxy(Class<T> type, UUID user) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            String[] data = user == null ? null : users.getOrDefault(user, new String[]{"default", null, null});
            switch (method.getName()) {
                case "getUserManager", "getCachedData", "getMetaData":
                    return proxy(method.getReturnType(), user);
                case "getUser":
                    return args[0] instanceof UUID ? proxy(method.getReturnType(), (UUID) args[0]) : null;
                case "getUniqueId":
                    return user;
                case "getPrimaryGroup":
                    return data[0];
                case "getPrefix":
                    return data[1];
                case "getSuffix":
                    return data[2];
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return "LuckPermsStandIn." + type.getSimpleName();
                default:
                    throw new UnsupportedOperationException("LuckPerms stand-in: " + method.getName());
            }
        }));
    }
}
