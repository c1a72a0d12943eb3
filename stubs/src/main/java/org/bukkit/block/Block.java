// Stand-in for the Paper API: one block of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return world.getType(x, y, z); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setType(x, y, z, data.getMaterial()); }

    /** Turns the block into air and records one drop of its material. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type == Material.AIR) return false;
        world.drops.merge(type, 1, Integer::sum);
        world.setType(x, y, z, Material.AIR);
        return true;
    }
}
