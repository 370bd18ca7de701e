package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for the server API's ItemStack: an item of a material, with meta once some is set. */
public final class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** The item's meta, or a new one to fill and set when it has none yet. */
    public ItemMeta getItemMeta() {
        // This gives the stored meta itself, not a copy as Bukkit does.
        return meta != null ? meta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    @Override
    public String toString() {
        if (meta == null) {
            return type.name();
        }
        return meta.getDisplayName() + (meta.getLore().isEmpty() ? "" : " | " + String.join(" | ", meta.getLore()));
    }
}
