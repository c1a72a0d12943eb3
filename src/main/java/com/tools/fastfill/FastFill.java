/*
 * Runs the /fastfill command for players. It parses a box and a block, rejects requests that are
 * too large or outside the world's height, and splits the box into small regions. A repeating task
 * then places blocks over many server ticks. Each run hands regions to fillRegion, which schedules
 * per-chunk work that writes blocks in the chosen mode, and it asks for chunk loads ahead of time.
 * ffTasks holds at most one running task per player; cancel commands, completion, errors, player
 * quit and cancelAll each remove and cancel entries.
 */
package com.tools.fastfill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /fastfill 指令：
 * 用法: /fastfill <x1> <y1> <z1> <x2> <y2> <z2> <方块> [模式]
 * 支持使用 ~ 代表玩家当前坐标，例如：/fastfill ~ ~ ~ ~10 ~5 ~ stone outline
 * 可用模式：
 *   replace  — 替换区域内所有方块（默认）
 *   keep     — 仅替换空气方块，不触动已有实体方块
 *   destroy  — 先破坏原方块（掉落物）再填充
 *   outline  — 仅填充区域边界（长方体六个面），中心保持不变
 *   hollow   — 边界填充方块，内部全部清为空气
 * 使用 /fastfill cancel 或 /fastfill stop 可取消本人正在进行的填充任务。
 * 单玩家只能同时执行一个 fastfill；跨帧分批执行、区块预加载、摘要广播。
 */
public final class FastFill implements Listener {

    public static final String PERMISSION = "fastfill.use";

    // fastfill 单次体积 >20000 时按区域递归细分，直到每段 ≤20000
    private static final long FF_MAX_VOLUME = 20_000;
    // 每批处理的总方块数
    private static final long FF_BLOCKS_PER_BATCH = 32_768;
    // 每批任务间隔 3 server tick
    private static final long FF_BATCH_INTERVAL_TICKS = 3;
    // 每次递归时沿各轴等分的小区域边长上限，controls subdivision depth
    private static final int FF_CHUNK_SIZE = 27;
    // 单次 fastfill 最大体积硬上限，超过直接拒绝
    private static final long FF_MAX_TOTAL = 50_000_000L;
    // TNT 类方块的单次体积上限
    private static final long FF_MAX_TNT_VOLUME = 50_000L;
    // 每隔多少个区域预加载一次未来区域的区块
    private static final int FF_PRELOAD_REGIONS = 16;

    private final JavaPlugin plugin;
    private final Sched sched;
    /**
     * Running task per player UUID. handle reads it to refuse a second fill, and removes from it
     * on cancel, completion and error, as do onPlayerQuit and cancelAll.
     */
    private final Map<UUID, Sched.Handle> ffTasks = new ConcurrentHashMap<>();

    FastFill(JavaPlugin plugin, Sched sched) {
        this.plugin = plugin;
        this.sched = sched;
    }

    // ── 命令处理 ──────────────────────────────────────────────────────

    public boolean handle(CommandSender sender, String[] args) {
        // Console and command blocks are refused; the pattern binding gives p for everything
        // below.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§c仅玩家可以使用此指令。");
            return true;
        }

        // /fastfill cancel|stop — 取消自己的填充任务
        if (args.length >= 1 && (args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("stop"))) {
            // Cancel is handled before the permission check, so any player can stop their own fill
            // without fastfill.use.
            Sched.Handle t = ffTasks.remove(p.getUniqueId());
            if (t == null) {
                p.sendMessage("§c当前没有正在执行的填充任务。");
            } else {
                cancelTask(t);
                p.sendMessage("§a已取消填充任务。");
                plugin.getLogger().info("[FastFill] " + p.getName() + " 取消了 fastfill 任务");
            }
            return true;
        }

        if (!p.hasPermission(PERMISSION)) {
            p.sendMessage("§c你没有权限使用此指令。");
            return true;
        }

        // Six coordinates and a block are required; the mode is the optional eighth argument and
        // any later arguments are ignored.
        if (args.length < 7) {
            p.sendMessage("§c用法: /fastfill <x1> <y1> <z1> <x2> <y2> <z2> <方块> [模式]（/fastfill cancel 可取消进行中的填充）");
            return true;
        }

