// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * The constructor takes no replaced block state, build permission or hand, unlike Paper's
 * BlockPlaceEvent constructor.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private Block blockAgainst;
    private ItemStack itemInHand;
    private Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block block, Block blockAgainst, ItemStack itemInHand, Player player) {
        super(block);
        this.blockAgainst = blockAgainst;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlockAgainst() { return blockAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    public Block getBlockPlaced() { return getBlock(); }
}
