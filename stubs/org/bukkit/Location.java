// Stand-in for Paper's org.bukkit.Location (1.20.4 API): only what DuskTrade and the stand-in server call.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }

    public double distanceSquared(Location other) {
        // Null location or world: NullPointerException here, IllegalArgumentException in Paper.
        if (!world.equals(other.world)) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + other.world.getName());
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }
}
