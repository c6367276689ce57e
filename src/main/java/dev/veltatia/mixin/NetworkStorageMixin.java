/*
 * Extends the network's storage with a move lock, a link to a StorageGrid and a hook on item
 * inserts. beginMove and endMove bracket a migration by claiming the network's own mountsInUse
 * flag. The bound grid is told when drive-backed mounts are added or removed, and it may reorder
 * the mounts an item insert walks through. Until bind is called with a grid, mounts and inserts
 * keep their usual behaviour.
 */
package dev.veltatia.mixin;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DriveWatcher;
import appeng.me.storage.NetworkStorage;

import com.llamalad7.mixinextras.sugar.Local;

import dev.veltatia.RoutingHost;
import dev.veltatia.StorageGrid;

import java.util.Iterator;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = NetworkStorage.class, remap = false)
abstract class NetworkStorageMixin implements RoutingHost {
    @Shadow private boolean mountsInUse;
    @Unique private boolean veltatia$locked;
    @Unique private StorageGrid veltatia$grid;

    @Shadow
    protected abstract void flushQueuedOperations();

    @Override
    public boolean veltatia$beginMove() {
        // Fails instead of waiting when the flag is already set, whether by the network or by an
        // earlier beginMove, so only a true result must be paired with endMove.
        if (this.mountsInUse) return false;
        this.mountsInUse = true;
        this.veltatia$locked = true;
        return true;
    }

    @Override
    public void veltatia$endMove() {
        // Only a move started through beginMove may be ended here; the shadowed flag is cleared
        // before flushQueuedOperations is called.
        if (!this.veltatia$locked) throw new IllegalStateException("No storage migration is active");
        this.veltatia$locked = false;
        this.mountsInUse = false;
        this.flushQueuedOperations();
    }

    @Override
    public void veltatia$bind(StorageGrid grid) {
        this.veltatia$grid = grid;
    }

    @Inject(method = "mount", at = @At("RETURN"))
    private void veltatia$mounted(int priority, MEStorage inventory, CallbackInfo ci) {
        // Only DriveWatcher mounts are reported, and nothing is reported before a grid is bound.
        if (inventory instanceof DriveWatcher && this.veltatia$grid != null)
            this.veltatia$grid.mountsChanged();
    }

    @Inject(method = "unmount", at = @At("RETURN"))
    private void veltatia$unmounted(MEStorage inventory, CallbackInfo ci) {
        if (inventory instanceof DriveWatcher && this.veltatia$grid != null)
            this.veltatia$grid.mountsChanged();
    }

    /**
     * Replaces the iterator of the first list that insert walks; remaining is bound to the
     * method's second long local.
     */
    @Redirect(method = "insert", at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;", ordinal = 0))
    private Iterator<MEStorage> veltatia$placement(List<MEStorage> mounts, AEKey what, long amount, Actionable mode, IActionSource source, @Local(ordinal = 1) long remaining) {
        // Non-item keys, a lone mount or nothing left to place keep the network's own mount order.
        if (this.veltatia$grid == null || !(what instanceof AEItemKey key) || mounts.size() <= 1 || remaining <= 0) return mounts.iterator();
        return this.veltatia$grid.ordered(mounts, key, remaining, source);
    }
}
