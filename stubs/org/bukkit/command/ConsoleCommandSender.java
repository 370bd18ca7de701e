package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/** Stand-in for the server API's console sender: it holds every permission. */
public final class ConsoleCommandSender implements CommandSender {

    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.show("CONSOLE: " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /**
     * Bukkit's console sender has no such method; it lists each message sent here.
     */
    public List<String> getMessages() {
        return messages;
    }
}
