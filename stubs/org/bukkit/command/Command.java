package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the server API's Command: a command that a plug-in declares, run through it. */
public final class Command {

    private final String name;
    private final String usage;
    private final JavaPlugin owner;

    public Command(String name, String usage, JavaPlugin owner) {
        this.name = name;
        this.usage = usage;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** When the plug-in answers false, the sender is shown the usage, as a server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, no permission or enabled-plugin check comes first.
        boolean ran = owner.onCommand(sender, this, label, args);
        if (!ran && !usage.isEmpty()) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return ran;
    }
}
