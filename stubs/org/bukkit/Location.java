package org.bukkit;

/** Stand-in for the server API's Location: a point in a world. */
public record Location(World world, double x, double y, double z) {

    @Override
    public String toString() {
        return world.getName() + " (" + x + ", " + y + ", " + z + ")";
    }
}
