/*
 * Sends joining players a server-data packet built through reflection, with every boolean argument
 * set to true, so that the client shows no chat reporting popup. Startup resolves and caches four
 * reflective handles: the CraftPlayer getHandle method, the player's connection field, the
 * connection's send method and the server-data packet class. It first tries a lookup named from
 * the detected version, then one that inspects a live player or statically named classes, then a
 * name-scanning legacy lookup, and the compatible flag records whether any of them succeeded. The
 * join listener retries that resolution while compatible is false. It then schedules the send
 * after a configured delay and records the player's name, so that each name is handled once until
 * it is removed or the set is cleared.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Anti-popup system that blocks chat reporting notifications
 * Modifies player connections to prevent Minecraft's chat reporting system
 */
public class AntiPopup implements Listener {
    /**
     * The owning plugin supplies config values, the logger, the debug flag through
     * getConfigManager, and the owner for listener registration and scheduled tasks.
     */
    private final Quickchat plugin;
    /**
     * Names of players whose packet step finished without throwing. It is a concurrent set, so the
     * add inside the scheduled task can overlap with reads and removals elsewhere without extra
     * locking. Because it is keyed by name, a player who rejoins under the same name is skipped
     * until removePlayer or clearCache drops the entry.
     */
    private final Set<String> processedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Mirrors the anti-popup.enabled config value; the join handler reads it and reload rewrites
     * it.
     */
    private boolean enabled;
    /**
     * True once some initializer has filled the reflection cache; while it is false the join
     * handler only retries resolution and sends nothing.
     */
    private boolean compatible;
    /**
     * Set by detectServerVersion, for example to "v1_20_R3" or "unknown"; it stays null if
     * initialize never ran.
     */
    private String serverVersion;
    
    // Reflection cache
    private Method getHandleMethod;
    /**
     * Made accessible where it is found, because the player's connection field is often not
     * public.
     */
    private Field connectionField;
    /**
     * Invoked with the connection object as receiver and a packet as its single argument; each
     * initializer picks it in a different way.
     */
    private Method sendPacketMethod;
    /**
     * Null when no candidate class name loads; findServerDataConstructor then returns null and no
     * packet is sent.
     */
    private Class<?> serverDataPacketClass;

