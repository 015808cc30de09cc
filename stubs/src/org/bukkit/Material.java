// Stand-in for the Bukkit API (not the real Bukkit): item and block materials (a working subset).
package org.bukkit;

public enum Material {
    AIR(0),
    STONE(0),
    DIRT(0),
    GRASS_BLOCK(0),
    GLASS_PANE(0),
    BARRIER(0),
    ARROW(0),
    SPECTRAL_ARROW(0),
    BOOK(0),
    WRITABLE_BOOK(0),
    ENCHANTED_BOOK(0),
    PAPER(0),
    NAME_TAG(0),
    OAK_SIGN(0),
    FEATHER(0),
    COMPASS(0),
    CLOCK(0),
    BELL(0),
    HOPPER(0),
    CHEST(0),
    ENDER_PEARL(0),
    EXPERIENCE_BOTTLE(0),
    PLAYER_HEAD(0),
    LEVER(0),
    REDSTONE(0),
    REDSTONE_TORCH(0),
    EMERALD(0),
    DIAMOND(0),
    GOLD_INGOT(0),
    IRON_INGOT(0),
    STICK(0),
    BLAZE_ROD(0),
    GLOWSTONE_DUST(0),
    GUNPOWDER(0),
    SUGAR(0),
    INK_SAC(0),
    GLOW_INK_SAC(0),
    BONE_MEAL(0),
    LAPIS_LAZULI(0),
    COCOA_BEANS(0),
    AMETHYST_SHARD(0),
    PRISMARINE_CRYSTALS(0),
    SLIME_BALL(0),
    MAGMA_CREAM(0),
    NETHERITE_INGOT(0),
    APPLE(0),
    GOLDEN_APPLE(0),
    ENCHANTED_GOLDEN_APPLE(0),
    NETHER_STAR(0),
    DRAGON_EGG(0),
    ELYTRA(432),
    TOTEM_OF_UNDYING(0),
    HEART_OF_THE_SEA(0),
    BEACON(0),
    CONDUIT(0),
    END_CRYSTAL(0),
    TRIDENT(250),
    MACE(500),
    MUSIC_DISC_CAT(0),
    WOODEN_SWORD(59),
    STONE_SWORD(131),
    IRON_SWORD(250),
    GOLDEN_SWORD(32),
    DIAMOND_SWORD(1561),
    NETHERITE_SWORD(2031),
    DIAMOND_PICKAXE(1561),
    NETHERITE_PICKAXE(2031),
    BOW(384),
    CROSSBOW(465),
    SHIELD(336),
    DIAMOND_HELMET(363),
    DIAMOND_CHESTPLATE(528),
    DIAMOND_LEGGINGS(495),
    DIAMOND_BOOTS(429),
    WHITE_WOOL(0),
    ORANGE_WOOL(0),
    MAGENTA_WOOL(0),
    LIGHT_BLUE_WOOL(0),
    YELLOW_WOOL(0),
    LIME_WOOL(0),
    PINK_WOOL(0),
    GRAY_WOOL(0),
    LIGHT_GRAY_WOOL(0),
    CYAN_WOOL(0),
    PURPLE_WOOL(0),
    BLUE_WOOL(0),
    BROWN_WOOL(0),
    GREEN_WOOL(0),
    RED_WOOL(0),
    BLACK_WOOL(0),
    WHITE_STAINED_GLASS_PANE(0),
    ORANGE_STAINED_GLASS_PANE(0),
    MAGENTA_STAINED_GLASS_PANE(0),
    LIGHT_BLUE_STAINED_GLASS_PANE(0),
    YELLOW_STAINED_GLASS_PANE(0),
    LIME_STAINED_GLASS_PANE(0),
    PINK_STAINED_GLASS_PANE(0),
    GRAY_STAINED_GLASS_PANE(0),
    LIGHT_GRAY_STAINED_GLASS_PANE(0),
    CYAN_STAINED_GLASS_PANE(0),
    PURPLE_STAINED_GLASS_PANE(0),
    BLUE_STAINED_GLASS_PANE(0),
    BROWN_STAINED_GLASS_PANE(0),
    GREEN_STAINED_GLASS_PANE(0),
    RED_STAINED_GLASS_PANE(0),
    BLACK_STAINED_GLASS_PANE(0),
    WHITE_DYE(0),
    ORANGE_DYE(0),
    MAGENTA_DYE(0),
    LIGHT_BLUE_DYE(0),
    YELLOW_DYE(0),
    LIME_DYE(0),
    PINK_DYE(0),
    GRAY_DYE(0),
    LIGHT_GRAY_DYE(0),
    CYAN_DYE(0),
    PURPLE_DYE(0),
    BLUE_DYE(0),
    BROWN_DYE(0),
    GREEN_DYE(0),
    RED_DYE(0),
    BLACK_DYE(0),
    WHITE_CONCRETE(0),
    ORANGE_CONCRETE(0),
    MAGENTA_CONCRETE(0),
    LIGHT_BLUE_CONCRETE(0),
    YELLOW_CONCRETE(0),
    LIME_CONCRETE(0),
    PINK_CONCRETE(0),
    GRAY_CONCRETE(0),
    LIGHT_GRAY_CONCRETE(0),
    CYAN_CONCRETE(0),
    PURPLE_CONCRETE(0),
    BLUE_CONCRETE(0),
    BROWN_CONCRETE(0),
    GREEN_CONCRETE(0),
    RED_CONCRETE(0),
    BLACK_CONCRETE(0);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public int getId() {
        return ordinal();
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Like getMaterial, ignoring case, spaces and a minecraft: prefix. */
    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase().replace("MINECRAFT:", "").replaceAll("\\s+", "_"));
    }
}