        // Enforces one fill per player; the entry is added only after the task is scheduled at the
        // end of this method.
        if (ffTasks.containsKey(p.getUniqueId())) {
            p.sendMessage("§c你已有正在执行的填充任务，请等待完成。");
            return true;
        }

        Location loc = p.getLocation();

        int x1, y1, z1, x2, y2, z2;
        try {
            // Relative values resolve against the player's block position; any bad coordinate
            // aborts the whole command through the shared catch.
            x1 = parseCoord(args[0], loc.getBlockX());
            y1 = parseCoord(args[1], loc.getBlockY());
            z1 = parseCoord(args[2], loc.getBlockZ());
            x2 = parseCoord(args[3], loc.getBlockX());
            y2 = parseCoord(args[4], loc.getBlockY());
            z2 = parseCoord(args[5], loc.getBlockZ());
        } catch (NumberFormatException ex) {
            p.sendMessage("§c坐标参数无效，应为整数或 ~ 相对坐标。");
            return true;
        }

        String block = args[6];
        String mode  = args.length >= 8 ? args[7] : null;

        BlockData data;
        try {
            // Lowercased before parsing, so "STONE" and "stone" give the same BlockData.
            data = Bukkit.createBlockData(block.toLowerCase());
        } catch (IllegalArgumentException ex) {
            p.sendMessage("§c未知方块: " + block);
            return true;
        }

