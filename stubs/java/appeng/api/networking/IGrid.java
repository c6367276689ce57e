/* Stand-in for AE2's IGrid: one ME network and its services. */
package appeng.api.networking;

import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.pathing.IPathingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    <T> T getService(Class<T> type);

    IEnergyService getEnergyService();

    IPathingService getPathingService();

    IStorageService getStorageService();
}
