/*
 * Stand-in for AE2's Grid: one ME network with its registered services, its stored energy (no idle
 * draw on this host), its channels (always assigned) and its network storage. A drive that joins
 * mounts its cells; one that leaves unmounts them.
 */
package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.GridServices;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.pathing.IPathingService;
import appeng.api.networking.storage.IStorageService;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.me.storage.NetworkStorage;

import java.util.Map;

public final class Grid implements IGrid, IEnergyService, IPathingService, IStorageService {
    private final Map<Class<?>, IGridServiceProvider> services;
    private final NetworkStorage storage = new NetworkStorage();
    private double energy;

    public Grid(double energy) {
        this.energy = energy;
        services = GridServices.createServices(this);
    }

    public void addNode(GridNode node) {
        node.grid = this;
        services.values().forEach(service -> service.addNode(node, null));
        if (node.getOwner() instanceof DriveBlockEntity drive) drive.mountCells(storage);
    }

    public void removeNode(GridNode node) {
        if (node.getOwner() instanceof DriveBlockEntity drive) drive.unmountCells(storage);
        services.values().forEach(service -> service.removeNode(node));
        node.grid = null;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public IEnergyService getEnergyService() {
        return this;
    }

    @Override
    public IPathingService getPathingService() {
        return this;
    }

    @Override
    public IStorageService getStorageService() {
        return this;
    }

    @Override
    public NetworkStorage getInventory() {
        return storage;
    }

    @Override
    public boolean isNetworkBooting() {
        return false;
    }

    @Override
    public boolean isNetworkPowered() {
        return energy > 0;
    }

    @Override
    public double getIdlePowerUsage() {
        return 0;
    }

    public double getStoredPower() {
        return energy;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double taken = Math.min(multiplier.multiply(amount), energy);
        if (mode == Actionable.MODULATE) energy -= taken;
        return multiplier.divide(taken);
    }
}
