// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, SKELETON, VILLAGER, PIG, COW, HORSE, BOAT, MINECART, ARROW, TRIDENT, ARMOR_STAND }
