/*
 * Bootstraps a chat plugin for Bukkit-family servers. onEnable reads the config, requires
 * LuckPerms, builds the managers, picks a storage backend and registers listeners, commands and
 * optional integrations. It finishes by printing a console summary. Every manager gets the plugin
 * itself and reaches its siblings through the getters at the end of the class, so the getters
 * return null until onEnable has assigned the matching field. reload() refreshes the config first
 * and then each manager. onDisable saves state and shuts down background services, and it checks
 * every field for null because enable can stop part way.
 */
package net.ixlanor.quickchat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.listeners.ColorMenuListener;
import net.ixlanor.quickchat.listeners.ChatSettingsMenuListener;
import net.ixlanor.quickchat.listeners.PaperChatListener;
import net.ixlanor.quickchat.listeners.PlayerConnectionListener;
import net.ixlanor.quickchat.listeners.PrivateMessageListener;
import net.ixlanor.quickchat.listeners.SpigotChatListener;
import net.ixlanor.quickchat.listeners.MuteMenuListener;
import net.ixlanor.quickchat.placeholders.QuickchatExpansion;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.storage.MysqlStorage;
import net.ixlanor.quickchat.storage.SqliteStorage;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.storage.FileStorage;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.ixlanor.quickchat.utils.ServerPropertiesUtils;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.AntiPopup;
import unnamed.BroadcastCommand;
import unnamed.ChatConfig;
import unnamed.ChatMuteManager;
import unnamed.ChatSettingsCommand;
import unnamed.ChatSettingsManager;
import unnamed.ColorMenuManager;
import unnamed.DiscordSrvHook;
import unnamed.FormatManager;
import unnamed.IgnoreCommand;
import unnamed.IgnoreManager;
import unnamed.ItemChatFormatter;
import unnamed.MenuColorsCommand;
import unnamed.MentionsManager;
import unnamed.MuteChatCommand;
import unnamed.MuteManager;
import unnamed.PrivateMessageCommand;
import unnamed.PrivateMessageManager;
import unnamed.QuickchatCommand;
import unnamed.SpyCommand;
import unnamed.StaffChatCommand;
import unnamed.StaffChatManager;
import unnamed.WorldIsolationManager;
import unnamed.BossBarManager;

public final class Quickchat extends JavaPlugin {
    /**
     * Static handle to the running plugin, assigned as the first step of onEnable so that code
     * calling getInstance during manager construction already sees it.
     */
    private static Quickchat instance;
    private ChatConfig configManager;
    private FormatManager formatManager;
    private PrivateMessageManager privateMessageManager;
    private IgnoreManager ignoreManager;
    private ChatMuteManager chatManager;
    private AntiPopup antiPopupManager;
    private ColorMenuManager chatColorsManager;
    private LuckPerms luckPerms;
    /**
     * Set once in onEnable from whether the PlaceholderAPI plugin is loaded. It gates registration
     * of the placeholder expansion and is shown in the startup banner.
     */
    private boolean placeholderApiEnabled;
    /**
     * Derived from the server version string by isHexSupported, not from config. It falls back to
     * false if reading the version throws.
     */
    private boolean hexSupported;
    private DiscordSrvHook discordSrvHook;
    private ChatSettingsManager chatSettingsManager;
    private StaffChatManager staffChatManager;
    private ItemChatFormatter itemChatFormatter;
    private StorageProvider storageProvider;
    private BossBarManager bossBarManager;
    private MuteManager muteManager;
    private WorldIsolationManager worldIsolationManager;
    private RedisManager redisManager;

    // Chat listeners
    private SpigotChatListener spigotChatListener;
    /**
     * Kept so registerChatListener can unregister the old instance before a new one is registered
     * on reload. It stays null unless the Paper event path was taken at some point.
     */
    private PaperChatListener paperChatListener;
    /**
     * True only when the Paper AsyncChatEvent class can be loaded. registerPaperChatListener
     * resets it to false if registering against that class fails, which also switches the banner
     * to report the Spigot event.
     */
    private boolean paperEventEnabled;

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so constructors that call getInstance get this
        // plugin rather than null.
        instance = this;
        
        // Save default config if it doesn't exist
        saveDefaultConfig();
        // Re-reads the config file from disk so the ChatConfig built next sees the file just
        // written by saveDefaultConfig, or the user's edited file.
        reloadConfig();

        // Initialize configuration
        this.configManager = new ChatConfig(this);

