/*
 * Plugin entry point that wires the fastfill command, its tab completion and the quit listener to
 * one FastFill instance, and cancels every running fill when the plugin is disabled.
 */
package com.tools.fastfill;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class FastFillPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Scheduler shared with FastFill for batch tasks and per-chunk work.
     */
    private final Sched sched = new Sched();
    private FastFill fastFill;

    @Override
    public void onEnable() {
        fastFill = new FastFill(this, sched);
        getCommand("fastfill").setExecutor(this);
        getCommand("fastfill").setTabCompleter(this);
        // Registers FastFill for quit events so leaving players' fills are cancelled.
        getServer().getPluginManager().registerEvents(fastFill, this);
        getLogger().info("[FastFill] Enabled for Paper 26.3!");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable where onEnable never created FastFill.
        if (fastFill != null) fastFill.cancelAll();
        getLogger().info("[FastFill] Disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("fastfill")) {
            return fastFill.handle(sender, args);
        }
        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("fastfill")) {
            return fastFill.tabComplete(sender, args);
        }
        return Collections.emptyList();
    }
}