        if (mode != null && !isValidFillMode(mode)) {
            p.sendMessage("§c无效填充模式: " + mode + "（可选 replace / keep / destroy / outline / hollow）");
            return true;
        }
        // Lowercased so the exact equals checks in fillRegion match "Keep" or "HOLLOW" typed by
        // the player.
        String fillMode = (mode == null) ? "replace" : mode.toLowerCase();

        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        // The long cast on the first factor makes the whole product long, so 1000×384×1000 =
        // 384,000,000 does not overflow int.
        long totalVol = (long)(maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

        // TNT is checked first against its own 50,000 cap, so a TNT fill of 60,000 blocks is
        // refused even though it is under the general cap.
        if (isTntLike(data.getMaterial()) && totalVol > FF_MAX_TNT_VOLUME) {
            p.sendMessage("§cTNT 单次最多只能填充 " + FF_MAX_TNT_VOLUME + " 个方块（本次 " + totalVol + " 个）。");
            plugin.getLogger().warning("[FastFill] " + p.getName() + " 的 fastfill TNT 体积 " + totalVol + " 超过上限 " + FF_MAX_TNT_VOLUME + "，已拒绝。");
            return true;
        }
        if (totalVol > FF_MAX_TOTAL) {
            // 50,000,000 / 10,000 = 5000, shown in units of ten thousand.
            p.sendMessage("§c单次 fastfill 最多只能填充 " + (FF_MAX_TOTAL / 10_000) + " 万个方块。");
            return true;
        }

        World world = p.getWorld();
        // getMaxHeight is exclusive, so the highest allowed y is one below it.
        if (minY < world.getMinHeight() || maxY > world.getMaxHeight() - 1) {
            p.sendMessage("§cY 坐标超出世界高度范围（" + world.getMinHeight() + " ~ " + (world.getMaxHeight() - 1) + "）。");
            return true;
        }

        // 将大区域递归切成小块
        List<int[]> regions = generateFillRegions(minX, minY, minZ, maxX, maxY, maxZ);
        if (regions.isEmpty()) {
            p.sendMessage("§c未生成任何填充区域。");
            return true;
        }

        // Whole-fill bounds, passed to fillRegion so outline and hollow test faces of the full box
        // rather than of each small region.
        final int[] box = {minX, minY, minZ, maxX, maxY, maxZ};
        // One-element arrays let the repeating lambda change state across runs: next region index,
        // blocks counted so far, and whether the progress message went out.
        final int[]  idx         = {0};
        final long[] doneBlocks = {0};
        final boolean[] announced = {false};

        // 启动时预热前 FF_PRELOAD_REGIONS 个区域的区块
        try { preloadChunks(world, regions, 0, FF_PRELOAD_REGIONS); } catch (Exception ignored) {}

        plugin.getLogger().info("[FastFill] " + p.getName() + " 开始 fastfill：世界 " + world.getName()
            + "，区域 " + minX + "," + minY + "," + minZ + " → " + maxX + "," + maxY + "," + maxZ
            + "，方块 " + block + "，模式 " + fillMode
            + "，共 " + totalVol + " 个方块");

        // Runs every FF_BATCH_INTERVAL_TICKS, with the first run one interval after scheduling.
        Sched.Handle task = sched.runAtFixedRate(plugin, () -> {
            // Completion is reported on the run after the one that used the last region, one
            // interval later.
            if (idx[0] >= regions.size()) {
                cancelTask(ffTasks.remove(p.getUniqueId()));
                p.sendMessage("§a填充完成！共 " + totalVol + " 个方块。");
                plugin.getLogger().info("[FastFill] " + p.getName() + " 完成 fastfill：世界 " + world.getName()
                    + "，共 " + totalVol + " 个方块，模式 " + fillMode);
                return;
            }

            // The budget is checked before each region, so a batch always takes at least one
            // region and may overshoot; with regions of 6250 blocks it takes 6 (after 5 the budget
            // is 1518, after the sixth −4732).
            long budget = FF_BLOCKS_PER_BATCH;
            while (budget > 0 && idx[0] < regions.size()) {
                int[] r = regions.get(idx[0]++);
                long vol = (long)(r[3] - r[0] + 1) * (r[4] - r[1] + 1) * (r[5] - r[2] + 1);
                budget -= vol;
                doneBlocks[0] += vol;

                // 每处理 FF_PRELOAD_REGIONS 个区域预热一次，为下一批区域加载区块
                if (idx[0] <= regions.size() - 1 && idx[0] % FF_PRELOAD_REGIONS == 0) {
                    try { preloadChunks(world, regions, idx[0], FF_PRELOAD_REGIONS); } catch (Exception ignored) {}
                }

                try {
                    // An exception here stops the whole fill: the task is cancelled and removed,
                    // and the player sees the message.
                    fillRegion(world, r, box, data, fillMode);
                } catch (Exception ex) {
                    cancelTask(ffTasks.remove(p.getUniqueId()));
                    p.sendMessage("§c填充出错已中止：" + ex.getMessage());
                    plugin.getLogger().warning("[FastFill] " + p.getName() + " fastfill 出错已中止：世界 " + world.getName()
                        + "，区域 " + r[0] + "," + r[1] + "," + r[2] + " → " + r[3] + "," + r[4] + "," + r[5]
                        + "，" + ex.getMessage());
                    return;
                }
            }

            // 首次达到 1% 阈值时广播摘要给管理员
            if (!announced[0] && doneBlocks[0] * 100 >= totalVol * 1) {
                // doneBlocks counts regions handed to fillRegion, not placed blocks; with totalVol
                // 1,000,000 the message fires on the first run where 10,000 or more are counted,
                // and never again.
                announced[0] = true;
                String msg = "§a已填充 " + doneBlocks[0] + " 个方块（进度 " + (doneBlocks[0] * 100 / totalVol) + "%）";
                p.sendMessage(msg);
                notifyAdmins(msg, p);
            }
        }, FF_BATCH_INTERVAL_TICKS, FF_BATCH_INTERVAL_TICKS);

        ffTasks.put(p.getUniqueId(), task);
        return true;
    }

