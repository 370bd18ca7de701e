package org.bukkit.event;

/** Stand-in for the server API's Listener: an object whose @EventHandler methods get events. */
public interface Listener {
}
