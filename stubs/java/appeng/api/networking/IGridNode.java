/* Stand-in for AE2's IGridNode: a member of a grid, owned by a block entity. */
package appeng.api.networking;

public interface IGridNode {
    Object getOwner();

    IGrid getGrid();
}
