/* Stand-in for AE2's IPathingService: whether a grid is still assigning channels. */
package appeng.api.networking.pathing;

public interface IPathingService {
    boolean isNetworkBooting();
}
