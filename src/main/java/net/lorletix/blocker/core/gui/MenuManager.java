package net.lorletix.blocker.core.gui;

import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks on an open Menu to the slot's action. Every click and drag while a menu is open
 * is cancelled, so nothing can be taken from it or put in it.
 */
public final class MenuManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        // Clicks in the viewer's own inventory below carry no action.
        if (event.getClickedInventory() != event.getInventory()) {
            return;
        }
        Consumer<InventoryClickEvent> action = menu.action(event.getSlot());
        if (action == null || !menu.clickAllowed(System.currentTimeMillis())) {
            return;
        }
        action.accept(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }
}
