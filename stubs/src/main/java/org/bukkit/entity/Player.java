// Stand-in for the Paper API: a player in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    /**
     * Each Player object gets a fresh random UUID, while a real player's stays the same.
     */
    private final UUID uuid = UUID.randomUUID();
    private final World world;
    private final Location location;

    public Player(String name, World world, Location location) {
        super(name, false);
        this.world = world;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }

    public World getWorld() { return world; }

    public Location getLocation() { return location; }
}
