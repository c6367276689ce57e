/*
 * Scores how well a cell suits incoming items, higher being better, from its free bytes, type
 * usage and the amount stored there and across the network.
 */
package dev.veltatia.planner;

public final class Placement {
    // Minimum demand used when weighing the byte cost of opening a new type.
    private static final int TYPICAL_BATCH = 64;

    private Placement() {
    }

    public static double score(long existing, long networkTotal, long freeBytes, long bytesPerType, long totalBytes, long usedTypes, long totalTypes, long incoming, int itemsPerByte) {
        long typeCost = existing > 0 ? 0 : bytesPerType;
        // Unusable candidates score negative infinity, including a cell lacking the bytes or a
        // free type for a key it does not hold yet.
        if (incoming <= 0 || itemsPerByte <= 0 || totalBytes <= 0 || totalTypes <= 0 || freeBytes < typeCost || existing == 0 && usedTypes >= totalTypes) return Double.NEGATIVE_INFINITY;
        double room = (double) (freeBytes - typeCost) * itemsPerByte;
        double demand = (double) Math.max(networkTotal, existing) + incoming;
        double accepted = Math.min(1, room / incoming);
        double future = Math.min(1, (room + existing) / (1.25 * demand));
        double capacity = Math.max(TYPICAL_BATCH, demand);
        double typeCapacity = capacity / (capacity + (double) typeCost * itemsPerByte);
        double slotPressure = (double) usedTypes / totalTypes;
        double bytePressure = 1 - (double) freeBytes / totalBytes;
        // Fit dominates: full acceptance adds 320, room for a quarter beyond demand adds 200,
        // cells already holding the key get 120, and fuller cells lose a little.
        return 320 * accepted + 200 * future + 24 * typeCapacity + (existing > 0 ? 120 : 0) + (usedTypes > 0 ? 5 : 0) - (existing > 0 ? 0 : 18 * slotPressure * slotPressure) - 6 * bytePressure;
    }
}
