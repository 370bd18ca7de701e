package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** Stand-in for the server API's NamespacedKey: a key made unique by the plug-in's name. */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        // The key is kept as given, not lower-cased or checked as in Bukkit.
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