    /**
     * The switch defaults to true; when it is off, neither reflection nor the listener is set up,
     * so enabling later through reload has to do both.
     */
    public AntiPopup(Quickchat plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("anti-popup.enabled", true);
        
        if (enabled) {
            initialize();
            
            // The listener is registered even when reflection failed at startup, so the join
            // handler can retry with a connected player.
            Bukkit.getPluginManager().registerEvents(this, plugin);
            if (compatible) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("AntiPopup system enabled - Chat reporting blocked!");
                }
            }
        }
    }

    /**
     * Initialize reflection components
     */
    private void initialize() {
        // Runs the three resolvers from most to least precise, each only if the previous one
        // returned false, and the first success leaves its handles in the cache. Any throw,
        // including the one below, ends in compatible = false instead of propagating out of the
        // constructor.
        try {
            serverVersion = detectServerVersion();
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Detected server version: " + serverVersion);
            }
            
            boolean initialized = initializeWithVersion(serverVersion);
            
            if (!initialized) {
                initialized = initializeFallback();
            }
            
            if (!initialized) {
                initialized = initializeLegacy();
            }
            
            if (!initialized) {
                // Thrown only to route the case where all resolvers failed into the shared catch,
                // which clears compatible and logs diagnostics.
                throw new Exception("All initialization methods failed");
            }
            
            compatible = true;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("AntiPopup reflection initialized successfully!");
            }
            
        } catch (Exception e) {
            compatible = false;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize AntiPopup reflection: " + e.getMessage());
                plugin.getLogger().log(Level.INFO, "Server version detected: " + serverVersion);
                plugin.getLogger().log(Level.INFO, "Bukkit version: " + Bukkit.getVersion());
                plugin.getLogger().log(Level.INFO, "Server implementation: " + Bukkit.getServer().getClass().getName());
                // Diagnostics are printed only in debug mode, so a failed startup is silent on a
                // normal server and only the join-time retry logs.
                e.printStackTrace();
            }
        }
    }

    /**
     * Detect server version for version-specific initialization
     */
    private String detectServerVersion() {
        try {
            // Tries three strategies in turn: the CraftBukkit package suffix, the "MC: " part of
            // the server version string, and probing known packages for a CraftPlayer class. For
            // example, a server class in org.bukkit.craftbukkit.v1_20_R3 yields "v1_20_R3". An
            // unsuffixed org.bukkit.craftbukkit package yields its last segment "craftbukkit",
            // which is rejected so that the next strategy runs.
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            
            if (packageName.contains("craftbukkit")) {
                String version = packageName.substring(packageName.lastIndexOf('.') + 1);
                if (!version.isEmpty() && !version.equals("craftbukkit")) {
                    return version;
                }
            }
            
            String bukkitVersion = Bukkit.getServer().getVersion();
            // Takes the text after "MC: " up to the next space and replaces dots with underscores,
            // so "MC: 1.20.4 " becomes "v1_20_4". This form carries a patch number where the
            // package form carries an R revision; isVersionAtLeast reads only the first two
            // numbers of either.
            if (bukkitVersion.contains("MC: ")) {
                String mcVersion = bukkitVersion.substring(bukkitVersion.indexOf("MC: ") + 4);
                mcVersion = mcVersion.substring(0, mcVersion.indexOf(" "));
                return "v" + mcVersion.replace(".", "_");
            }
            
            String[] versionPatterns = {
                "v1_21_R1", "v1_20_R4", "v1_20_R3", "v1_20_R2", "v1_20_R1",
                "v1_19_R3", "v1_19_R2", "v1_19_R1", "v1_18_R2", "v1_18_R1",
                "v1_17_R1", "v1_16_R3", "v1_16_R2", "v1_16_R1", "v1_15_R1",
                "v1_14_R1", "v1_13_R2", "v1_13_R1", "v1_12_R1", "v1_11_R1",
                "v1_10_R1", "v1_9_R2", "v1_9_R1", "v1_8_R3", "v1_8_R2", "v1_8_R1"
            };
            
            // Probes newest first, so the first package that has a CraftPlayer class wins; a
            // missing class is the expected miss and just moves on.
            for (String pattern : versionPatterns) {
                try {
                    Class.forName("org.bukkit.craftbukkit." + pattern + ".entity.CraftPlayer");
                    return pattern;
                } catch (ClassNotFoundException ignored) {
                    // Continue to next pattern
                }
            }
            
            return "unknown";
            
        } catch (Exception e) {
            // Any unexpected failure maps to "unknown", which initializeWithVersion treats as an
            // immediate false.
            return "unknown";
        }
    }

    /**
     * Initialize with detected version
     */
    private boolean initializeWithVersion(String version) {
        // Builds exact class names from the version string and requires every lookup to succeed.
        // It uses Mojang-mapped names from 1.17 on and versioned NMS package names before that.
        // Handles found before a failing step remain in the fields until another initializer or
        // reinitialize replaces them.
        try {
            if (version.equals("unknown")) {
                return false;
            }
            
            // Get CraftPlayer class
            String craftPlayerClassName = "org.bukkit.craftbukkit." + version + ".entity.CraftPlayer";
            Class<?> craftPlayerClass = Class.forName(craftPlayerClassName);
            // getHandle returns the server-side player object, which the connection field is later
            // read from.
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // Get EntityPlayer class
            String entityPlayerClassName = getEntityPlayerClassName(version);
            Class<?> entityPlayerClass = Class.forName(entityPlayerClassName);
            
            // Get connection field
            connectionField = getConnectionFieldForVersion(entityPlayerClass, version);
            // getConnectionFieldForVersion may return a non-public declared field, which is why
            // setAccessible is called here.
            connectionField.setAccessible(true);
            
            // Get PlayerConnection class
            String playerConnectionClassName = getPlayerConnectionClassName(version);
            Class<?> playerConnectionClass = Class.forName(playerConnectionClassName);
            
            // Get sendPacket method
            sendPacketMethod = getSendPacketMethodForVersion(playerConnectionClass, version);
            
            // Get ServerData packet class
            serverDataPacketClass = findServerDataPacketClassForVersion(version);
            
            return true;
            
        } catch (Exception e) {
            // Checks settings.debug in the config directly, whereas initialize asks the config
            // manager.
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize with version " + version + ": " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Fallback initialization method
     */
    private boolean initializeFallback() {
        // When a player is online, this path learns the entity and connection classes from live
        // objects, so renamed classes work as long as the field and method searches below match.
        // With nobody online it hands over to initializeStatic.
        try {
            // Try to find CraftPlayer class
            Class<?> craftPlayerClass = null;
            // The unsuffixed CraftPlayer name is tried first, then a few versioned packages; the
            // first class that loads is used.
            String[] craftPlayerClasses = {
                "org.bukkit.craftbukkit.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer"
            };
            
            for (String className : craftPlayerClasses) {
                try {
                    craftPlayerClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {
                    // Continue
                }
            }
            
            if (craftPlayerClass == null) {
                return false;
            }
            
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // Get a player instance to inspect runtime classes
            Player samplePlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (samplePlayer == null) {
                // We'll try dynamic detection later, but don't fail here
                return initializeStatic(craftPlayerClass);
            }
            
            // Throws if the sample player is not an instance of the chosen CraftPlayer class; the
            // catch turns that into false.
            Object entityPlayer = getHandleMethod.invoke(samplePlayer);
            // findConnectionField uses getDeclaredField and getDeclaredFields, so it searches only
            // this exact runtime class, not its superclasses.
            Class<?> entityPlayerClass = entityPlayer.getClass();
            
            // Find connection field by inspecting fields
            connectionField = findConnectionField(entityPlayerClass);
            if (connectionField == null) {
                return false;
            }
            
            // Get the actual connection object
            Object connection = connectionField.get(entityPlayer);
            // A null field value throws here and the catch returns false. Otherwise findSendMethod
            // inspects only the methods declared on this concrete class.
            Class<?> connectionClass = connection.getClass();
            
            // Find sendPacket method
            sendPacketMethod = findSendMethod(connectionClass);
            if (sendPacketMethod == null) {
                return false;
            }
            
            // Find ServerData packet class
            serverDataPacketClass = findServerDataPacketClass();
            
            return true;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Fallback initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Static initialization when no player is available
     */
    private boolean initializeStatic(Class<?> craftPlayerClass) {
        // Resolves the classes by name alone, without a live object. The first player class and
        // the first connection class that load are paired, and the field and send method are
        // searched on those classes. getHandleMethod keeps the value initializeFallback set before
        // calling this.
        try {
            // Try common NMS class names for newer versions first
            String[] possibleEntityPlayerNames = {
                "net.minecraft.server.level.ServerPlayer", // 1.17+ Mojang mappings
                "net.minecraft.server.v1_21_R1.EntityPlayer",
                "net.minecraft.server.v1_20_R4.EntityPlayer",
                "net.minecraft.server.v1_20_R3.EntityPlayer",
                "net.minecraft.server.v1_19_R3.EntityPlayer",
                "net.minecraft.server.v1_18_R2.EntityPlayer",
                "net.minecraft.server.v1_17_R1.EntityPlayer",
                "net.minecraft.server.v1_16_R3.EntityPlayer",
                "net.minecraft.server.v1_15_R1.EntityPlayer",
                "net.minecraft.server.v1_14_R1.EntityPlayer",
                "net.minecraft.server.v1_13_R2.EntityPlayer",
                "net.minecraft.server.v1_12_R1.EntityPlayer",
                "net.minecraft.server.v1_11_R1.EntityPlayer",
                "net.minecraft.server.v1_10_R1.EntityPlayer",
                "net.minecraft.server.v1_9_R2.EntityPlayer",
                "net.minecraft.server.v1_8_R3.EntityPlayer",
                "net.minecraft.server.EntityPlayer" // Legacy
            };
            
            Class<?> entityPlayerClass = null;
            // Order matters: the Mojang-mapped name comes first, then versioned packages from
            // newest to oldest, then the unversioned legacy name.
            for (String className : possibleEntityPlayerNames) {
                try {
                    entityPlayerClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {
                    // Continue to next
                }
            }
            
            if (entityPlayerClass == null) {
                return false;
            }
            
            // Find connection field
            connectionField = findConnectionField(entityPlayerClass);
            if (connectionField == null) {
                return false;
            }
            
            // Try common PlayerConnection class names
            String[] possibleConnectionNames = {
                "net.minecraft.server.network.ServerGamePacketListenerImpl", // 1.17+
                "net.minecraft.server.v1_21_R1.PlayerConnection",
                "net.minecraft.server.v1_20_R4.PlayerConnection",
                "net.minecraft.server.v1_20_R3.PlayerConnection",
                "net.minecraft.server.v1_19_R3.PlayerConnection",
                "net.minecraft.server.v1_18_R2.PlayerConnection",
                "net.minecraft.server.v1_17_R1.PlayerConnection",
                "net.minecraft.server.v1_16_R3.PlayerConnection",
                "net.minecraft.server.v1_15_R1.PlayerConnection",
                "net.minecraft.server.v1_14_R1.PlayerConnection",
                "net.minecraft.server.v1_13_R2.PlayerConnection",
                "net.minecraft.server.v1_12_R1.PlayerConnection",
                "net.minecraft.server.v1_11_R1.PlayerConnection",
                "net.minecraft.server.v1_10_R1.PlayerConnection",
                "net.minecraft.server.v1_9_R2.PlayerConnection",
                "net.minecraft.server.v1_8_R3.PlayerConnection",
                "net.minecraft.server.PlayerConnection" // Legacy
            };
            
            Class<?> connectionClass = null;
            for (String className : possibleConnectionNames) {
                try {
                    connectionClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {
                    // Continue to next
                }
            }
            
            if (connectionClass == null) {
                return false;
            }
            
            // Find sendPacket method
            sendPacketMethod = findSendMethod(connectionClass);
            if (sendPacketMethod == null) {
                return false;
            }
            
            // Find ServerData packet class
            serverDataPacketClass = findServerDataPacketClass();
            
            return true;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Static initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Legacy initialization method
     */
    private boolean initializeLegacy() {
        // This last resort works only with a player online. It scans the live handle's declared
        // fields for a name containing "connection" in any case. It scans the connection's
        // declared methods for one named exactly sendPacket or send, taking the first match in
        // reflection order.
        try {
            // Try basic legacy approach
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // Cleared first so that the null checks below reflect this attempt, not handles left
            // by an earlier failed path.
            connectionField = null;
            sendPacketMethod = null;

            // Get any online player for dynamic inspection
            Player anyPlayer = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (anyPlayer == null) {
                return false;
            }
            
            Object entityPlayer = getHandleMethod.invoke(anyPlayer);
            
            // Try to find connection field dynamically
            Field[] fields = entityPlayer.getClass().getDeclaredFields();
            for (Field field : fields) {
                // The second test adds nothing, since any lowercased name containing
                // "playerconnection" also contains "connection".
                if (field.getName().toLowerCase().contains("connection") || 
                    field.getName().toLowerCase().contains("playerconnection")) {
                    field.setAccessible(true);
                    connectionField = field;
                    break;
                }
            }
            
            if (connectionField == null) {
                return false;
            }
            
            // Try to find sendPacket method on connection
            Object connection = connectionField.get(entityPlayer);
            Method[] methods = connection.getClass().getDeclaredMethods();
            
            for (Method method : methods) {
                // Matches by name only, whatever the parameters. getDeclaredMethods has no defined
                // order, so with overloads the chosen method is not fixed.
                if (method.getName().equals("sendPacket") || method.getName().equals("send")) {
                    method.setAccessible(true);
                    sendPacketMethod = method;
                    break;
                }
            }
            
            serverDataPacketClass = findServerDataPacketClass();
            // Success depends only on the send method; the packet class may still be null here.
            return sendPacketMethod != null;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Legacy initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Find connection field by inspecting EntityPlayer class
     */
    private Field findConnectionField(Class<?> entityPlayerClass) {
        // Try common field names
        String[] possibleFieldNames = {"connection", "playerConnection", "b", "c"};
        
        // Looks up by name first, in the listed order, then scans field types; the first hit is
        // made accessible and returned, and null means neither search matched.
        for (String fieldName : possibleFieldNames) {
            try {
                Field field = entityPlayerClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Continue to next field name
            }
        }
        
        // Try to find by type
        Field[] fields = entityPlayerClass.getDeclaredFields();
        // getDeclaredFields has no defined order, so if several fields have a matching type, the
        // one returned is not fixed.
        for (Field field : fields) {
            if (field.getType().getName().contains("PlayerConnection") || 
                field.getType().getName().contains("ServerGamePacketListenerImpl")) {
                field.setAccessible(true);
                return field;
            }
        }
        
        return null;
    }

    /**
     * Find sendPacket method by inspecting connection class
     */
    private Method findSendMethod(Class<?> connectionClass) {
        // Try common method names
        String[] possibleMethodNames = {"sendPacket", "send", "a", "b"};
        
        // getDeclaredMethod with Object.class matches only a method whose single declared
        // parameter type is exactly Object. A send method typed to a packet class is therefore not
        // found here and falls through to the scan below.
        for (String methodName : possibleMethodNames) {
            try {
                Method method = connectionClass.getDeclaredMethod(methodName, Object.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Continue to next method name
            }
        }
        
        // Try to find by signature (one parameter, name mentioning send or packet)
        Method[] methods = connectionClass.getDeclaredMethods();
        for (Method method : methods) {
            // The name test is case-sensitive: "sendPacket" matches through "send", but a name
            // such as handlePacket does not. The first one-parameter match wins.
            if (method.getParameterCount() == 1 && 
                (method.getName().contains("send") || method.getName().contains("packet"))) {
                method.setAccessible(true);
                return method;
            }
        }
        
        return null;
    }

    /**
     * Find ServerData packet class
     */
    private Class<?> findServerDataPacketClass() {
        // Tries the Mojang-mapped name first, then Spigot-style names from newest to oldest. It
        // returns null when none loads, and the fallback, static and legacy paths accept that.
        String[] possibleClassNames = {
            "net.minecraft.network.protocol.game.ClientboundServerDataPacket",
            "net.minecraft.network.protocol.game.PacketPlayOutServerData",
            "net.minecraft.server.v1_21_R1.PacketPlayOutServerData",
            "net.minecraft.server.v1_20_R4.PacketPlayOutServerData",
            "net.minecraft.server.v1_20_R3.PacketPlayOutServerData",
            "net.minecraft.server.v1_19_R3.PacketPlayOutServerData",
            "net.minecraft.server.v1_18_R2.PacketPlayOutServerData"
        };
        
        for (String className : possibleClassNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
                // Continue
            }
        }
        
        return null;
    }

    // Version-specific helper methods
    
    private String getEntityPlayerClassName(String version) {
        // For example, "v1_16_R3" gives net.minecraft.server.v1_16_R3.EntityPlayer, while
        // "v1_20_R3" gives the Mojang-mapped ServerPlayer.
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.level.ServerPlayer";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".EntityPlayer";
        } else {
            return "net.minecraft.server.EntityPlayer";
        }
    }
    
    private Field getConnectionFieldForVersion(Class<?> entityPlayerClass, String version) throws NoSuchFieldException {
        // getField finds only public fields, including inherited ones. getDeclaredField finds any
        // access level but only on this class. The caller makes the field accessible.
        if (isVersionAtLeast(version, 1, 17)) {
            try {
                return entityPlayerClass.getField("connection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("connection");
            }
        } else {
            try {
                return entityPlayerClass.getField("playerConnection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("playerConnection");
            }
        }
    }
    
    private String getPlayerConnectionClassName(String version) {
        // Uses the same three-way split as getEntityPlayerClassName, naming the connection class
        // instead.
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.network.ServerGamePacketListenerImpl";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".PlayerConnection";
        } else {
            return "net.minecraft.server.PlayerConnection";
        }
    }
    
    private Method getSendPacketMethodForVersion(Class<?> playerConnectionClass, String version) throws NoSuchMethodException, ClassNotFoundException {
        // The packet type is resolved first because getMethod needs the exact parameter type.
        Class<?> packetClass = getPacketClassForVersion(version);
        
        // The method name switches at 1.18 while the packet class switches at 1.17, so a 1.17
        // version looks up sendPacket taking net.minecraft.network.protocol.Packet.
        if (isVersionAtLeast(version, 1, 18)) {
            return playerConnectionClass.getMethod("send", packetClass);
        } else {
            return playerConnectionClass.getMethod("sendPacket", packetClass);
        }
    }
    
    private Class<?> getPacketClassForVersion(String version) throws ClassNotFoundException {
        if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.Packet");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".Packet");
        } else {
            return Class.forName("net.minecraft.server.Packet");
        }
    }
    
    private Class<?> findServerDataPacketClassForVersion(String version) throws ClassNotFoundException {
        // There are three cut points: 1.19 and later, 1.17 to 1.18, and older versioned or
        // unversioned packages. For example, "v1_18_R2" loads PacketPlayOutServerData under
        // net.minecraft.network.protocol.game.
        if (isVersionAtLeast(version, 1, 19)) {
            return Class.forName("net.minecraft.network.protocol.game.ClientboundServerDataPacket");
        } else if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutServerData");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".PacketPlayOutServerData");
        } else {
            return Class.forName("net.minecraft.server.PacketPlayOutServerData");
        }
    }
    
    /**
     * Check if version is at least the specified version
     */
    private boolean isVersionAtLeast(String version, int majorVersion, int minorVersion) {
        // Compares only the first two numbers. For "v1_20_R4" against (1, 17), the split gives
        // "v1", "20" and "R4", so major is 1 and minor is 20; since 20 >= 17, it returns true.
        // "v1_16_R3" gives 16 and returns false.
        try {
            // Handle different version formats
            if (version.startsWith("v") && version.contains("_")) {
                // Format: v1_8_R1, v1_20_R4, etc.
                String[] parts = version.split("_");
                if (parts.length >= 2) {
                    // A non-numeric part, as in "v1_x", throws NumberFormatException and lands in
                    // the catch at the end.
                    int major = Integer.parseInt(parts[0].replace("v", ""));
                    int minor = Integer.parseInt(parts[1]);
                    return (major > majorVersion) || (major == majorVersion && minor >= minorVersion);
                }
            }
            // Dotted strings such as "1.20.4" are compared the same way; a string in neither form
            // reaches the pattern scan below.
            if (version.contains(".")) {
                // Format: 1.8, 1.20, etc.
                String[] parts = version.split("\\.");
                if (parts.length >= 2) {
                    int major = Integer.parseInt(parts[0]);
                    int minor = Integer.parseInt(parts[1]);
                    return (major > majorVersion) || (major == majorVersion && minor >= minorVersion);
                }
            }
            
            // Fallback: try to extract version numbers
            String target = majorVersion + "." + minorVersion;
            // Here the string has no parsable leading pair, so it counts as new enough only if it
            // contains the target or a later listed release. For "unknown" with target 1.17, none
            // of "1.17" to "1.21" occur, so the result is false.
            String[] versionPatterns = {
                "1.8", "1.9", "1.10", "1.11", "1.12", "1.13", "1.14", "1.15", 
                "1.16", "1.17", "1.18", "1.19", "1.20", "1.21"
            };
            
            int targetIndex = -1;
            for (int i = 0; i < versionPatterns.length; i++) {
                if (versionPatterns[i].equals(target)) {
                    targetIndex = i;
                    break;
                }
            }
            
            if (targetIndex >= 0) {
                // Check if current version is newer than or equal to target
                for (int i = targetIndex; i < versionPatterns.length; i++) {
                    if (version.contains(versionPatterns[i])) {
                        return true;
                    }
                }
            }
            
            return false; // Default to false for unknown versions
            
        } catch (Exception e) {
            // If parsing fails, look for the target or one of the next few minor versions
            return version.contains("1." + minorVersion) || 
                   version.contains("1." + (minorVersion + 1)) || 
                   version.contains("1." + (minorVersion + 2)) || 
                   version.contains("1." + (minorVersion + 3));
        }
    }

    /**
     * Runs at HIGHEST priority, after lower-priority join handlers. While reflection is
     * unresolved, each join retries it, because a connected player lets the fallback and legacy
     * paths inspect live objects. The attempt is logged at info level on every such join.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        
        // Try to initialize with connected player if not already done
        if (!compatible) {
            try {
                plugin.getLogger().info("Attempting to reinitialize AntiPopup with connected player...");
                if (reinitialize()) {
                    plugin.getLogger().info("AntiPopup reinitialized successfully!");
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to reinitialize AntiPopup: " + e.getMessage());
                return;
            }
        }
        
        // Checked again because the retry above may have failed without throwing.
        if (!compatible) return;
        
        Player player = event.getPlayer();
        String playerName = player.getName();
        
        // Check if already processed
        if (processedPlayers.contains(playerName)) {
            return;
        }
        
        // Apply anti-popup after a delay to ensure player is fully loaded
        long delay = plugin.getConfig().getLong("anti-popup.advanced.process-delay", 20);
        
        // The Player object is captured rather than looked up again, which is why applyAntiPopup
        // checks isOnline: the player may leave during the delay.
        FoliaUtils.runTaskLater(plugin, () -> {
            try {
                applyAntiPopup(player);
                // Reached only if applyAntiPopup returns without throwing. A player who was
                // already offline returns early there and is still recorded here.
                processedPlayers.add(playerName);
                
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    plugin.getLogger().info("AntiPopup applied to player: " + playerName + " (delay: " + delay + " ticks)");
                }
            } catch (Exception e) {
                // Logged as a warning whatever the debug setting. The name is not recorded, so the
                // next join under that name tries again.
                plugin.getLogger().log(Level.WARNING, "Failed to apply AntiPopup to player " + playerName + ": " + e.getMessage());
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }
    
    /**
     * Reinitialize with a connected player for dynamic detection
     */
    private boolean reinitialize() {
        // Clears all four handles so that nothing from a failed startup mixes with this attempt.
        // It then skips the version-named path and uses only the two paths that can inspect a live
        // player. It only ever sets compatible to true; on failure the flag stays false and the
        // next join retries.
        try {
            // Clear previous attempts
            getHandleMethod = null;
            connectionField = null;
            sendPacketMethod = null;
            serverDataPacketClass = null;
            
            // Try fallback method with connected player
            boolean success = initializeFallback();
            if (!success) {
                // Try legacy method as backup
                success = initializeLegacy();
            }
            
            if (success) {
                compatible = true;
                return true;
            }
            
            return false;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Reinitialization failed: " + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Apply anti-popup packet spoofing to player
     */
    private void applyAntiPopup(Player player) throws Exception {
        if (!player.isOnline()) return;
        
        // Walks the chain the initializers resolved: from the Bukkit player to the server player
        // through getHandle, then to its connection object through the cached field.
        Object entityPlayer = getHandleMethod.invoke(player);
        Object playerConnection = connectionField.get(entityPlayer);
        
        // Send spoofed packets to disable chat reporting popups
        applyToConnection(playerConnection, player);
    }

    /**
     * Apply anti-popup to player connection
     */
    private void applyToConnection(Object playerConnection, Player player) throws Exception {
        // Send ServerData packet with disabled features
        sendServerDataPacket(playerConnection, player);
        
        // Send chat configuration packet
        sendChatConfigPacket(playerConnection, player);
    }

    /**
     * Send spoofed ServerData packet
     */
    private void sendServerDataPacket(Object playerConnection, Player player) throws Exception {
        // Every failure inside ends quietly, including a null constructor or packet.
        // applyAntiPopup therefore never sees a send error from this step, and the player is
        // recorded as processed.
        try {
            // Create ServerData packet with disabled features
            Constructor<?> constructor = findServerDataConstructor();
            if (constructor != null) {
                Object serverData = createPacketInstance(constructor);
                if (serverData != null) {
                    // The cached send method takes the connection as receiver and the packet as
                    // its single argument.
                    sendPacketMethod.invoke(playerConnection, serverData);
                }
            }
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to send ServerData packet: " + e.getMessage());
            }
        }
    }

    /**
     * Find ServerData packet constructor
     */
    private Constructor<?> findServerDataConstructor() {
        try {
            // getConstructors lists only the public constructors declared on this class.
            Constructor<?>[] constructors = serverDataPacketClass.getConstructors();
            for (Constructor<?> constructor : constructors) {
                // The first public constructor with at least two parameters wins; the one-parameter
                // constructor decodes from a network buffer. getConstructors returns them in no
                // particular order, so with several candidates the choice is not fixed.
                if (constructor.getParameterTypes().length >= 2) {
                    return constructor;
                }
            }
        } catch (Exception ignored) {
            // Fallback - no logging needed
        }
        return null;
    }
    
    /**
     * Create packet instance with proper parameters
     */
    private Object createPacketInstance(Constructor<?> constructor) {
        // Example: a constructor taking (String, int, boolean) gets ("", 0, true), and any other
        // parameter type gets what defaultValue returns for it.
        try {
            Class<?>[] paramTypes = constructor.getParameterTypes();
            Object[] args = new Object[paramTypes.length];
            
            // Fill parameters based on types
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> paramType = paramTypes[i];
                // Booleans get true and strings get "". Every other type goes through
                // defaultValue, and object types get their static empty() value, or null. If the
                // constructor rejects a null, the catch below returns null and no packet is sent.
                if (paramType == boolean.class || paramType == Boolean.class) {
                    // Claim secure chat is enforced, so the client shows no chat reporting warning
                    args[i] = true;
                } else if (paramType == String.class) {
                    // Empty string for disabled features
                    args[i] = "";
                } else {
                    // Default value for the type, null for complex types
                    args[i] = defaultValue(paramType);
                }
            }
            
            // Primitives other than boolean, int, long, float and double, such as byte, get null
            // from defaultValue. newInstance rejects that null, so such a constructor yields null
            // here.
            return constructor.newInstance(args);
        } catch (Exception ignored) {
            // Instance could not be created
            return null;
        }
    }

    /**
     * Send chat configuration packet
     */
    private void sendChatConfigPacket(Object playerConnection, Player player) throws Exception {
        // Follows the same pattern as the server-data step: errors are logged only in debug mode
        // and never reach applyAntiPopup.
        try {
            sendChatConfig(playerConnection);
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to send chat config packet: " + e.getMessage());
            }
        }
    }

    /**
     * Chat configuration step; currently sends nothing
     */
    private void sendChatConfig(Object playerConnection) throws Exception {
    }

    /**
     * Get default value for a class
     */
    private Object defaultValue(Class<?> clazz) {
        // Primitive and wrapper types map to their zero value, which newInstance unboxes for a
        // primitive parameter.
        if (clazz == boolean.class || clazz == Boolean.class) return false;
        if (clazz == int.class || clazz == Integer.class) return 0;
        if (clazz == long.class || clazz == Long.class) return 0L;
        if (clazz == float.class || clazz == Float.class) return 0.0f;
        if (clazz == double.class || clazz == Double.class) return 0.0;
        if (clazz == String.class) return "";
        // An empty motd Component or Optional icon, which the packet can encode where null fails.
        try {
            // getMethod finds only a public, no-argument method named empty, possibly inherited.
            // Invoking it with a null receiver works only for a static method; a non-static one
            // throws NullPointerException, which is caught and gives null.
            return clazz.getMethod("empty").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Remove player from processed list
     */
    public void removePlayer(String playerName) {
        // Lets the next join under this name send the packet again.
        processedPlayers.remove(playerName);
    }

    /**
     * Reload AntiPopup configuration
     */
    public void reload() {
        // Acts only when the switch changes. Enabling resolves reflection if needed and registers
        // the listener; disabling unregisters it from join events and forgets processed names.
        boolean wasEnabled = enabled;
        boolean shouldEnable = plugin.getConfig().getBoolean("anti-popup.enabled", true);
        
        if (shouldEnable && !wasEnabled) {
            // Enable system; without reflection yet, the join handler retries it
            if (!compatible) {
                initialize();
            }
            // This registration pairs with the unregister below; if the constructor started
            // disabled, this is the listener's first registration.
            Bukkit.getPluginManager().registerEvents(this, plugin);
            enabled = true;
            plugin.getLogger().info("AntiPopup system enabled!");
        } else if (!shouldEnable && wasEnabled) {
            // Disable system
            PlayerJoinEvent.getHandlerList().unregister(this);
            // After re-enabling, every player is sent the packet again on their next join.
            processedPlayers.clear();
            enabled = false;
            plugin.getLogger().info("AntiPopup system disabled!");
        }
        
        // enabled always ends equal to the config value, even when neither branch above ran. The
        // listener is registered only when the system was previously disabled.
        this.enabled = shouldEnable;
    }

    /**
     * Check if AntiPopup is active
     */
    public boolean isEnabled() {
        // Both must hold: a disabled system reports false even with resolved reflection, and an
        // enabled one reports false until some resolution succeeds.
        return enabled && compatible;
    }

    /**
     * Check if reflection is compatible
     */
    public boolean isCompatibleVersion() {
        return compatible;
    }
    
    /**
     * Get detailed system information
     */
    public String getSystemInfo() {
        // serverVersion prints as null when the system was disabled from construction and never
        // enabled through reload, because detection never ran.
        return String.format(
            "Enabled: %s | Compatible: %s | Version: %s | Players Processed: %d",
            enabled, compatible, serverVersion, processedPlayers.size()
        );
    }
    
    /**
     * Clear all processed players cache
     */
    public void clearCache() {
        // Leaves enabled and compatible untouched; afterwards every player is sent the packet
        // again on their next join.
        processedPlayers.clear();
        plugin.getLogger().info("AntiPopup player cache cleared!");
    }
}
