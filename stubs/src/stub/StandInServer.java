// Stand-in for a Paper/Spigot server (not the real one): loads plug-in jars from plugins/ as a
// server does and takes console lines (join, quit, perm, group, hold, chat, cmd, tab, click, tick, stop).
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import github.scarsz.discordsrv.DiscordSRV;
import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-ins load into one in-process server that is driven by console lines, and time passes only
 * through tick, settle and the console loop in main, not by a clock of its own.
 */
public class StandInServer extends Server {
    private final StandInScheduler ticker;
    private final File pluginsFolder;
    private LuckPermsStandIn luckPerms;
    /** Granted permissions by lower-cased name, kept across quit and join as a permissions plug-in keeps them. */
    private final Map<String, Set<String>> grants = new HashMap<>();

    private StandInServer(File folder, StandInScheduler scheduler) {
        super(folder, scheduler);
        this.ticker = scheduler;
        this.pluginsFolder = new File(folder, "plugins");
    }

    /**
     * Starts a server in the folder: the stand-ins named by the options (--no-luckperms,
     * --placeholderapi, --discordsrv), then each jar of plugins/, then the plug-ins on the given
     * class loaders (tests pass their own), all enabled in that order.
     */
    public static StandInServer start(File folder, List<String> options, ClassLoader... loaders) throws IOException {
        StandInServer server = new StandInServer(folder, new StandInScheduler());
        Bukkit.setServer(server);
        File bStats = new File(server.pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        server.print("Starting stand-in server (" + server.getVersion() + ") in " + folder.getAbsolutePath());
        if (!options.contains("--no-luckperms")) server.luckPerms = (LuckPermsStandIn) server.load(new LuckPermsStandIn(), LuckPermsStandIn.DESCRIPTION, null);
        if (options.contains("--placeholderapi")) server.load(new PlaceholderAPI(), PlaceholderAPI.DESCRIPTION, null);
        if (options.contains("--discordsrv")) server.load(new DiscordSRV(), DiscordSRV.DESCRIPTION, null);
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order and are enabled in load order; the depend and
            // softdepend lists of plugin.yml are not used for ordering, unlike a real server.
            Arrays.sort(jars);
            for (File jar : jars) server.loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        for (ClassLoader loader : loaders) server.loadPlugin(loader);
        for (Plugin plugin : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(plugin);
        server.print("Done! Type a line (join, quit, perm, group, hold, chat, cmd, tab, click, tick, stop)");
        return server;
    }

    /** Reads plugin.yml through the loader, creates the main class and calls onLoad. */
    private Plugin loadPlugin(ClassLoader loader) throws IOException {
        URL yml = loader instanceof URLClassLoader ? ((URLClassLoader) loader).findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (yml == null) throw new IOException("plugin.yml not found");
        PluginDescriptionFile description;
        try (InputStreamReader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            return load(plugin, description, loader);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Could not load " + description.getFullName(), e);
        }
    }

    private Plugin load(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(description, new File(pluginsFolder, description.getName()), loader == null ? getClass().getClassLoader() : loader);
        getPluginManager().addPlugin(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    /** Disables every plug-in, the last loaded first. */
    public void stop() {
        print("Stopping the server");
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(getPluginManager().getPlugins()));
        for (int i = plugins.size() - 1; i >= 0; i--) getPluginManager().disablePlugin(plugins.get(i));
    }

    /** Runs ticks until no main-thread task is due and no async task runs (at most about 5 s). */
    public void settle() {
        for (int i = 0; i < 1000 && ticker.isBusy(); i++) {
            ticker.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs one console line, then lets the tasks it started finish; false after stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        String[] rest = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
        try {
            switch (words[0].toLowerCase()) {
                case "", "#" -> {
                }
                case "stop" -> {
                    stop();
                    return false;
                }
                case "tick" -> {
                    int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < count; i++) ticker.tick();
                }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
                case "quit" -> quit(player(words[1]));
                case "perm" -> {
                    Set<String> granted = player(words[1]).getGrantedPermissions();
                    if (words[2].startsWith("-")) granted.remove(words[2].substring(1).toLowerCase()); else granted.add(words[2].toLowerCase());
                    grants.put(words[1].toLowerCase(), new HashSet<>(granted));
                }
                case "group" -> luckPerms.setGroup(new Player(words[1], null).getUniqueId(), words[2],
                        words.length > 3 ? words[3] : null, words.length > 4 ? words[4] : null);
                case "hold" -> hold(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "chat" -> chat(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "cmd" -> dispatchCommand(sender(words[1]), words[2], Arrays.copyOfRange(rest, 1, rest.length));
                case "tab" -> print("[tab] " + tabComplete(sender(words[1]), words[2], words.length > 3 ? Arrays.copyOfRange(rest, 1, rest.length) : new String[]{""}));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                default -> print("Unknown line: " + line);
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            print("Could not run '" + line + "': " + e.getMessage());
        }
        settle();
        return true;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? getConsoleSender() : player(name);
    }

    public Player join(String name, String world) {
        Player player = new Player(name, getWorld(world));
        player.getGrantedPermissions().addAll(grants.getOrDefault(name.toLowerCase(), Set.of()));
        players.put(name.toLowerCase(), player);
        knownNames.put(player.getUniqueId(), name);
        print(name + " joined the game in " + world);
        getPluginManager().callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(Player player) {
        getPluginManager().callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player.getName().toLowerCase());
        player.closeInventory();
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /** hold NAME MATERIAL [AMOUNT] [ENCHANT:LEVEL...] [name=Shown_Name] [lore=Line_one|Line_two] */
    private void hold(Player player, String[] words) {
        Material material = Material.matchMaterial(words[0]);
        if (material == null) throw new IllegalArgumentException("unknown material " + words[0]);
        ItemStack item = new ItemStack(material, words.length > 1 && words[1].matches("\\d+") ? Integer.parseInt(words[1]) : 1);
        ItemMeta meta = item.getItemMeta();
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            if (word.startsWith("name=")) {
                meta.setDisplayName(word.substring(5).replace('_', ' '));
            } else if (word.startsWith("lore=")) {
                meta.setLore(Arrays.asList(word.substring(5).replace('_', ' ').split("\\|")));
            } else if (word.contains(":")) {
                Enchantment enchantment = Enchantment.getByName(word.substring(0, word.lastIndexOf(':')));
                if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + word);
                meta.addEnchant(enchantment, Integer.parseInt(word.substring(word.lastIndexOf(':') + 1)), true);
            }
        }
        if (meta != null) item.setItemMeta(meta);
        player.getInventory().setItemInMainHand(item);
    }

    /**
     * Fires the chat events a Paper server fires: Spigot's, then Paper's carrying its cancelled
     * state; when neither is cancelled the line goes out in the default format.
     */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent spigot = new AsyncPlayerChatEvent(true, player, message, new HashSet<>(getOnlinePlayers()));
        getPluginManager().callEvent(spigot);
        Set<Audience> viewers = new HashSet<>(getOnlinePlayers());
        AsyncChatEvent paper = new AsyncChatEvent(true, player, viewers, Component.text(spigot.getMessage()));
        paper.setCancelled(spigot.isCancelled());
        getPluginManager().callEvent(paper);
        if (!paper.isCancelled()) {
            // Only the Spigot event's format, message and recipients shape the output, so a
            // listener that changes the Paper event's message, viewers or renderer changes nothing
            // here, unlike Paper.
            String line = String.format(spigot.getFormat(), player.getDisplayName(), spigot.getMessage());
            for (Player recipient : spigot.getRecipients()) recipient.sendMessage(line);
            getConsoleSender().sendMessage(line);
        }
    }

    private PluginCommand command(String label) {
        for (Plugin plugin : getPluginManager().getPlugins()) {
            PluginCommand command = ((JavaPlugin) plugin).getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    /** Runs a typed command as Bukkit does: disabled plug-in, permission, executor, then usage. */
    public void dispatchCommand(CommandSender sender, String label, String[] args) {
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + command.getPlugin().getDescription().getFullName() + " - plugin is disabled.");
        } else if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(command.getPermissionMessage() != null ? command.getPermissionMessage()
                    : "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        } else {
            CommandExecutor executor = command.getExecutor() != null ? command.getExecutor() : (CommandExecutor) command.getPlugin();
            if (!executor.onCommand(sender, command, label, args) && command.getUsage() != null) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        }
    }

    /** The tab completer's list, or the names of online players starting with the last word. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        PluginCommand command = command(label);
        List<String> result = null;
        if (command != null && command.getPlugin().isEnabled()) {
            TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                    : command.getExecutor() instanceof TabCompleter ? (TabCompleter) command.getExecutor() : (TabCompleter) command.getPlugin();
            result = completer.onTabComplete(sender, command, label, args);
        }
        if (result == null) {
            result = new ArrayList<>();
            for (Player player : getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) result.add(player.getName());
            }
        }
        return result;
    }

    /** A click on a raw slot of the menu the player has open. */
    public void click(Player player, int slot) {
        if (player.getOpenInventory() == null) throw new IllegalArgumentException(player.getName() + " has no menu open");
        getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
    }

    /** The console program: the server in the current folder, reading lines until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File("."), Arrays.asList(args));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                // A tick happens only after 50 ms pass with no console line, so a burst of input
                // holds ticks back, while a real server ticks every 50 ms whatever the console
                // does.
                server.ticker.tick();
            } else if (!server.run(line)) {
                break;
            }
        }
        System.exit(0);
    }
}
