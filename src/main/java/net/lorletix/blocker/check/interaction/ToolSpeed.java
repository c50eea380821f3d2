package net.lorletix.blocker.check.interaction;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * The base speed of a tool against a block, taken from the tool's tier.
 */
public final class ToolSpeed
{
    private ToolSpeed()
    {
    }

    public static double of(final ItemStack tool, final Block block)
    {
        // A missing tool or block counts as bare hand, speed 1.0.
        if (tool == null || block == null)
        {
            return 1.0;
        }
        // Returning 1.0 for the wrong tool also keeps Efficiency out of BreakSpeed, which only
        // applies it above speed 1.
        if (!correctTool(tool.getType(), block))
        {
            // The wrong tool mines at base speed.
            return 1.0;
        }
        return tierSpeed(tool.getType());
    }

    public static double tierSpeed(final Material tool)
    {
        return tierSpeed(tool == null ? null : tool.name());
    }

    /**
     * Works on the material name, so it can be used without a running server.
     */
    public static double tierSpeed(final String toolName)
    {
        if (toolName == null)
        {
            return 1.0;
        }
        // Locale.ROOT keeps the matching independent of the default locale's case rules.
        String name = toolName.toUpperCase(java.util.Locale.ROOT);
        // Shears and swords are tested before the tier prefixes. Otherwise "WOODEN_SWORD" would
        // match "WOODEN_" and get 2.0 instead of 1.5.
        if (name.equals("SHEARS"))
        {
            return 5.0;
        }
        if (name.endsWith("_SWORD"))
        {
            return 1.5;
        }
        // Only the prefix decides, so any "IRON_" material gets 6.0. of() calls this only after
        // correctTool has returned true.
        if (name.startsWith("WOODEN_")) return 2.0;
        if (name.startsWith("STONE_"))  return 4.0;
        if (name.startsWith("IRON_"))   return 6.0;
        if (name.startsWith("DIAMOND_")) return 8.0;
        if (name.startsWith("NETHERITE_")) return 9.0;
        if (name.startsWith("GOLDEN_")) return 12.0;
        // Anything else mines at base speed.
        return 1.0;
    }

    /**
     * Whether this type of tool is the right one to mine this block.
     */
    public static boolean correctTool(final Material tool, final Block block)
    {
        if (tool == null || block == null)
        {
            return false;
        }
        // Tools are recognised by their name suffix, blocks by their tags.
        String name = tool.name().toUpperCase(java.util.Locale.ROOT);
        Material type = block.getType();
        try
        {
            // Each tool kind is matched by its name and judged against the block tag for that
            // kind. Tools not listed here fall through to false.
            if (name.endsWith("_PICKAXE"))
            {
                // If a tag constant cannot be used, the Throwable catch below answers true, so the
                // full tier speed is applied.
                return Tag.MINEABLE_PICKAXE.isTagged(type);
            }
            if (name.endsWith("_AXE"))
            {
                return Tag.MINEABLE_AXE.isTagged(type);
            }
            if (name.endsWith("_SHOVEL"))
            {
                return Tag.MINEABLE_SHOVEL.isTagged(type);
            }
            if (name.endsWith("_HOE"))
            {
                return Tag.MINEABLE_HOE.isTagged(type);
            }
            if (name.equals("SHEARS"))
            {
                return Tag.LEAVES.isTagged(type)
                       || Tag.WOOL.isTagged(type)
                       || type == Material.COBWEB;
            }
            if (name.endsWith("_SWORD"))
            {
                return type == Material.COBWEB;
            }
        }
        catch (final Throwable noTags)
        {
            // Without the tags, give the benefit of the doubt.
            return true;
        }
        return false;
    }

    /**
     * Whether the tool can harvest the block: either it is the preferred tool
     * or the block does not need a tool at all.
     */
    public static boolean canHarvest(final ItemStack tool, final Block block)
    {
        if (block == null)
        {
            return false;
        }
        try
        {
            // A null tool is replaced by an air stack, so the preferred-tool query is asked about
            // an empty hand instead of null.
            return block.isPreferredTool(tool == null ? new ItemStack(Material.AIR) : tool)
                   || !needsTool(block);
        }
        catch (final Throwable notAvailable)
        {
            // The preferred-tool query is not available: fall back to the tags.
            return !needsTool(block);
        }
    }

    private static boolean needsTool(final Block block)
    {
        try
        {
            Material type = block.getType();
            // A block counts as needing a tool only if it is in one of the three NEEDS_*_TOOL
            // tags. If the tags fail, it counts as not needing one.
            return Tag.NEEDS_STONE_TOOL.isTagged(type)
                   || Tag.NEEDS_IRON_TOOL.isTagged(type)
                   || Tag.NEEDS_DIAMOND_TOOL.isTagged(type);
        }
        catch (final Throwable noTags)
        {
            // Without the tags, assume no tool is needed.
            return false;
        }
    }

    /**
     * The block's hardness, or -1 when it cannot be read.
     */
    public static double hardness(final Block block)
    {
        // -1 makes BreakSpeed return zero damage, and FastBreakCheck then skips the break because
        // nothing is expected.
        if (block == null)
        {
            return -1.0;
        }
        try
        {
            return block.getType().getHardness();
        }
        catch (final Throwable notAvailable)
        {
            return -1.0;
        }
    }
}
