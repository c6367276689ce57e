/* Stand-in for AE2's IGridServiceProvider: a grid service told of every node joining or leaving its grid. */
package appeng.api.networking;

import net.minecraft.class_2487;

public interface IGridServiceProvider {
    default void addNode(IGridNode node, class_2487 savedData) {
    }

    default void removeNode(IGridNode node) {
    }
}
