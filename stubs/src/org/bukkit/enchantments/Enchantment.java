// Stand-in for the Bukkit API (not the real Bukkit): enchantments, known by key (sharpness) and legacy name (DAMAGE_ALL).
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Enchantment("protection", "PROTECTION_ENVIRONMENTAL", 4, false);
    public static final Enchantment THORNS = new Enchantment("thorns", "THORNS", 3, false);
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", "BINDING_CURSE", 1, true);
    public static final Enchantment DAMAGE_ALL = new Enchantment("sharpness", "DAMAGE_ALL", 5, false);
    public static final Enchantment DAMAGE_UNDEAD = new Enchantment("smite", "DAMAGE_UNDEAD", 5, false);
    public static final Enchantment KNOCKBACK = new Enchantment("knockback", "KNOCKBACK", 2, false);
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", "FIRE_ASPECT", 2, false);
    public static final Enchantment LOOT_BONUS_MOBS = new Enchantment("looting", "LOOT_BONUS_MOBS", 3, false);
    public static final Enchantment SWEEPING_EDGE = new Enchantment("sweeping", "SWEEPING_EDGE", 3, false);
    public static final Enchantment DIG_SPEED = new Enchantment("efficiency", "DIG_SPEED", 5, false);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", "SILK_TOUCH", 1, false);
    public static final Enchantment DURABILITY = new Enchantment("unbreaking", "DURABILITY", 3, false);
    public static final Enchantment LOOT_BONUS_BLOCKS = new Enchantment("fortune", "LOOT_BONUS_BLOCKS", 3, false);
    public static final Enchantment ARROW_DAMAGE = new Enchantment("power", "ARROW_DAMAGE", 5, false);
    public static final Enchantment ARROW_INFINITE = new Enchantment("infinity", "ARROW_INFINITE", 1, false);
    public static final Enchantment MENDING = new Enchantment("mending", "MENDING", 1, false);
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", "VANISHING_CURSE", 1, true);

    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;
    private final boolean cursed;

    private Enchantment(String key, String name, int maxLevel, boolean cursed) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
        this.maxLevel = maxLevel;
        this.cursed = cursed;
        VALUES.add(this);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isCursed() {
        return cursed;
    }

    /** By key (sharpness, minecraft:sharpness) or legacy name (DAMAGE_ALL), ignoring case; null if unknown. */
    public static Enchantment getByName(String name) {
        // Bukkit's getByName matches only the exact legacy name; lookup by key and ignoring case
        // belong to this stub alone.
        String wanted = name.toLowerCase().replace("minecraft:", "");
        for (Enchantment enchantment : VALUES) {
            if (enchantment.key.getKey().equals(wanted) || enchantment.name.equalsIgnoreCase(wanted)) return enchantment;
        }
        return null;
    }

    /**
     * This holds only the seventeen constants declared here, far fewer than Bukkit's full set of
     * enchantments.
     */
    public static Enchantment[] values() {
        return VALUES.toArray(new Enchantment[0]);
    }
}
