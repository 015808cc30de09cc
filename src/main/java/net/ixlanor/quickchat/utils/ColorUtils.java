package net.ixlanor.quickchat.utils;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import net.md_5.bungee.api.ChatColor;

/**
 * Color code helpers for chat text.
 */
public final class ColorUtils {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern UNPARSED_PATTERN = Pattern.compile("(?i)&#[0-9a-f]{6}|&[0-9a-fk-orx]");

    /**
     * The 16 legacy chat colors, the only ones a client without hex support shows.
     */
    private static final ChatColor[] LEGACY_COLORS = {
            ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA,
            ChatColor.DARK_RED, ChatColor.DARK_PURPLE, ChatColor.GOLD, ChatColor.GRAY,
            ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN, ChatColor.AQUA,
            ChatColor.RED, ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE
    };

    private ColorUtils() {
    }

    /**
     * Turns "&#RRGGBB" into the §x§R§R§G§G§B§B form (or the nearest legacy color when hex is not
     * supported), then every "&" code into its "§" form.
     */
    public static String colorize(String text) {
        String hexed = HEX_PATTERN.matcher(text).replaceAll(match -> Matcher.quoteReplacement(
                isSupportsHex() ? ChatColor.of("#" + match.group(1)).toString() : nearestLegacyColor(match.group(1)).toString()));
        return ChatColor.translateAlternateColorCodes('&', hexed);
    }

    /**
     * Drops the "&" and "&#RRGGBB" codes of a player who may not use colors.
     */
    public static String stripUnparsedColors(String text) {
        return UNPARSED_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * Cuts every run of one character longer than max down to max, so "heeeeey" with 3 gives
     * "heeey". A "&#RRGGBB" code is kept whole, so "&#FF0000" stays a color.
     */
    public static String reduceRepeatedCharacters(String text, int max) {
        StringBuilder result = new StringBuilder(text.length());
        Matcher hex = HEX_PATTERN.matcher(text);
        int run = 0;
        for (int i = 0; i < text.length(); i++) {
            if (hex.region(i, text.length()).lookingAt()) {
                result.append(hex.group());
                i = hex.end() - 1;
                run = 0;
                continue;
            }
            char c = text.charAt(i);
            run = (i > 0 && text.charAt(i - 1) == c) ? run + 1 : 1;
            if (run <= max) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Lower-cases a message of at least minLength characters whose letters are at least percent
     * upper case.
     */
    public static String convertUppercase(String text, int percent, int minLength) {
        if (text.length() < minLength) {
            return text;
        }
        int letters = 0;
        int upper = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }
        if (letters > 0 && upper * 100 >= percent * letters) {
            return text.toLowerCase();
        }
        return text;
    }

    /**
     * Whether the server shows hex colors, as detected by Quickchat at startup.
     */
    public static boolean isSupportsHex() {
        return Quickchat.getInstance().isHexEnabled();
    }

    /**
     * Gives the JSON name (such as "dark_aqua") of the legacy color nearest to a hex color written
     * as six digits without "#".
     */
    public static String approximateHexToChatColorName(String hex) {
        return nearestLegacyColor(hex).getName();
    }

    /**
     * The legacy color at the smallest RGB distance from the six-digit hex color.
     */
    private static ChatColor nearestLegacyColor(String hex) {
        int rgb = Integer.parseInt(hex, 16);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        ChatColor nearest = ChatColor.WHITE;
        int best = Integer.MAX_VALUE;
        for (ChatColor color : LEGACY_COLORS) {
            Color c = color.getColor();
            int dr = r - c.getRed();
            int dg = g - c.getGreen();
            int db = b - c.getBlue();
            int distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                nearest = color;
            }
        }
        return nearest;
    }
}
