// Stand-in for the Paper API: a world of heights -64 to 319, all air at the start, blocks kept sparsely.
package org.bukkit;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

public class World {
    private record Pos(int x, int y, int z) {}

    /** Drops of broken blocks, by material. */
    public final Map<Material, Integer> drops = new EnumMap<>(Material.class);
    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public int getMinHeight() { return -64; }

    /** Exclusive. */
    public int getMaxHeight() { return 320; }

    public Chunk getChunkAt(int x, int z) {
        // A fetched chunk stays loaded for good here, whereas Paper unloads chunks that nothing
        // holds.
        loadedChunks.add(chunkKey(x, z));
        return new Chunk(this, x, z);
    }

    /**
     * The future is already complete, whereas Paper may complete it later, once the chunk is
     * loaded or generated.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }

    private static long chunkKey(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), type);
    }

    /** The non-air blocks counted by material. */
    public Map<Material, Integer> count() {
        Map<Material, Integer> out = new EnumMap<>(Material.class);
        for (Material m : blocks.values()) out.merge(m, 1, Integer::sum);
        return out;
    }
}
