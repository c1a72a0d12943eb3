// Stand-in for the Paper API: static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server; }

    public static RegionScheduler getRegionScheduler() { return server; }

    public static BlockData createBlockData(Material material) { return new BlockData(material); }

    /** Takes "stone" or "minecraft:stone"; an unknown name or an item that is not a block throws. */
    public static BlockData createBlockData(String data) {
        String key = data.startsWith("minecraft:") ? data.substring("minecraft:".length()) : data;
        for (Material m : Material.values())
            if (m.isBlock() && !m.isLegacy() && m.getKey().getKey().equals(key)) return createBlockData(m);
        throw new IllegalArgumentException("Could not parse data: " + data);
    }
}
