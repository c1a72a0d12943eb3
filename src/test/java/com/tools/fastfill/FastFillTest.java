/*
 * Drives the fastfill command end to end through a Server built with three players, feeding it
 * console lines and advancing ticks by hand. Each test then checks the world's block counts, the
 * drops and the messages each sender received. Steve is made operator before every test, Alex
 * never is, and Bob only where a test ops him, so permission and progress rules can be told apart.
 * Fills advance batch by batch as the server ticks, so every check follows enough ticks for the
 * queued work to run.
 */
package com.tools.fastfill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test runs the plug-in as the stand-in server loads it from plugin.yml, ticking the server itself. */
class FastFillTest {

    // 100 × 50 × 100: 32 regions of 15,625 blocks, three to a batch.
    private static final String BIG = " 0 0 0 99 49 99 stone";
    /**
     * Blocks placed by one batch: 3 × 15,625 = 46,875, which is 9.375% of the 500,000-block box
     * and shows as 9% in the progress message.
     */
    private static final int ONE_BATCH = 3 * 15_625;

    private Server server;
    private World world;

    @BeforeEach
    void start() throws Exception {
        // Building the server makes it the one Bukkit returns and enables the plug-in, so each
        // test starts with an empty world and fresh players.
        server = new Server("Steve", "Alex", "Bob");
        world = server.world;
        // Steve needs operator status to pass the permission check, so the console grants it
        // first.
        server.runLine("op Steve");
    }

