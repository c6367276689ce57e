/* Stand-in for AE2's IEnergyService: a grid's stored energy. */
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    boolean isNetworkPowered();

    double getIdlePowerUsage();

    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}
