package org.bukkit;

import java.util.Locale;

/** Stand-in for the server API's Material: the item types that the plug-in and config.yml name. */
public enum Material {
    ARROW, BARRIER, BOOK, CHEST, ENDER_PEARL, GRASS_BLOCK, IRON_SWORD, PLAYER_HEAD, SAND, STONE;

    /** Finds a material by name, ignoring case; null when there is none of that name. */
    public static Material matchMaterial(String name) {
        try {
            // A "minecraft:" prefix is not stripped here, unlike Bukkit's matchMaterial.
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
