/*
 * Turns a chat message into a BungeeCord text component in which each occurrence of a configured
 * item placeholder becomes a coloured label for the sender's held item. Each label carries a hover
 * tooltip listing the item's name, enchantments and lore. withItemPlaceholder splits the message,
 * buildItemComponent renders each label, and describeItem, sortEnchantments and the enchantment
 * name helpers supply the text. A static initializer uses reflection to probe which
 * ComponentBuilder, Enchantment and PlayerInventory methods the running server offers, then fills
 * fixed tables of enchantment aliases, display names and tooltip order. Only the plugin reference
 * is stored per instance.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Formats item placeholders for chat messages (hover text with item info).
 */
public class ItemChatFormatter {
    private final Quickchat plugin;

    /**
     * Matches one legacy colour code, a section sign or ampersand followed by a hex digit. In
     * describeItem, a custom name containing such a code keeps its own colours.
     */
    private static final Pattern colorCodePattern = Pattern.compile("(?i)[§&][0-9a-f]");
    /**
     * Matches a colour or format code placed directly before {name} in the configured format.
     * Matches are stripped so that the colour describeItem adds to the name decides how it looks.
     */
    private static final Pattern formatCodePattern = Pattern.compile("(?i)[§&][0-9a-fA-fk-orK-OR](?=\\{name\\})");

    /**
     * Each reflected handle is null when the server's API lacks that method, and the helpers that
     * use them then take a fallback path.
     */
    private static final Method appendArrayMethod;
    private static final Method appendSingleMethod;
    private static final Method getEnchantKeyMethod;
    private static final Method keyNameMethod;
    private static final boolean hasMainHandApi;

    /**
     * Maps legacy constant names, lower-cased, to modern keys. For example, damage_all resolves to
     * sharpness.
     */
    private static final Map<String, String> enchantAliases;
    /**
     * Holds display names keyed by modern key. Any key missing here is turned into a name by
     * toTitleCase.
     */
    private static final Map<String, String> enchantDisplayNames;
    /**
     * Sets the tooltip order, grouped roughly by the gear each enchantment applies to, with
     * mending and vanishing_curse last. Any enchantment not listed sorts after all of these.
     */
    private static final List<String> enchantOrder;

