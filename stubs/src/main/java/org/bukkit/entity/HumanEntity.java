// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** A body with an inventory and, at times, an open screen. */
public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory open;

    public HumanEntity(UUID uuid, EntityType type, Location location) { super(uuid, type, location); }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory openScreen() { return open; }
    public void openInventory(Inventory screen) {
        if (open != null) closeInventory();
        open = screen;
        screen.getViewers().add(this);
    }

    public void closeInventory() {
        Inventory was = open;
        if (was == null) return;
        open = null;
        was.getViewers().remove(this);
        org.bukkit.Bukkit.getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(was, this));
    }
}
