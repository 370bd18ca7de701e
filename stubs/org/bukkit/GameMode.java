package org.bukkit;

/** Stand-in for the server API's GameMode: the modes a player can be in. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