        // Initialize world isolation early
        this.worldIsolationManager = new WorldIsolationManager(this);

        // Check for PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderApiEnabled = true;
        } else {
            placeholderApiEnabled = false;
        }

        // Check for DiscordSRV
        if (Bukkit.getPluginManager().getPlugin("DiscordSRV") != null) {
            // A failure here is only logged. discordSrvHook stays null and the rest of enable
            // continues, unlike the LuckPerms block below.
            try {
                discordSrvHook = new DiscordSrvHook();
            } catch (Exception e) {
                getLogger().severe("Failed to hook into DiscordSRV!");
                e.printStackTrace();
            }
        }

        // Hook into LuckPerms
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                // Takes LuckPerms from the Bukkit services manager. If the plugin is present but
                // registered no provider, luckPerms stays null and enable still goes on.
                RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
                if (provider != null) {
                    luckPerms = provider.getProvider();
                }
            } catch (Exception e) {
                getLogger().severe("Failed to hook into LuckPerms!");
                e.printStackTrace();
                // disablePlugin runs onDisable, where the null checks skip every manager not yet
                // built. The return then stops the rest of enable, so no commands or listeners are
                // registered.
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }
        } else {
            // LuckPerms is a hard requirement: without the plugin, enable stops here, before any
            // manager, storage or listener exists.
            getLogger().severe("LuckPerms not found! This plugin requires LuckPerms to function.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize managers
        this.itemChatFormatter = new ItemChatFormatter(this);
        // These managers are built before storage and listeners, so listeners registered later can
        // fetch them through the getters from the start.
        this.formatManager = new FormatManager(this);
        this.ignoreManager = new IgnoreManager(this);
        this.privateMessageManager = new PrivateMessageManager(this);
        this.chatManager = new ChatMuteManager(this);
        this.antiPopupManager = new AntiPopup(this);
        this.staffChatManager = new StaffChatManager(this);
        this.mentionsManager = new MentionsManager(this);
        this.bossBarManager = new BossBarManager(this);
        this.muteManager = new MuteManager(this);

        // Initialize storage provider
        String storageType = configManager.getString("storage.type", "YAML").toUpperCase();
        // storage.type is upper-cased first, so "sqlite" or "MySql" also match. Any other value,
        // including the default "YAML" or a misspelling, falls through to FileStorage.
        if (storageType.equals("SQLITE")) {
            this.storageProvider = new SqliteStorage(this);
        } else if (storageType.equals("MYSQL")) {
            this.storageProvider = new MysqlStorage(this);
        } else {
            // Default to file storage
            this.storageProvider = new FileStorage(this);
        }
        // Storage is initialized before any listener or command is registered, so player events
        // never reach an uninitialized provider.
        storageProvider.init();

        // Detect Paper AsyncChatEvent support (compatible with all Bukkit servers)
        try {
            // Probing by class name only tests for presence. The class is loaded here without any
            // hard link in this method, so the probe itself works on servers that lack Paper.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            this.paperEventEnabled = true;
        } catch (ClassNotFoundException e) {
            this.paperEventEnabled = false;
        }

        // Runs after paperEventEnabled is known, because registerChatListener reads it to choose
        // between the Paper and Spigot chat events.
        registerChatListener();

        // Register private message listener with configured priority
        registerPrivateMessageListener(new PrivateMessageListener(this), PrivateMessageEvent.class);

        // Register player connection listener
        PlayerConnectionListener playerConnectionListener = new PlayerConnectionListener(this);
        // Bukkit scans this listener's annotated handlers at their declared priorities. The chat
        // and private-message listeners are instead registered with config-driven priorities.
        Bukkit.getPluginManager().registerEvents(playerConnectionListener, this);

        // Register commands
        getCommand("quickchat").setExecutor(new QuickchatCommand(this));
        
        // One instance handles both /msg and /r, so any reply state kept on the command object is
        // shared between the two.
        PrivateMessageCommand privateMessageCommand = new PrivateMessageCommand(this);
        getCommand("msg").setExecutor(privateMessageCommand);
        getCommand("msg").setTabCompleter(privateMessageCommand);
        getCommand("r").setExecutor(privateMessageCommand);
        getCommand("r").setTabCompleter(privateMessageCommand);
        
        getCommand("staffchat").setExecutor(new StaffChatCommand(this));
        
        // Register chat settings command
        ChatSettingsCommand chatSettingsCommand = new ChatSettingsCommand(this);
        getCommand("chatsettings").setExecutor(chatSettingsCommand);
        // The settings menu listener is registered here, but chatSettingsManager is only created
        // further down. A menu handler that calls getChatSettingsManager before that point would
        // receive null.
        Bukkit.getPluginManager().registerEvents(new ChatSettingsMenuListener(this), this);
        
        // Register mute chat command
        getCommand("mutechat").setExecutor(new MuteChatCommand(this));

        // Register spy command
        SpyCommand spyCommand = new SpyCommand(this);
        getCommand("spy").setExecutor(spyCommand);
        getCommand("spy").setTabCompleter(spyCommand);

        // Register ignore commands
        IgnoreCommand ignoreCommand = new IgnoreCommand(this);
        // The ignore and un-ignore commands share one IgnoreCommand, which tells them apart by the
        // command it receives.
        getCommand("ignorar").setExecutor(ignoreCommand);
        getCommand("ignorar").setTabCompleter(ignoreCommand);
        getCommand("designorar").setExecutor(ignoreCommand);
        getCommand("designorar").setTabCompleter(ignoreCommand);
        
        // Register chat colors command
        this.chatColorsManager = new ColorMenuManager(this);
        getCommand("chatcolors").setExecutor(new MenuColorsCommand(this));
        getServer().getPluginManager().registerEvents(new ColorMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new MuteMenuListener(this), this);

        // From here on getChatSettingsManager is non-null. reload() null-checks it because enable
        // can stop before this line.
        this.chatSettingsManager = new ChatSettingsManager(this);
        
        // Register broadcast command
        BroadcastCommand broadcastCommand = new BroadcastCommand(this);
        getCommand("say").setExecutor(broadcastCommand);
        // The /say tab completer is the private-message command object, not broadcastCommand, so
        // /say gets the same argument suggestions as /msg.
        getCommand("say").setTabCompleter(privateMessageCommand);

        // Check for hex color support
        try {
            // The check runs after all listeners and commands are registered, so isHexEnabled
            // returns false until this assignment completes.
            String version = Bukkit.getServer().getVersion();
            this.hexSupported = isHexSupported(version);
        } catch (Exception e) {
            this.hexSupported = false;
        }

        // Auto-fix server.properties for anti-popup (disable secure chat)
        if (getConfig().getBoolean("anti-popup.enabled", true)) {
            // Runs only when anti-popup.enabled is true, which is the default when the key is
            // missing.
            ServerPropertiesUtils.ensureSecureProfileDisabled(this);
        }

        // Initialize Redis synchronization
        this.redisManager = new RedisManager(this);
        // Redis is started after all local managers, so RedisManager can look them up through the
        // getters during init.
        this.redisManager.init();

        // Register PlaceholderAPI expansion if available
        if (placeholderApiEnabled) {
            // The expansion is only constructed when PlaceholderAPI is present. Otherwise its
            // classes would not be available to load.
            new QuickchatExpansion(this).register();
        }

        // Initialize Metrics (bStats)
        new Metrics(this, 28831);

        // Print startup banner after all modules are initialized
        printStartupBanner();
    }

    /**
     * Builds a colour-coded console summary using § formatting codes. It reads fields set during
     * onEnable, so it must run last, and it only reads them without changing any state.
     */
    private void printStartupBanner() {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String version = getDescription().getVersion();
        String prefix = "§8[§bQuickchat§8] §f";

        console.sendMessage("§7 ");
        console.sendMessage(prefix + "Starting v" + version + " §7(Author: §bSam_Rivers§7)");

        // Server environment
        String bukkitVersion = Bukkit.getBukkitVersion().split("-")[0];
        // Paper is tested before Folia. The Folia label therefore appears only when the Paper chat
        // event class could not be loaded or failed to register.
        String env;
        if (paperEventEnabled) {
            env = "§aPaper";
        } else if (FoliaUtils.isFolia()) {
            env = "§aFolia";
        } else {
            env = "§eSpigot";
        }
        String storageType = "§a" + configManager.getString("storage.type", "YAML").toUpperCase();
        String hex = hexSupported ? "§aYES" : "§cNO";

        // Determine which chat event is in use
        boolean usePaperEvent = paperEventEnabled && configManager.getBoolean("event-priority.use-paper-event", false);
        // This repeats the condition from registerChatListener, so the banner reports the event
        // that was actually registered. A failed Paper registration sets paperEventEnabled to
        // false beforehand.
        String chatEvent;
        if (usePaperEvent) {
            chatEvent = "§aAsyncChatEvent §7(Paper)";
        } else {
            chatEvent = "§eAsyncPlayerChatEvent §7(Spigot)";
        }

        // Bukkit's version is cut at the first hyphen, so a string like "1.20.4-R0.1-SNAPSHOT" is
        // shown as "1.20.4".
        console.sendMessage(prefix + "§7Env: " + env + " " + bukkitVersion + " §8| §7Event: " + chatEvent + " §8| §7Hex: " + hex + " §8| §7Storage: " + storageType);

        // Integrations
        StringBuilder integrations = new StringBuilder();
        // Each integration is printed green when detected and red when absent. LuckPerms shows red
        // if its provider was not found.
        integrations.append(placeholderApiEnabled ? "§aPlaceholderAPI" : "§cPlaceholderAPI");
        integrations.append("§8, ").append(luckPerms != null ? "§aLuckPerms" : "§cLuckPerms");
        integrations.append("§8, ").append(discordSrvHook != null ? "§aDiscordSRV" : "§cDiscordSRV");
        console.sendMessage(prefix + "§7Integrations: " + integrations.toString());

        // Modules
        List<String> modules = new ArrayList<>();
        // The defaults here must match the ones the modules use, or the banner will disagree with
        // actual behaviour. Mentions, staff chat, anti-popup and private messages default to on,
        // and the boss bar defaults to off.
        if (configManager.getBoolean("mentions.enabled", true)) modules.add("Mentions");
        if (chatColorsManager != null) modules.add("ChatColors");
        if (configManager.getBoolean("bossbar.enabled", false)) modules.add("BossBar");
        if (configManager.getBoolean("staff-chat.enabled", true)) modules.add("StaffChat");
        if (configManager.getBoolean("anti-popup.enabled", true)) modules.add("AntiPopup");
        if (configManager.getBoolean("private-messages.enabled", true)) modules.add("PrivateMessages");
        // World isolation and Redis also report their mode and server id in brackets, but only
        // when their own isEnabled returns true.
        if (worldIsolationManager != null && worldIsolationManager.isEnabled()) modules.add("WorldIsolation(" + worldIsolationManager.getMode() + ")");
        if (redisManager != null && redisManager.isEnabled()) modules.add("Redis(" + redisManager.getServerId() + ")");

        // The Modules line is skipped entirely when nothing is enabled, rather than printing an
        // empty list.
        if (!modules.isEmpty()) {
            console.sendMessage(prefix + "§7Modules: §a" + String.join("§8, §a", modules));
        }

        console.sendMessage(prefix + "§aPlugin enabled successfully! 🚀");
        console.sendMessage("§7 ");
    }

    /**
     * Also runs when enable aborted early through disablePlugin, so each step is guarded against a
     * manager that was never created.
     */
    @Override
    public void onDisable() {
        // Ignore lists are saved before the storage provider is closed, in case IgnoreManager
        // writes through it.
        if (ignoreManager != null) {
            ignoreManager.saveIgnoredPlayers();
        }
        
        // Storage is closed before chatManager.saveChatSettings runs, so that save must not depend
        // on an open storage provider.
        if (storageProvider != null) {
            storageProvider.close();
        }
        
        if (chatManager != null) {
            chatManager.saveChatSettings();
        }
        
        if (bossBarManager != null) {
            bossBarManager.shutdown();
        }

        if (redisManager != null) {
            redisManager.shutdown();
        }

        getLogger().info("Quickchat has been disabled!");
    }
    
    /**
     * Public so it can be called again at runtime. reload() uses it to apply a changed priority or
     * event choice without restarting the server.
     */
    public void registerChatListener() {
        // Unregister existing listeners before registering new ones
        if (spigotChatListener != null) {
            // Both old listeners are unregistered whichever one was active. Skipping this would
            // leave the previous registration in place, and each message would then be handled
            // twice after a reload.
            HandlerList.unregisterAll(spigotChatListener);
        }
        if (paperChatListener != null) {
            HandlerList.unregisterAll(paperChatListener);
        }

        // Priority comes from the chat entry of the event-priority settings in ChatConfig. Bukkit
        // fixes it at registration, so changing it needs a fresh registration.
        EventPriority priority = configManager.getEventPriority("chat");
        // The Paper event is used only if the server has it and use-paper-event is true, which
        // defaults to false. Every other case uses the Spigot event.
        boolean usePaperEvent = paperEventEnabled && configManager.getBoolean("event-priority.use-paper-event", false);

        // Only one of the two chat listeners is ever registered, so a chat message is handled by
        // exactly one of them.
        if (usePaperEvent) {
            registerPaperChatListener(priority);
        } else {
            registerSpigotChatListener(priority);
        }
    }

    /**
     * Uses registerEvent with an explicit executor instead of annotations, because the priority is
     * only known at runtime.
     */
    private void registerSpigotChatListener(EventPriority priority) {
        spigotChatListener = new SpigotChatListener(this);

        // Register for AsyncPlayerChatEvent with configured priority
        Bukkit.getPluginManager().registerEvent(
                AsyncPlayerChatEvent.class,
                spigotChatListener,
                priority,
                (listener, event) -> {
                    // The instanceof check keeps the cast safe if the executor is handed an event
                    // object of another type.
                    if (event instanceof AsyncPlayerChatEvent) {
                        ((SpigotChatListener) listener).onPlayerChat((AsyncPlayerChatEvent) event);
                    }
                },
                this
        );
    }

    /**
     * The Paper event class is looked up by name, so this class does not need it in a static
     * registration call.
     */
    private void registerPaperChatListener(EventPriority priority) {
        try {
            // Use reflection to avoid hard dependency on Paper classes
            paperChatListener = new PaperChatListener(this);
            
            // asSubclass below throws if the loaded class is not a Bukkit Event. That exception
            // and a missing class both land in the catch block.
            Class<?> asyncChatEventClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            
            Bukkit.getPluginManager().registerEvent(
                    asyncChatEventClass.asSubclass(Event.class),
                    paperChatListener,
                    priority,
                    (listener, event) -> {
                        // isInstance guards the cast to AsyncChatEvent against events of any other
                        // type.
                        if (asyncChatEventClass.isInstance(event)) {
                            ((PaperChatListener) listener).onChat((AsyncChatEvent) event);
                        }
                    },
                    this
            );
        } catch (Exception e) {
            // On any failure, Paper support is switched off for the rest of the run and the Spigot
            // listener is registered at the same priority, so chat is still handled.
            getLogger().warning("Failed to register Paper chat listener, falling back to Spigot: " + e.getMessage());
            // Fallback to Spigot if Paper registration fails
            paperEventEnabled = false;
            registerSpigotChatListener(priority);
        }
    }
    
    /**
     * Registers any listener for a given event class at the configured private-message priority.
     * The listener must declare a method named onEvent whose parameter type is exactly eventClass.
     */
    public <T extends Event> void registerPrivateMessageListener(Listener listener, Class<T> eventClass) {
        // The priority is read once, at registration. reload() does not call this method, so a
        // changed private-message priority has no effect until the plugin is enabled again.
        EventPriority priority = configManager.getPrivateMessageEventPriority();

        Bukkit.getPluginManager().registerEvent(
                eventClass,
                listener,
                priority,
                (l, event) -> {
                    // Events of other types are ignored before the reflective lookup runs.
                    if (eventClass.isInstance(event)) {
                        try {
                            // Reflejo para invocar el método onEvent sin cast estático
                            Method method = listener.getClass().getDeclaredMethod("onEvent", eventClass);
                            // setAccessible lets a private or package-private onEvent be called.
                            // getDeclaredMethod only searches the listener's own class and not its
                            // superclasses, and the lookup is repeated for every event delivered.
                            method.setAccessible(true);
                            // Exceptions from the lookup, and exceptions thrown inside onEvent
                            // (wrapped by invoke), are caught below. The event therefore continues
                            // to other listeners instead of failing dispatch.
                            method.invoke(listener, eventClass.cast(event));
                        } catch (Exception e) {
                            // Only the top-level message is logged. For an exception thrown inside
                            // onEvent this is the invoke wrapper, so the real cause shows in the
                            // stack trace that follows.
                            getLogger().severe("Error al manejar evento de mensaje privado: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },
                this
        );
    }

    /**
     * Order matters: the config is reloaded first so that formats, the chat listener registration
     * and every manager below read the new values. Each manager is null-checked because the plugin
     * may have enabled only partly.
     */
    public void reload() {
        // Reload configuration
        configManager.reloadConfig();
        
        // Reload formats with fresh config
        formatManager.loadFormats();
        
        // Re-register listener with updated priority config
        registerChatListener();
        
        // Always reload managers to refresh configuration
        if (antiPopupManager != null) {
            // Storage, the DiscordSRV and LuckPerms hooks, and the hex flag are not rebuilt here.
            // Changing storage.type therefore needs a full restart.
            antiPopupManager.reload();
        }

        if (chatManager != null) {
            chatManager.reload();
        }
        
        if (chatColorsManager != null) {
            chatColorsManager.reload();
        }
        
        if (ignoreManager != null) {
            ignoreManager.reload();
        }
        
        if (chatSettingsManager != null) {
            chatSettingsManager.reload();
        }
        
        if (bossBarManager != null) {
            bossBarManager.reload();
        }
        
        if (staffChatManager != null) {
            staffChatManager.reload();
        }
        
        if (worldIsolationManager != null) {
            worldIsolationManager.reload();
        }

        if (redisManager != null) {
            redisManager.reload();
        }
        
        if (privateMessageManager != null) {
            // This manager is refreshed through reloadConfig, not reload as the others are.
            privateMessageManager.reloadConfig();
        }
        
        // The confirmation is logged only when debug mode is on, so normal reloads stay silent in
        // the console.
        if (configManager.isDebugEnabled()) {
            getLogger().info("Quickchat has been reloaded!");
        }
    }
    
    /**
     * Decides hex colour support from the version text: 1.16 or later returns true, and a string
     * without a recognisable MC version is checked against a list of older version numbers.
     */
    private boolean isHexSupported(String version) {
        // Extract version number from server version string
        // Format: "git-Spigot-2a3902a-b94d7b9 (MC: X.Y)" or "git-Paper-XXX (MC: X.Y)"
        Pattern pattern = Pattern.compile("MC:\\s*(\\d+)\\.(\\d+)");
        // The pattern reads only the first two numbers after "MC:". For "(MC: 1.20.4)" it captures
        // 1 and 20, giving true. For "(MC: 1.12.2)" it captures 1 and 12, giving false.
        Matcher matcher = pattern.matcher(version);
        
        // find searches anywhere in the string, so text before and after the "MC:" part does not
        // matter.
        if (matcher.find()) {
            // The groups contain only digits, so parseInt cannot fail on their format.
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            // Hex colors supported from 1.16+
            return major > 1 || (major == 1 && minor >= 16);
        }
        
        // Fallback: check for common version strings
        return !version.contains("1.8") && !version.contains("1.9") && 
               !version.contains("1.10") && !version.contains("1.11") &&
               !version.contains("1.12") && !version.contains("1.13") &&
               !version.contains("1.14") && !version.contains("1.15");
    }
    
    /**
     * Returns null before onEnable starts. It still returns the instance after a failed enable,
     * whose managers may be null.
     */
    public static Quickchat getInstance() {
        return instance;
    }
    
    public ChatConfig getConfigManager() {
        return configManager;
    }
    
    public FormatManager getFormatManager() {
        return formatManager;
    }
    
    public PrivateMessageManager getPrivateMessageManager() {
        return privateMessageManager;
    }
    
    public IgnoreManager getIgnoreManager() {
        return ignoreManager;
    }
    
    public ChatMuteManager getChatManager() {
        return chatManager;
    }
    
    public AntiPopup getAntiPopupManager() {
        return antiPopupManager;
    }
    
    public ColorMenuManager getChatColorsManager() {
        return chatColorsManager;
    }
    
    /**
     * Can be null even after a successful enable, if LuckPerms was installed but had registered no
     * service provider.
     */
    public LuckPerms getLuckPerms() {
        return luckPerms;
    }
    
    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }
    
    /**
     * Reports server-version support only, based on the check in onEnable. No config option
     * affects it.
     */
    public boolean isHexEnabled() {
        return hexSupported;
    }
    
    public DiscordSrvHook getDiscordSrvHook() {
        return discordSrvHook;
    }
    
    public ChatSettingsManager getChatSettingsManager() {
        return chatSettingsManager;
    }
    
    public StaffChatManager getStaffChatManager() {
        return staffChatManager;
    }
    
    public ItemChatFormatter getItemChatFormatter() {
        return itemChatFormatter;
    }
    
    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    /**
     * Declared here but assigned in onEnable along with the other managers, so it behaves exactly
     * like the fields at the top of the class.
     */
    private MentionsManager mentionsManager;

    /**
     * Returns null if enable stopped before the managers were created.
     */
    public MentionsManager getMentionsManager() {
        return mentionsManager;
    }
    
    public MuteManager getMuteManager() {
        return muteManager;
    }
    
    public WorldIsolationManager getWorldIsolationManager() {
        return worldIsolationManager;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }
}
