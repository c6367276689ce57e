/* Stand-in for AE2's GridNode: a block entity's node, active while its grid has power. */
package appeng.me;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;

public final class GridNode implements IGridNode, IManagedGridNode {
    private final Object owner;
    Grid grid;

    public GridNode(Object owner) {
        this.owner = owner;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public Grid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid != null && grid.isNetworkPowered();
    }
}
