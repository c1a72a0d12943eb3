// Stand-in for the Paper API: the console or a player. Messages are printed and kept.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {
    public final List<String> messages = new ArrayList<>();
    private final String name;
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public String getName() { return name; }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    /** Operators hold every permission; the others none, as plugin.yml's "default: op" gives. */
    public boolean hasPermission(String permission) { return op; }
}