    static {
        // Each probe catches any failure and leaves its handle null instead of stopping class
        // initialisation.
        Method arrayMethod = null;
        try { arrayMethod = ComponentBuilder.class.getMethod("append", BaseComponent[].class); } catch (Exception ignored) {}
        appendArrayMethod = arrayMethod;

        Method singleMethod = null;
        try { singleMethod = ComponentBuilder.class.getMethod("append", BaseComponent.class); } catch (Exception ignored) {}
        appendSingleMethod = singleMethod;

        Method keyMethod = null;
        try { keyMethod = Enchantment.class.getMethod("getKey"); } catch (Exception ignored) {}
        getEnchantKeyMethod = keyMethod;

        Method nameMethod = null;
        if (getEnchantKeyMethod != null) {
            try {
                // Enchantment.DURABILITY serves only as a sample, used to learn the runtime class
                // of the key object and find its getKey method. If this fails, keyNameMethod stays
                // null and names come from getName.
                Object key = getEnchantKeyMethod.invoke(Enchantment.DURABILITY);
                nameMethod = key.getClass().getMethod("getKey");
            } catch (Exception ignored) {}
        }
        keyNameMethod = nameMethod;

        boolean mainHandApi = false;
        try {
            // Servers with off-hand support have getItemInMainHand, while older ones offer only
            // getItemInHand.
            PlayerInventory.class.getMethod("getItemInMainHand");
            mainHandApi = true;
        } catch (Exception ignored) {}
        hasMainHandApi = mainHandApi;

        enchantAliases = new HashMap<>();
        enchantDisplayNames = new HashMap<>();

        enchantAliases.put("damage_all", "sharpness");
        enchantAliases.put("damage_undead", "smite");
        enchantAliases.put("damage_arthropods", "bane_of_arthropods");
        enchantAliases.put("dig_speed", "efficiency");
        enchantAliases.put("durability", "unbreaking");
        enchantAliases.put("loot_bonus_mobs", "looting");
        enchantAliases.put("loot_bonus_blocks", "fortune");
        enchantAliases.put("protection_environmental", "protection");
        enchantAliases.put("protection_explosions", "blast_protection");
        enchantAliases.put("protection_fall", "feather_falling");
        enchantAliases.put("protection_fire", "fire_protection");
        enchantAliases.put("protection_projectile", "projectile_protection");
        enchantAliases.put("oxygen", "respiration");
        enchantAliases.put("water_worker", "aqua_affinity");
        enchantAliases.put("arrow_damage", "power");
        enchantAliases.put("arrow_knockback", "punch");
        enchantAliases.put("arrow_fire", "flame");
        enchantAliases.put("arrow_infinite", "infinity");
        enchantAliases.put("luck", "luck_of_the_sea");
        enchantAliases.put("silktouch", "silk_touch");
        enchantAliases.put("sweeping", "sweeping_edge");

        enchantDisplayNames.put("sharpness", "Sharpness");
        enchantDisplayNames.put("smite", "Smite");
        enchantDisplayNames.put("bane_of_arthropods", "Bane of Arthropods");
        enchantDisplayNames.put("power", "Power");
        enchantDisplayNames.put("impaling", "Impaling");
        enchantDisplayNames.put("density", "Density");
        enchantDisplayNames.put("breach", "Breach");
        enchantDisplayNames.put("looting", "Looting");
        enchantDisplayNames.put("fire_aspect", "Fire Aspect");
        enchantDisplayNames.put("knockback", "Knockback");
        enchantDisplayNames.put("sweeping_edge", "Sweeping Edge");
        enchantDisplayNames.put("punch", "Punch");
        enchantDisplayNames.put("flame", "Flame");
        enchantDisplayNames.put("infinity", "Infinity");
        enchantDisplayNames.put("loyalty", "Loyalty");
        enchantDisplayNames.put("channeling", "Channeling");
        enchantDisplayNames.put("riptide", "Riptide");
        enchantDisplayNames.put("multishot", "Multishot");
        enchantDisplayNames.put("piercing", "Piercing");
        enchantDisplayNames.put("quick_charge", "Quick Charge");
        enchantDisplayNames.put("wind_burst", "Wind Burst");
        enchantDisplayNames.put("unbreaking", "Unbreaking");
        enchantDisplayNames.put("mending", "Mending");
        enchantDisplayNames.put("efficiency", "Efficiency");
        enchantDisplayNames.put("fortune", "Fortune");
        enchantDisplayNames.put("silk_touch", "Silk Touch");
        enchantDisplayNames.put("protection", "Protection");
        enchantDisplayNames.put("fire_protection", "Fire Protection");
        enchantDisplayNames.put("blast_protection", "Blast Protection");
        enchantDisplayNames.put("projectile_protection", "Projectile Protection");
        enchantDisplayNames.put("feather_falling", "Feather Falling");
        enchantDisplayNames.put("respiration", "Respiration");
        enchantDisplayNames.put("aqua_affinity", "Aqua Affinity");
        enchantDisplayNames.put("thorns", "Thorns");
        enchantDisplayNames.put("depth_strider", "Depth Strider");
        enchantDisplayNames.put("frost_walker", "Frost Walker");
        enchantDisplayNames.put("soul_speed", "Soul Speed");
        enchantDisplayNames.put("swift_sneak", "Swift Sneak");
        enchantDisplayNames.put("luck_of_the_sea", "Luck of the Sea");
        enchantDisplayNames.put("lure", "Lure");
        enchantDisplayNames.put("binding_curse", "Curse of Binding");
        enchantDisplayNames.put("vanishing_curse", "Curse of Vanishing");

        enchantOrder = Arrays.asList(
            "protection", "fire_protection", "feather_falling", 
            "blast_protection", "projectile_protection", "respiration",
            "aqua_affinity", "thorns", "depth_strider", "frost_walker",
            "binding_curse", "soul_speed", "swift_sneak",

            "sharpness", "smite", "bane_of_arthropods", "knockback",
            "fire_aspect", "looting", "sweeping_edge",

            "efficiency", "silk_touch", "unbreaking", "fortune",

            "power", "punch", "flame", "infinity",

            "luck_of_the_sea", "lure",

            "loyalty", "impaling", "riptide", "channeling",

            "multishot", "quick_charge", "piercing",

            "density", "breach", "wind_burst",

            "mending", "vanishing_curse"
        );
    }

