package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server API's Player, and for the game client behind it: an online player with
 * granted permissions, the messages received, an open view and a location.
 */
public final class Player implements HumanEntity {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();
    /** The player's own inventory, which is what is open when no menu is. */
    private final InventoryView ownView = new InventoryView(new Inventory(5, "Crafting"));
    private InventoryView openView = ownView;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;

    /** The UUID follows from the name, as on a server in offline mode, so it stays across runs. */
    public Player(Server server, String name, Set<String> permissions, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = permissions;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains("op") || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.show(name + ": " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Closes the menu that is open first, with its close event, as in the game. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No open event is fired, unlike Bukkit, where a handler can cancel the opening.
        openView = new InventoryView(inventory);
        StringBuilder shown = new StringBuilder(name + " sees menu " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                shown.append("\n  ").append(slot).append(": ").append(inventory.getItem(slot));
            }
        }
        server.show(shown.toString());
        return openView;
    }

    public void closeInventory() {
        if (openView != ownView) {
            openView = ownView;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this));
        }
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Clicks a slot of the open view; an item whose click no handler cancels is taken out. */
    public boolean click(int slot) {
        InventoryView view = openView;
        InventoryClickEvent event = new InventoryClickEvent(view, this, view.getTopInventory().getItem(slot));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            view.getTopInventory().setItem(slot, null);
        }
        return event.isCancelled();
    }

    public boolean teleport(Location destination) {
        // Unlike Bukkit, this fires no teleport event, so it never fails.
        location = destination;
        server.show(name + " is teleported to " + destination);
        return true;
    }

    public Location getLocation() {
        return location;
    }

    public void setGameMode(GameMode mode) {
        // No game mode change event is fired, unlike Bukkit.
        gameMode = mode;
        server.show(name + " is now in " + mode + " mode");
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}
