package dev.veltatia.mixin;

import appeng.api.stacks.AEKey;
import appeng.me.cells.BasicCellInventory;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Private storage-cell state not exposed by the public API. */
@Mixin(value = BasicCellInventory.class, remap = false)
public interface CellAccess {
    /** Backing item stack of the cell. */
    @Accessor("i")
    class_1799 veltatia$stack();

    /** True when the cell has a void upgrade installed. */
    @Accessor("hasVoidUpgrade")
    boolean veltatia$voidsOverflow();

    /** Item amounts currently loaded in the cell. */
    @Accessor("storedAmounts")
    Object2LongMap<AEKey> veltatia$loadedAmounts();
}
