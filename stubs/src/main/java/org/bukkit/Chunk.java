// Stand-in for the Paper API: a 16 × 16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    /** x and z lie within the chunk, 0 to 15. */
    public Block getBlock(int x, int y, int z) { return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z); }
}
