// Stand-in for the Paper server: one world, players, a console, the plug-in loaded from plugin.yml,
// and 20 ticks a second on one main thread, where commands, console lines and tasks all run.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

/**
 * In Paper, Server is an interface and the schedulers are separate objects; here one class is both
 * schedulers, so Bukkit hands out this same instance for either.
 */
public class Server implements GlobalRegionScheduler, RegionScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    public final World world = new World("world");
    private final CommandSender console = new CommandSender("Console", true);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Task> tasks = new ArrayList<>();
    private final JavaPlugin plugin;
    private long tick;
    private boolean stopped;

    private final class Task implements ScheduledTask {
        final Consumer<ScheduledTask> body;
        final long period;
        long next;
        boolean cancelled;

        Task(Consumer<ScheduledTask> body, long next, long period) {
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** The named players join at 0 64 0, then the plug-in is loaded from plugin.yml and enabled. */
    @SuppressWarnings("unchecked")
    public Server(String... playerNames) throws ReflectiveOperationException {
        Bukkit.server = this;
        for (String name : playerNames) players.put(name, new Player(name, world, new Location(0, 64, 0)));
        Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        // Only command names are read from plugin.yml; aliases and permissions declared there are
        // ignored, unlike Paper.
        for (String name : ((Map<String, Object>) yml.get("commands")).keySet()) commands.put(name, new PluginCommand(name));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public Collection<Player> getOnlinePlayers() { return players.values(); }

    public Player getPlayer(String name) { return players.get(name); }

    public CommandSender getConsoleSender() { return console; }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        Task t = new Task(task, tick + initialDelayTicks, periodTicks);
        tasks.add(t);
        return t;
    }

    /** Runs on the next tick. */
    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        // The world and chunk arguments are ignored; every task joins the one list that tick walks
        // in order of scheduling.
        tasks.add(new Task(t -> run.run(), tick + 1, 0));
    }

    /** One server tick: runs every task that is due. A task that throws is logged. */
    public void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > tick) continue;
            try {
                t.body.accept(t);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Task threw", e);
            }
            if (t.period > 0) t.next += t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Runs "label args" as the sender's command; with a trailing Tab, returns its completions instead. */
    public List<String> dispatch(CommandSender sender, String line) {
        boolean tab = line.endsWith("\t");
        String[] words = (tab ? line.substring(0, line.length() - 1) : line).split(" ", tab ? -1 : 0);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return List.of();
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) return command.tabComplete(sender, words[0], args);
        command.execute(sender, words[0], args);
        return List.of();
    }

    /** A console line: "NAME /command", "op NAME", "kick NAME", "stop", or the console's own command. */
    public void runLine(String line) {
        String[] w = line.split(" ", 2);
        Player named = w.length == 2 ? players.get(w[1]) : null;
        if (line.equals("stop")) {
            stopped = true;
        } else if (w[0].equals("op") && named != null) {
            named.setOp(true);
        } else if (w[0].equals("kick") && named != null) {
            pluginManager.callEvent(new PlayerQuitEvent(players.remove(w[1])));
        } else {
            boolean typed = w.length == 2 && players.containsKey(w[0]) && w[1].startsWith("/");
            CommandSender sender = typed ? players.get(w[0]) : console;
            List<String> completions = dispatch(sender, (typed ? w[1] : line).replaceFirst("^/", ""));
            if (line.endsWith("\t")) System.out.println("[" + sender.getName() + "] Tab: " + String.join(" ", completions));
        }
    }

    /** Disables the plug-in and prints the world's blocks and the drops. */
    public void stop() {
        // Paper cancels a disabled plug-in's scheduled tasks; this stub does not, so they still
        // run if tick is called afterwards.
        plugin.onDisable();
        System.out.println("blocks: " + list(world.count()));
        System.out.println("drops: " + list(world.drops));
    }

    private static String list(Map<Material, Integer> counts) {
        return counts.entrySet().stream().map(e -> e.getValue() + " " + e.getKey().getKey().getKey()).collect(Collectors.joining(", "));
    }

    /** The start: players named on the command line, console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // At the end of input the server goes on until no task is scheduled.
        while (!server.stopped && (reader.isAlive() || !lines.isEmpty() || !server.tasks.isEmpty())) {
            for (String line; !server.stopped && (line = lines.poll()) != null; ) server.runLine(line);
            server.tick();
            Thread.sleep(50);
        }
        server.stop();
    }
}
