/* Stand-in for AE2's IManagedGridNode: a block entity's view of its own grid node. */
package appeng.api.networking;

public interface IManagedGridNode {
    boolean isActive();

    IGrid getGrid();
}
