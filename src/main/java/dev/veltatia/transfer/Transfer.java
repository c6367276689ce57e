/*
 * Moves a quantity from one endpoint to another only when both counts match the caller's expected
 * values. move checks the arguments, simulates both sides, inserts into the destination, and then
 * extracts from the source. reconcile rereads the counts, takes back any destination surplus the
 * source did not pay for, and rethrows any fault it caught. If the counts cannot be reconciled, an
 * IntegrityException reports the before and after counts.
 */
package dev.veltatia.transfer;

import java.util.function.BooleanSupplier;

public final class Transfer {
    /**
     * reconcile makes four passes, and only the first three may remove surplus.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 3;

    private Transfer() {
    }

    public interface Endpoint {
        long count();

        long simulateInsert(long amount);

        long simulateExtract(long amount);

        long insert(long amount);

        long extract(long amount);
    }

    public static final class IntegrityException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private IntegrityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static long move(Endpoint source, Endpoint destination, long expectedSource, long expectedDestination, long amount, BooleanSupplier valid) {
        // A destination within amount of Long.MAX_VALUE returns 0 before either endpoint is
        // touched.
        if (source == destination
                || amount <= 0L
                || expectedSource < amount
                || expectedDestination < 0L
                || expectedDestination > Long.MAX_VALUE - amount
                || !matches(source, destination, expectedSource, expectedDestination, valid)) {
            return 0L;
        }

        // Counts are checked again after simulating, before anything is committed.
        if (source.simulateExtract(amount) != amount
                || destination.simulateInsert(amount) != amount
                || !matches(source, destination, expectedSource, expectedDestination, valid)) {
            return 0L;
        }

        boolean extractionStarted = false;
        Throwable fault = null;
        try {
            // The insert runs first, so a failed move leaves surplus in the destination, which
            // reconcile can take back.
            if (destination.insert(amount) == amount
                    && matches(source, destination, expectedSource, expectedDestination + amount, valid)) {
                // This is set before extracting so that a throwing extract still makes reconcile
                // read the real source count.
                extractionStarted = true;
                source.extract(amount);
            }
        } catch (RuntimeException | Error exception) {
            fault = exception;
        }

        return reconcile(source, destination, expectedSource, expectedDestination, amount, extractionStarted, fault);
    }

    private static boolean matches(Endpoint source, Endpoint destination, long sourceCount, long destinationCount, BooleanSupplier valid) {
        return valid.getAsBoolean()
                && source.count() == sourceCount
                && destination.count() == destinationCount;
    }

    private static long reconcile(Endpoint source, Endpoint destination, long expectedSource, long expectedDestination, long amount, boolean extractionStarted, Throwable fault) {
        // Removes any destination excess, retrying a bounded number of times,
        // and fails when the counts cannot be reconciled.
        long sourceCount = expectedSource;
        long destinationCount = expectedDestination;

        for (int recoveryAttempt = 0; recoveryAttempt <= MAX_RECOVERY_ATTEMPTS; recoveryAttempt++) {
            try {
                sourceCount = extractionStarted ? source.count() : expectedSource;
                destinationCount = destination.count();

                // Both counts must lie between the untouched state and a full move, or the loop
                // stops and throws.
                if (sourceCount < expectedSource - amount
                        || sourceCount > expectedSource
                        || destinationCount < expectedDestination
                        || destinationCount > expectedDestination + amount) {
                    break;
                }

                long extracted = expectedSource - sourceCount;
                // For example, with expectedSource 10, expectedDestination 0 and amount 4, a
                // source of 7 and a destination of 4 give extracted 3 and excess 1. That one item
                // is taken back and the counts are reread.
                long destinationExcess = destinationCount - expectedDestination - extracted;
                if (destinationExcess < 0L || (destinationExcess > 0L && recoveryAttempt == MAX_RECOVERY_ATTEMPTS)) {
                    break;
                }
                if (destinationExcess > 0L) {
                    destination.extract(destinationExcess);
                    continue;
                }
            } catch (RuntimeException | Error exception) {
                // The first fault stays primary, and later distinct faults are attached as
                // suppressed.
                if (fault == null) {
                    fault = exception;
                } else if (fault != exception) {
                    fault.addSuppressed(exception);
                }
                continue;
            }

            // Even after the counts balance, the original fault is rethrown.
            if (fault instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (fault instanceof Error error) {
                throw error;
            }
            // Returns what actually left the source, which may be less than amount.
            return expectedSource - sourceCount;
        }

        throw new IntegrityException(
                "Unable to verify conservation for " + amount + " items. Source " + expectedSource
                        + " -> " + sourceCount + ", destination " + expectedDestination + " -> "
                        + destinationCount,
                fault);
    }
}