    public ItemChatFormatter(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a plain component built from the legacy text when the sender lacks quickchat.item or
     * the message has no placeholder, compared case-insensitively. It returns null, after
     * messaging the player, only when the hand is empty and chat-item.empty-message is set, so
     * callers must allow for null.
     */
    public TextComponent withItemPlaceholder(Player player, String message) {
        String placeholder = plugin.getConfig().getString("chat-item.placeholder", "[item]");

        if (!player.hasPermission("quickchat.item") ||
                !message.toLowerCase().contains(placeholder.toLowerCase())) {
            return new TextComponent(TextComponent.fromLegacyText(message));
        }

        ItemStack item = getHeldItem(player);

        if (item == null || item.getType() == Material.AIR) {
            String emptyMessage = plugin.getConfig().getString("chat-item.empty-message");
            if (emptyMessage != null && !emptyMessage.isEmpty()) {
                player.sendMessage(ColorUtils.colorize(emptyMessage));
                return null;
            }
            return new TextComponent(TextComponent.fromLegacyText(message));
        }

        TextComponent result = new TextComponent("");
        // Splits case-insensitively on the quoted placeholder, with limit -1 so trailing empty
        // parts survive. For example, "a [item] b [ITEM]" gives "a ", " b " and "", which is three
        // parts and two labels.
        String[] parts = message.split("(?i)" + Pattern.quote(placeholder), -1);

        for (int i = 0; i < parts.length; i++) {
            // Each text part is parsed on its own, so a colour code in one part does not carry
            // past the item label into the next part.
            if (!parts[i].isEmpty()) {
                BaseComponent[] textComponents = TextComponent.fromLegacyText(parts[i]);
                for (BaseComponent component : textComponents) {
                    result.addExtra(component);
                }
            }

            // A label goes between each pair of neighbouring parts, one per placeholder
            // occurrence. buildItemComponent runs each time, so every label carries its own hover.
            if (i < parts.length - 1) {
                TextComponent itemComponent = buildItemComponent(player, item);
                if (itemComponent != null) {
                    result.addExtra(itemComponent);
                }
            }
        }

        return result;
    }

    /**
     * Builds the label text from chat-item.format, with {amount} and {name} filled in. The hover
     * starts with the same coloured name, then has one line for each shown enchantment, then one
     * for each lore line.
     */
    private TextComponent buildItemComponent(Player player, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String baseItemName = describeItem(item, meta);

        int amount = item.getAmount();
        String format = plugin.getConfig().getString("chat-item.format", "&8[&3{amount}x &e{name}&8]");

        // A stack of 1, or an amount of zero or less, prints as 1.
        String amountStr = (amount > 1) ? String.valueOf(amount) : "1";
        // Codes just before {name} are removed before substitution. The default "&8[&3{amount}x
        // &e{name}&8]" becomes "&8[&3{amount}x {name}&8]", which leaves describeItem's colour in
        // charge of the name.
        format = formatCodePattern.matcher(format).replaceAll("");
        format = format.replace("{amount}", amountStr);
        format = format.replace("{name}", baseItemName);

        // The whole label is colourised and parsed as one legacy string, so ampersand codes in the
        // format become real colours.
        TextComponent itemText = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(format)));
        ComponentBuilder hoverBuilder = new ComponentBuilder("");

        BaseComponent[] headerComponents = TextComponent.fromLegacyText(ColorUtils.colorize(baseItemName));
        appendComponents(hoverBuilder, headerComponents);

        // Enchantments are left out of the tooltip when the item carries the HIDE_ENCHANTS flag.
        if (meta != null && meta.hasEnchants() && !meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
            List<Enchantment> enchants = sortEnchantments(meta.getEnchants().keySet());

            for (Enchantment enchant : enchants) {
                hoverBuilder.append("\n");
                hoverBuilder.bold(false);
                hoverBuilder.italic(false);
                hoverBuilder.underlined(false);
                hoverBuilder.strikethrough(false);
                hoverBuilder.obfuscated(false);

                String name = getEnchantDisplayName(enchant);
                int level = meta.getEnchantLevel(enchant);
                String color = isCursedEnchant(enchant) ? "&c" : "&7";

                String levelPart = "";
                // A level numeral is shown unless both the enchantment's maximum and the applied
                // level are 1. So Mending at level 1 shows as Mending, Sharpness at level 5 as
                // Sharpness V, and Mending at level 2 as Mending II.
                if (enchant.getMaxLevel() > 1 || level > 1) {
                    levelPart = " " + toRoman(level);
                }

                // The leading &r resets styles carried over from earlier components. Curses are
                // shown in red and every other enchantment in grey.
                String enchantLine = "&r" + color + name + levelPart;
                BaseComponent[] components = TextComponent.fromLegacyText(ColorUtils.colorize(enchantLine));
                appendComponents(hoverBuilder, components);
            }
        }

