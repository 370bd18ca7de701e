package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the server API's InventoryCloseEvent: a player closed a menu. */
public final class InventoryCloseEvent {

    private final HumanEntity player;

    public InventoryCloseEvent(HumanEntity player) {
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }
}
