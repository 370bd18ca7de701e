package org.bukkit.command;

/** Stand-in for the server API's CommandSender: whoever runs a command. */
public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
