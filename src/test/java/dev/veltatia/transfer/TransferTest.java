/*
 * Tests Transfer.move against in-memory endpoints whose faults can be switched on per test. move
 * takes a source and target, the counts each is expected to hold, the amount to move and a check,
 * and returns how many items moved: zero when a count differs, the check fails or both ends are
 * one endpoint. The other tests show that a short extract is balanced by taking the excess back
 * from the target, that an insert fault is undone before it is rethrown, and that counts which
 * fail to add up raise IntegrityException.
 */
package dev.veltatia.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TransferTest {
    /** A counter that takes and gives freely; shortExtract makes extract give only half of what is asked. */
    private static final class Counter implements Transfer.Endpoint {
        long count;
        boolean shortExtract;
        /**
         * Thrown by insert after the count has already changed, to model a fault midway.
         */
        RuntimeException insertFault;
        /**
         * Extra items insert adds without reporting them, so the totals no longer balance.
         */
        long insertBonus;

        Counter(long count) {
            this.count = count;
        }

        public long count() {
            return count;
        }

        /**
         * Simulations promise the full amount, so move cannot foresee shortExtract or a fault.
         */
        public long simulateInsert(long amount) {
            return amount;
        }

        public long simulateExtract(long amount) {
            return Math.min(amount, count);
        }

        public long insert(long amount) {
            count += amount + insertBonus;
            if (insertFault != null) throw insertFault;
            return amount;
        }

        public long extract(long amount) {
            long taken = shortExtract ? amount / 2 : Math.min(amount, count);
            count -= taken;
            return taken;
        }
    }

    @Test
    void movesOnlyWhenTheCountsAreAsExpected() {
        Counter source = new Counter(100);
        Counter target = new Counter(5);
        // 99 expected but 100 held: nothing moves.
        assertEquals(0, Transfer.move(source, target, 99, 5, 60, () -> true));
        // The check returns false, so nothing moves.
        assertEquals(0, Transfer.move(source, target, 100, 5, 60, () -> false));
        // Source and target are the same endpoint.
        assertEquals(0, Transfer.move(source, source, 100, 100, 60, () -> true));
        // None of the refused calls changed the count.
        assertEquals(100, source.count);
        assertEquals(60, Transfer.move(source, target, 100, 5, 60, () -> true));
        assertEquals(40, source.count);
        assertEquals(65, target.count);
    }

    @Test
    void reconcileTakesBackWhatTheSourceDidNotPayFor() {
        Counter source = new Counter(100);
        source.shortExtract = true;
        Counter target = new Counter(0);
        // The source yields only 30 of the 60, so the target gives back the other 30: 70 and 30
        // still add up to 100.
        assertEquals(30, Transfer.move(source, target, 100, 0, 60, () -> true));
        assertEquals(70, source.count);
        assertEquals(30, target.count);
    }

    @Test
    void faultsAreRethrownAfterReconcilingAndUnbalancedCountsFail() {
        Counter source = new Counter(100);
        Counter target = new Counter(0);
        target.insertFault = new IllegalStateException("jammed");
        // insert had raised the target to 60 before throwing; move undid that and kept the source
        // at 100, then rethrew the very same exception.
        assertSame(target.insertFault, assertThrows(IllegalStateException.class, () -> Transfer.move(source, target, 100, 0, 60, () -> true)));
        assertEquals(100, source.count);
        assertEquals(0, target.count);

        target.insertFault = null;
        target.insertBonus = 1_000;
        // With the bonus the target grows by 1060 for 60 taken from the source, so the totals
        // differ and move fails.
        assertThrows(Transfer.IntegrityException.class, () -> Transfer.move(source, target, 100, 0, 60, () -> true));
    }
}
