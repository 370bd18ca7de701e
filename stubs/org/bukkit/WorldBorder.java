package org.bukkit;

/** Stand-in for the server API's WorldBorder: a square border with a centre and a full width. */
public final class WorldBorder {

    private double centerX;
    private double centerZ;
    private double size = 60_000_000;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "centre (" + centerX + ", " + centerZ + ") size " + size;
    }
}