    private void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }

    private List<String> messages(String name) { return server.getPlayer(name).messages; }

    /**
     * Most recent message; throws if the player has received none.
     */
    private String last(String name) { return messages(name).get(messages(name).size() - 1); }

    /**
     * Air is never stored in the world's counts, so a material that is absent reads as zero.
     */
    private int count(Material m) { return world.count().getOrDefault(m, 0); }

    /**
     * Places a block straight into the world without going through the plug-in, to set up what a
     * fill finds.
     */
    private void set(int x, int y, int z, Material m) { world.getBlockAt(x, y, z).setBlockData(Bukkit.createBlockData(m), false); }

    @Test
    void replaceWithRelativeCoordinates() {
        // Steve stands at 0 64 0, so this covers x and z 0..4 and y 64..68: 5 × 5 × 5 = 125
        // blocks, with 4 68 4 as the far corner.
        server.runLine("Steve /fastfill ~ ~ ~ ~4 ~4 ~4 stone");
        ticks(10);
        assertEquals(Map.of(Material.STONE, 125), world.count());
        assertEquals(Material.STONE, world.getBlockAt(4, 68, 4).getType());
        assertEquals("§a填充完成！共 125 个方块。", last("Steve"));
    }

    @Test
    void keepReplacesOnlyAir() {
        set(1, 1, 1, Material.DIRT);
        server.runLine("Steve /fastfill 0 0 0 2 2 2 stone keep");
        ticks(10);
        assertEquals(Material.DIRT, world.getBlockAt(1, 1, 1).getType());
        // Of the 27 blocks in 0..2, the dirt block is kept, which leaves 26 for stone.
        assertEquals(26, count(Material.STONE));
    }

    @Test
    void destroyDropsOldBlocksThenFills() {
        set(1, 1, 1, Material.DIRT);
        set(2, 2, 2, Material.DIRT);
        server.runLine("Steve /fastfill 0 0 0 2 2 2 glass destroy");
        ticks(10);
        assertEquals(Map.of(Material.GLASS, 27), world.count());
        // Each non-air block is broken before it is replaced, so both dirt blocks show up as drops
        // and all 27 positions end as glass.
        assertEquals(Map.of(Material.DIRT, 2), world.drops);
    }

    @Test
    void outlineFillsOnlyTheFacesOfTheWholeBox() {
        set(15, 15, 15, Material.DIRT);
        server.runLine("Steve /fastfill 0 0 0 29 29 29 stone outline");
        ticks(10);
        // The shell of a 30-block cube: 27,000 minus the 28³ = 21,952 interior, which gives 5,048
        // blocks.
        assertEquals(30 * 30 * 30 - 28 * 28 * 28, count(Material.STONE));
        // Interior blocks are left as they were, whether dirt or air.
        assertEquals(Material.DIRT, world.getBlockAt(15, 15, 15).getType());
        assertEquals(Material.AIR, world.getBlockAt(14, 5, 5).getType());
    }

    @Test
    void hollowFillsTheFacesAndEmptiesTheInside() {
        server.runLine("Steve /fastfill 0 0 0 29 29 29 dirt");
        ticks(10);
        // Over a box already full of dirt, hollow has to clear the 21,952 interior blocks, so only
        // the 5,048 stone shell blocks remain.
        server.runLine("Steve /fastfill 0 0 0 29 29 29 stone hollow");
        ticks(10);
        assertEquals(Map.of(Material.STONE, 30 * 30 * 30 - 28 * 28 * 28), world.count());
    }

    @Test
    void progressGoesToThePlayerAndOtherOperators() {
        server.runLine("op Bob");
        server.runLine("Steve /fastfill" + BIG);
        // After three ticks one batch has run; Steve gets the plain progress line, Bob as another
        // operator gets it under Steve's name, and Alex gets nothing.
        ticks(3);
        assertEquals("§a已填充 46875 个方块（进度 9%）", last("Steve"));
        assertEquals(List.of("§7Steve：已填充 46875 个方块（进度 9%）"), messages("Bob"));
        assertEquals(List.of(), messages("Alex"));
    }

    @Test
    void cancelAndStopEndTheRunningFill() {
        // The same scenario runs once per word, so the second round also shows that a cancelled
        // fill frees the player to start a new one.
        for (String word : new String[]{"cancel", "stop"}) {
            server.runLine("Steve /fastfill" + BIG);
            ticks(5);
            // A second fill while one is still running is refused.
            server.runLine("Steve /fastfill" + BIG);
            assertEquals("§c你已有正在执行的填充任务，请等待完成。", last("Steve"));
            server.runLine("Steve /fastfill " + word);
            assertEquals("§a已取消填充任务。", last("Steve"));
            ticks(20);
            // Only the batch placed before the cancel remains, and the 20 extra ticks show no
            // later batch runs; the second round refills the same blocks, so the count stays at
            // 46,875.
            assertEquals(ONE_BATCH, count(Material.STONE));
        }
        // Both fills are cancelled by now, so a third cancel finds nothing to stop.
        server.runLine("Steve /fastfill cancel");
        assertEquals("§c当前没有正在执行的填充任务。", last("Steve"));
    }

    @Test
    void tabCompletion() {
        var steve = server.getPlayer("Steve");
        // The trailing tab keeps an empty last word, so the completer is asked for the first
        // argument with an empty prefix.
        assertEquals(List.of("cancel", "stop"), server.dispatch(steve, "fastfill \t"));
        assertEquals(List.of("~"), server.dispatch(steve, "fastfill 1 2 \t"));
        assertEquals(List.of("air", "stone", "dirt", "glass", "oak_planks", "tnt"), server.dispatch(steve, "fastfill 1 2 3 4 5 6 \t"));
        // A capital H still matches hollow, so the mode prefix is compared without regard to case.
        assertEquals(List.of("hollow"), server.dispatch(steve, "fastfill 1 2 3 4 5 6 stone H\t"));
    }

    @Test
    void quittingCancelsTheFill() {
        server.runLine("Steve /fastfill" + BIG);
        ticks(5);
        // Kicking sends a PlayerQuitEvent; the plug-in has to cancel Steve's fill there, or later
        // batches would add stone.
        server.runLine("kick Steve");
        ticks(20);
        assertEquals(ONE_BATCH, count(Material.STONE));
    }

    @Test
    void disablingCancelsEveryFill() {
        server.runLine("op Bob");
        server.runLine("Steve /fastfill" + BIG);
        // Bob's box at y 100..149 does not overlap Steve's, so the stone and glass counts belong
        // to one fill each.
        server.runLine("Bob /fastfill 0 100 0 99 149 99 glass");
        ticks(5);
        // Stopping disables the plug-in, and the ticks after it show that each fill ended after
        // its first batch.
        server.stop();
        ticks(20);
        assertEquals(Map.of(Material.STONE, ONE_BATCH, Material.GLASS, ONE_BATCH), world.count());
    }

    @Test
    void refusedCommandsLeaveTheWorldAlone() {
        // With no player name in front, the console sends the command.
        server.runLine("fastfill 0 0 0 1 1 1 stone");
        assertEquals("§c仅玩家可以使用此指令。", server.getConsoleSender().messages.get(0));
        server.runLine("Alex /fastfill 0 0 0 1 1 1 stone");
        assertEquals("§c你没有权限使用此指令。", last("Alex"));
        // Each case is refused before any block changes: 100 × 6 × 100 = 60,000 TNT blocks is over
        // 50,000, 1000 × 384 × 1000 is over 50 million, and y -65 and 320 lie outside -64..319.
        String[][] cases = {
            {"0 0 0 1 1 1", "§c用法: /fastfill <x1> <y1> <z1> <x2> <y2> <z2> <方块> [模式]（/fastfill cancel 可取消进行中的填充）"},
            {"0 0 ~x 1 1 1 stone", "§c坐标参数无效，应为整数或 ~ 相对坐标。"},
            {"0 0 0 1 1 1 diamond", "§c未知方块: diamond"},
            {"0 0 0 1 1 1 stone sideways", "§c无效填充模式: sideways（可选 replace / keep / destroy / outline / hollow）"},
            {"0 0 0 99 5 99 tnt", "§cTNT 单次最多只能填充 50000 个方块（本次 60000 个）。"},
            {"0 -64 0 999 319 999 stone", "§c单次 fastfill 最多只能填充 5000 万个方块。"},
            {"0 -65 0 1 1 1 stone", "§cY 坐标超出世界高度范围（-64 ~ 319）。"},
            {"0 318 0 1 320 1 stone", "§cY 坐标超出世界高度范围（-64 ~ 319）。"},
        };
        for (String[] c : cases) {
            server.runLine("Steve /fastfill " + c[0]);
            assertEquals(c[1], last("Steve"), c[0]);
        }
        ticks(10);
        // The world stays empty after ticking, so none of the refused commands queued any work.
        assertTrue(world.count().isEmpty());
    }
}
