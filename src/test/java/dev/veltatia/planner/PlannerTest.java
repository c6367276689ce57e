/*
 * Exercises Planner and Placement on plain string keys, with no host involved. A planner is filled
 * with addCell before its first step, then step is called until it returns true and moves() gives
 * the planned transfers. The tests cover which moves are chosen and in what order, the improvement
 * threshold and the move limit, the checks addCell makes, and the scores Placement gives a cell
 * that already holds a key or has no room.
 */
package dev.veltatia.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlannerTest {
    /** A 1k cell holding 2000 a and 64 b, a 4k cell holding 900 a, and a 1k cell holding 120 c. */
    private static Planner<String> planner(double minimumImprovement, int maxMoves) {
        // The first argument must be positive; the last check of
        // cellsAreCheckedAndTakenOnlyBeforePlanning shows 0 rejected.
        Planner<String> planner = new Planner<>(8, minimumImprovement, maxMoves);
        planner.addCell(0, 1_024, 8, 63, Map.of("a", 2_000L, "b", 64L));
        planner.addCell(1, 4_096, 32, 63, Map.of("a", 900L));
        planner.addCell(2, 1_024, 8, 63, Map.of("c", 120L));
        return planner;
    }

    private static List<Move<String>> plan(Planner<String> planner) {
        // step returns true once planning is done; the bound fails the test instead of looping
        // forever.
        for (int steps = 0; !planner.step(); steps++) assertTrue(steps < 1_000);
        return planner.moves();
    }

    @Test
    void mergesSplitKeysThenMovesLoneKeysToCheaperCells() {
        List<Move<String>> moves = plan(planner(10D, 256));
        // The split key a is merged into cell 0 first, then the lone c leaves cell 2 for cell 0.
        assertEquals(List.of("1->0 a 900", "2->0 c 120"),
                moves.stream().map(move -> move.source() + "->" + move.destination() + " " + move.key() + " " + move.amount()).toList());
        assertTrue(moves.get(0).improvement() >= 10D);
    }

    @Test
    void movesAreHeldToTheMinimumImprovementAndTheMoveLimit() {
        // No move clears a threshold of a million, and a limit of one keeps only the first move.
        assertEquals(List.of(), plan(planner(1_000_000D, 256)));
        assertEquals(1, plan(planner(10D, 1)).size());
    }

    @Test
    void cellsAreCheckedAndTakenOnlyBeforePlanning() {
        Planner<String> planner = planner(10D, 256);
        // Id 0 is already taken.
        assertThrows(IllegalArgumentException.class, () -> planner.addCell(0, 1_024, 8, 63, Map.of()));
        // Two keys exceed a type limit of 1.
        assertThrows(IllegalArgumentException.class, () -> planner.addCell(3, 1_024, 8, 1, Map.of("a", 1L, "b", 1L)));
        // 8129 items need 1017 bytes at eight per byte, plus 8 for the type, which is 1025 in a
        // 1024-byte cell: one byte over.
        assertThrows(IllegalArgumentException.class, () -> planner.addCell(4, 1_024, 8, 63, Map.of("a", 8_129L)));
        planner.step();
        // Once stepping has begun, even a new cell with a fresh id is refused, with a different
        // exception.
        assertThrows(IllegalStateException.class, () -> planner.addCell(5, 1_024, 8, 63, Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new Planner<String>(0, 1D, 1));
    }

    @Test
    void placementPrefersHoldersAndRefusesCellsWithoutRoom() {
        double holder = Placement.score(10, 10, 900, 8, 1_024, 2, 63, 50, 8);
        double empty = Placement.score(0, 10, 900, 8, 1_024, 2, 63, 50, 8);
        // With the same room, the cell already holding 10 of the key scores higher.
        assertTrue(holder > empty);
        // With the sixth argument at 63 of 63, or the third (7) below the fourth (8), the score is
        // negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, Placement.score(0, 0, 900, 8, 1_024, 63, 63, 50, 8));
        assertEquals(Double.NEGATIVE_INFINITY, Placement.score(0, 0, 7, 8, 1_024, 2, 63, 50, 8));
    }
}
