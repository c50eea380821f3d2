// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private HumanEntity whoClicked;
    private int slot;
    private Inventory clickedInventory;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, int slot, Inventory clickedInventory) {
        super(inventory);
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.clickedInventory = clickedInventory;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getSlot() { return slot; }
    public Inventory getClickedInventory() { return clickedInventory; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    /**
     * Returns the same number as getSlot here, while in Paper the raw slot counts across the whole
     * open view and can differ.
     */
    public int getRawSlot() { return slot; }
}