    // ── Tab 补全 ──────────────────────────────────────────────────────

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // First argument offers cancel/stop; arguments two to six offer "~"; the seventh lists
        // block names; the eighth lists modes.
        if (args.length == 1)
            return filterCompletions(new String[]{"cancel", "stop"}, args[0]);
        if (args.length >= 2 && args.length <= 6)
            return filterCompletions(new String[]{"~"}, args[args.length - 1]);
        if (args.length == 7) {
            String prefix = args[6].toLowerCase();
            List<String> out = new ArrayList<>();
            // Offers non-legacy block materials whose namespaced key path starts with the
            // lowercased prefix.
            for (Material m : Material.values()) {
                if (m.isLegacy() || !m.isBlock()) continue;
                String name = m.getKey().getKey();
                if (name.startsWith(prefix)) out.add(name);
            }
            return out;
        }
        if (args.length == 8)
            return filterCompletions(new String[]{"replace", "keep", "destroy", "outline", "hollow"}, args[7]);
        return Collections.emptyList();
    }

    // ── 清理 ──────────────────────────────────────────────────────────

    public void cancelAll() {
        // Called from the plugin's onDisable so no repeating fill outlives the plugin.
        for (Sched.Handle t : ffTasks.values()) cancelTask(t);
        ffTasks.clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // A quitting player's fill is removed and cancelled; cancelTask tolerates a null handle
        // when no fill is running.
        cancelTask(ffTasks.remove(e.getPlayer().getUniqueId()));
    }

    // ── 工具 ──────────────────────────────────────────────────────────

    private static boolean isTntLike(Material material) {
        // Only the TNT material gets the smaller volume cap.
        return material == Material.TNT;
    }

    private boolean isValidFillMode(String mode) {
        // Case-insensitive, matching the lowercasing applied to the chosen mode.
        switch (mode.toLowerCase()) {
            case "replace":
            case "keep":
            case "destroy":
            case "outline":
            case "hollow":
                return true;
            default:
                return false;
        }
    }

    private List<String> filterCompletions(String[] options, String prefix) {
        String p = prefix.toLowerCase();
        List<String> out = new ArrayList<>();
        // Case-insensitive prefix match that keeps each option's original spelling.
        for (String o : options) if (o.toLowerCase().startsWith(p)) out.add(o);
        return out;
    }

    private int parseCoord(String arg, int base) {
        // "~" gives base, "~5" with base 10 gives 15, "~-3" gives 7; text without "~" is absolute,
        // and parse errors reach handle as NumberFormatException.
        if (arg.startsWith("~")) {
            String off = arg.substring(1);
            return off.isEmpty() ? base : base + Integer.parseInt(off);
        }
        return Integer.parseInt(arg);
    }

    private void cancelTask(Sched.Handle t) { if (t != null) t.cancel(); }

    private void notifyAdmins(String msg, Player exclude) {
        // Removes a leading green colour code and prefixes gray plus the player's name; only
        // online operators other than that player receive it.
        String fmt = "§7" + exclude.getName() + "：" + msg.replaceFirst("^§a", "");
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (!o.equals(exclude) && o.isOp()) o.sendMessage(fmt);
        }
    }

    /** 将区域递归切分为体积 <= FF_MAX_VOLUME 的小块；每块调用一次 fillRegion */
    private List<int[]> generateFillRegions(int minX, int minY, int minZ,
                                            int maxX, int maxY, int maxZ) {
        List<int[]> regions = new ArrayList<>();
        int dx = maxX - minX + 1, dy = maxY - minY + 1, dz = maxZ - minZ + 1;
        long vol = (long)dx * dy * dz;

        // Small boxes are returned whole; this is also where every recursive call ends.
        if (vol <= FF_MAX_VOLUME) {
            regions.add(new int[]{minX, minY, minZ, maxX, maxY, maxZ});
            return regions;
        }

        // 沿每轴按 FF_CHUNK_SIZE 等分递归细分
        int segX = Math.max(1, (int)Math.ceil((double)dx / FF_CHUNK_SIZE));
        int segY = Math.max(1, (int)Math.ceil((double)dy / FF_CHUNK_SIZE));
        int segZ = Math.max(1, (int)Math.ceil((double)dz / FF_CHUNK_SIZE));
        int sizeX = (int)Math.ceil((double)dx / segX);
        int sizeY = (int)Math.ceil((double)dy / segY);
        int sizeZ = (int)Math.ceil((double)dz / segZ);

        for (int ix = 0; ix < segX; ix++) {
            int xs = minX + ix * sizeX;
            // Clamped to maxX so the last piece may be shorter, e.g. 40 wide with size 20 stays
            // exact but 41 gives 14+14+13.
            int xe = Math.min(minX + (ix + 1) * sizeX - 1, maxX);
            for (int iy = 0; iy < segY; iy++) {
                int ys = minY + iy * sizeY;
                int ye = Math.min(minY + (iy + 1) * sizeY - 1, maxY);
                for (int iz = 0; iz < segZ; iz++) {
                    int zs = minZ + iz * sizeZ;
                    int ze = Math.min(minZ + (iz + 1) * sizeZ - 1, maxZ);
                    regions.addAll(generateFillRegions(xs, ys, zs, xe, ye, ze));
                }
            }
        }
        return regions;
    }

    /** 预加载 [start, start+count) 范围内所有区域覆盖的区块 */
    private void preloadChunks(World world, List<int[]> regions, int start, int count) {
        // Deduplicates chunk columns shared by neighbouring regions so each is requested once per
        // call.
        Set<Long> seen = new HashSet<>();
        int end = Math.min(regions.size(), start + count);
        for (int i = start; i < end; i++) {
            int[] r = regions.get(i);
            for (int cx = r[0] >> 4; cx <= r[3] >> 4; cx++) {
                for (int cz = r[2] >> 4; cz <= r[5] >> 4; cz++) {
                    // cz is masked to 32 bits so a negative cz does not sign-extend over cx in the
                    // upper half.
                    long key = ((long)cx << 32) | (cz & 0xFFFFFFFFL);
                    // Requests the load without waiting; the returned future is discarded.
                    if (seen.add(key)) world.getChunkAtAsync(cx, cz);
                }
            }
        }
    }

    /** 填充单个小区域，按区块调度到对应 region 线程执行，区块未加载则跳过 */
    private void fillRegion(World world, int[] r, int[] box, BlockData data, String mode) {
        int minX = r[0], minY = r[1], minZ = r[2];
        int maxX = r[3], maxY = r[4], maxZ = r[5];
        boolean keep     = mode.equals("keep");
        boolean destroy  = mode.equals("destroy");
        boolean outline  = mode.equals("outline");
        boolean hollow   = mode.equals("hollow");
        boolean needBoundary = outline || hollow;

        // hollow 模式预建 AIR 数据，避免每个内部方块重复建 BlockData
        final BlockData air = hollow ? Bukkit.createBlockData(Material.AIR) : null;

        // Walks every chunk column the region touches; >>4 floors, so x −1 maps to chunk −1 and x
        // 10..40 maps to chunks 0..2.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                final int ccx = cx, ccz = cz;
                // 调度到区块所在 region 线程，内部检查区块是否已加载
                sched.runAtRegion(plugin, world, cx << 4, cz << 4, () -> {
                    Chunk chunk = world.getChunkAt(ccx, ccz);
                    if (!chunk.isLoaded()) return;
                    // Intersects the region with this chunk's 16 columns, e.g. region x 10..40 in
                    // chunk 1 gives 16..31.
                    int x0 = Math.max(minX, ccx << 4), x1 = Math.min(maxX, (ccx << 4) + 15);
                    int z0 = Math.max(minZ, ccz << 4), z1 = Math.min(maxZ, (ccz << 4) + 15);
                    for (int x = x0; x <= x1; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            for (int z = z0; z <= z1; z++) {
                                // Modes are tested in order keep, destroy, outline/hollow, then
                                // replace as the fallback. The false argument skips physics
                                // updates for placed blocks.
                                if (keep) {
                                    // x & 15 gives the chunk-local index even for negative x, e.g.
                                    // −1 & 15 = 15.
                                    Block b = chunk.getBlock(x & 15, y, z & 15);
                                    // Only blocks whose type is exactly AIR are filled.
                                    if (b.getType() == Material.AIR)
                                        b.setBlockData(data, false);
                                } else if (destroy) {
                                    Block b = chunk.getBlock(x & 15, y, z & 15);
                                    // The old block is broken with its drops first, then the new
                                    // data is set.
                                    b.breakNaturally();
                                    b.setBlockData(data, false);
                                } else if (needBoundary) {
                                    // A block is on the boundary when any coordinate equals a face
                                    // of the full box; outline leaves other blocks alone while
                                    // hollow sets them to air.
                                    boolean boundary = (x == box[0] || x == box[3]
                                                     || y == box[1] || y == box[4]
                                                     || z == box[2] || z == box[5]);
                                    if (boundary)
                                        chunk.getBlock(x & 15, y, z & 15).setBlockData(data, false);
                                    else if (hollow)
                                        chunk.getBlock(x & 15, y, z & 15).setBlockData(air, false);
                                } else {
                                    chunk.getBlock(x & 15, y, z & 15).setBlockData(data, false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
