// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.Material;

/** What a player holds and wears. */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[EquipmentSlot.values().length];

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = slots[slot.ordinal()];
        return item == null ? new ItemStack(Material.AIR) : item;
    }
    public void setItem(EquipmentSlot slot, ItemStack item) { slots[slot.ordinal()] = item; }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
}
