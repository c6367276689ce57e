/* Stand-in for AE2's IGridService: marks a service that a grid offers. */
package appeng.api.networking;

public interface IGridService {
}
