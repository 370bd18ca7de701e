package com.elnotor.myworlds;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * Keys under which the menus store data on their items. A key needs the plug-in, so they are set
 * in onEnable rather than when the class loads.
 */
public final class NamespacedKeys {

    /** The action a menu item carries, read back when it is clicked. */
    public static NamespacedKey ACTION_KEY;

    private NamespacedKeys() {
    }

    /**
     * Must run before any menu item is built or read; until then ACTION_KEY is null.
     */
    public static void init(Plugin plugin) {
        ACTION_KEY = new NamespacedKey(plugin, "action");
    }
}
