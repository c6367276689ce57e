/* Stand-in for AE2's PowerMultiplier: converts energy amounts by the configured usage factor. */
package appeng.api.config;

public enum PowerMultiplier {
    CONFIG(1.0D);

    private final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiply(double power) {
        return power * multiplier;
    }

    public double divide(double power) {
        return power / multiplier;
    }
}
