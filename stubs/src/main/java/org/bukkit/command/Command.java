// Stand-in for the Bukkit API: a command, with its usage from plugin.yml.
package org.bukkit.command;

public class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() { return usage; }
}
