/*
 * Binds a StorageGrid and brackets each move between begin and end calls.
 */
package dev.veltatia;

/// Implemented by the inventory of AE2's ME storage service.
public interface RoutingHost {
    void veltatia$bind(StorageGrid grid);
    boolean veltatia$beginMove();
    void veltatia$endMove();
}
