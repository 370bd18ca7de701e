package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server API's World: a loaded world with a border, game rules, PvP, a spawn
 * and a surface at one height everywhere.
 */
public final class World {

    private final String name;
    private final int surfaceHeight;
    private final WorldBorder border = new WorldBorder();
    private final Map<GameRule<?>, Object> gameRules = new LinkedHashMap<>();
    private boolean pvp = true;
    private Location spawn;

    public World(String name, int surfaceHeight) {
        this.name = name;
        this.surfaceHeight = surfaceHeight;
        this.spawn = new Location(this, 0, surfaceHeight + 1, 0);
    }

    public String getName() {
        return name;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public boolean getPVP() {
        return pvp;
    }

    /**
     * Every column gives the same fixed height here, unlike Bukkit, which looks up the highest
     * non-air block at that x and z.
     */
    public int getHighestBlockYAt(int x, int z) {
        return surfaceHeight;
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    public Location getSpawnLocation() {
        return spawn;
    }

    @Override
    public String toString() {
        return name + ": pvp " + (pvp ? "on" : "off") + ", border " + border + ", rules " + gameRules + ", spawn " + spawn;
    }
}
