// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
