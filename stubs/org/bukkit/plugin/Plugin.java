package org.bukkit.plugin;

/** Stand-in for the server API's Plugin: a loaded plug-in, found by its name. */
public interface Plugin {

    String getName();

    boolean isEnabled();
}