        if (meta != null && meta.hasLore()) {
            List<String> lore = meta.getLore();
            for (String line : lore) {
                hoverBuilder.append("\n");
                hoverBuilder.bold(false);
                hoverBuilder.italic(false);
                hoverBuilder.underlined(false);
                hoverBuilder.strikethrough(false);
                hoverBuilder.obfuscated(false);

                // Each lore line gets a dark purple italic prefix. Codes inside the line itself
                // come after the prefix and still override it.
                String loreLine = "&5&o" + line;
                BaseComponent[] components = TextComponent.fromLegacyText(ColorUtils.colorize(loreLine));
                appendComponents(hoverBuilder, components);
            }
        }

        itemText.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverBuilder.create()));
        return itemText;
    }

    /**
     * A custom name that already contains a colour code is returned unchanged. Otherwise the
     * rarity colour is added in front, plus italic for custom names. An unnamed diamond sword
     * gives "&fDiamond Sword", an enchanted one "&bDiamond Sword", and a plain renamed item gives
     * "&f&o" followed by its name.
     */
    private String describeItem(ItemStack item, ItemMeta meta) {
        String name;
        boolean containsColorCode = false;

        if (meta != null && meta.hasDisplayName()) {
            name = meta.getDisplayName();
            containsColorCode = colorCodePattern.matcher(name).find();
        } else {
            name = getMaterialDisplayName(item.getType());
        }

        if (containsColorCode) {
            return name;
        }

        String rarityColor = getItemRarityColor(item);
        if (meta != null && meta.hasDisplayName()) {
            rarityColor += "&o";
        }

        return rarityColor + name;
    }

    /**
     * Checks run from top to bottom and the first match wins. That is why GOLDEN_APPLE with
     * durability 1 is tested in the first group, before plain GOLDEN_APPLE in the second; in the
     * other order it would get &b instead of &d.
     */
    private String getItemRarityColor(ItemStack item) {
        Material material = item.getType();
        ItemMeta meta = item.getItemMeta();

        String typeName = material.name();
        if (typeName.equals("DRAGON_EGG") ||
                typeName.equals("ENCHANTED_GOLDEN_APPLE") ||
                (typeName.equals("GOLDEN_APPLE") && item.getDurability() == 1) ||
                typeName.equals("NETHER_STAR") ||
                typeName.equals("MACE") ||
                typeName.equals("ELYTRA") ||
                typeName.equals("TOTEM_OF_UNDYING") ||
                typeName.equals("HEART_OF_THE_SEA")) {
            return "&d";
        }

        if (typeName.equals("BEACON") || typeName.equals("CONDUIT") ||
                typeName.equals("END_CRYSTAL") || typeName.equals("GOLDEN_APPLE") ||
                typeName.equals("TRIDENT")) {
            return "&b";
        }

        // Any enchanted item not caught above gets &b, so an enchanted dragon egg still gets &d.
        if (meta != null && meta.hasEnchants()) {
            return "&b";
        }

        // The RECORD and MUSIC_DISC name prefixes and the legacy GOLD_RECORD and GREEN_RECORD
        // names are covered.
        if (typeName.startsWith("RECORD") || typeName.endsWith("_RECORD") ||
                typeName.startsWith("MUSIC_DISC")) {
            return "&b";
        }

        return "&f";
    }

    /**
     * Listed enchantments sort by their index in enchantOrder. Unlisted ones sort after all listed
     * ones and alphabetically by alias among themselves, so sharpness comes before an unlisted
     * foo.
     */
    private List<Enchantment> sortEnchantments(Set<Enchantment> enchantSet) {
        List<Enchantment> enchants = new ArrayList<>(enchantSet);

        enchants.sort((a, b) -> {
            String aliasA = getEnchantAlias(a);
            String aliasB = getEnchantAlias(b);

            int ia = enchantOrder.indexOf(aliasA);
            int ib = enchantOrder.indexOf(aliasB);

            if (ia == -1 && ib == -1) {
                return aliasA.compareTo(aliasB);
            }
            if (ia == -1) {
                return 1;
            }
            if (ib == -1) {
                return -1;
            }
            return Integer.compare(ia, ib);
        });

        return enchants;
    }

    private String getEnchantAlias(Enchantment e) {
        // Strips a leading minecraft: prefix if present, then maps legacy names to modern keys and
        // leaves any other name unchanged. For example, DAMAGE_ALL becomes sharpness.
        String raw = getEnchantName(e).toLowerCase();

        if (raw.startsWith("minecraft:")) {
            raw = raw.substring(10);
        }

        return enchantAliases.getOrDefault(raw, raw);
    }

    private String getEnchantDisplayName(Enchantment e) {
        String alias = getEnchantAlias(e);
        String display = enchantDisplayNames.get(alias.toLowerCase());

        // An alias with no entry in the table falls back to title case, so custom_power becomes
        // Custom Power.
        return display != null ? display : toTitleCase(alias);
    }

    /**
     * Prefers the name from the namespaced key, read through the reflected methods. If those
     * methods are missing or invoking them fails, it falls back to the lower-cased result of the
     * legacy getName.
     */
    private String getEnchantName(Enchantment e) {
        if (getEnchantKeyMethod != null && keyNameMethod != null) {
            try {
                Object namespacedKey = getEnchantKeyMethod.invoke(e);
                return (String) keyNameMethod.invoke(namespacedKey);
            } catch (Exception ignored) {}
        }
        return e.getName().toLowerCase();
    }

    /**
     * Looks up isCursed reflectively on the runtime class. If that method is missing or fails, any
     * alias containing curse counts as a curse, which covers binding_curse and vanishing_curse.
     */
    private boolean isCursedEnchant(Enchantment e) {
        try {
            Method isCursedMethod = e.getClass().getMethod("isCursed");
            return (boolean) isCursedMethod.invoke(e);
        } catch (Exception ignored) {}

        String alias = getEnchantAlias(e);
        return alias.contains("curse");
    }

    private String getMaterialDisplayName(Material material) {
        return toTitleCase(material.name());
    }

    /**
     * Lower-cases the text, treats underscores as spaces and capitalises each word, skipping the
     * empty words that repeated underscores produce. DIAMOND_SWORD gives Diamond Sword.
     */
    private String toTitleCase(String raw) {
        String lowered = raw.toLowerCase().replace("_", " ");
        StringBuilder result = new StringBuilder();

        for (String word : lowered.split(" ")) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }

        return result.toString().trim();
    }

    /**
     * Uses greedy subtraction over the value table, so 14 takes X and then IV to give XIV. Numbers
     * outside 1 to 3999, including 0 and negatives, come back as plain digits.
     */
    private String toRoman(int number) {
        if (number < 1 || number > 3999) {
            return String.valueOf(number);
        }

        StringBuilder roman = new StringBuilder();
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                number -= values[i];
                roman.append(symbols[i]);
            }
        }

        return roman.toString();
    }

    /**
     * Uses append(BaseComponent[]) when it exists, and otherwise appends one component at a time.
     * If neither method exists, or invoking one throws, each component is flattened to legacy
     * text, which keeps its colours but drops any nested hover or click data.
     */
    private void appendComponents(ComponentBuilder builder, BaseComponent[] components) {
        if (components == null) return;

        try {
            if (appendArrayMethod != null) {
                appendArrayMethod.invoke(builder, (Object) components);
            } else if (appendSingleMethod != null) {
                for (BaseComponent component : components) {
                    appendSingleMethod.invoke(builder, component);
                }
            } else {
                for (BaseComponent component : components) {
                    builder.append(TextComponent.toLegacyText(component));
                }
            }
        } catch (Exception ignored) {
            for (BaseComponent component : components) {
                builder.append(TextComponent.toLegacyText(component));
            }
        }
    }

    /**
     * Uses the main-hand getter when the static probe found it, and otherwise the older
     * getItemInHand.
     */
    private ItemStack getHeldItem(Player player) {
        if (hasMainHandApi) {
            return player.getInventory().getItemInMainHand();
        }
        return player.getInventory().getItemInHand();
    }
}
