/*
 * Plans item moves between storage cells, merging each key's scattered amounts into fewer cells
 * and moving lone keys toward cheaper per-type overhead. Cells are registered with addCell before
 * the first step. Each call to step then advances a state machine by one small unit of work and
 * returns true once planning is done, while moves exposes the growing read-only plan. Keys held by
 * several cells are handled first, largest total first, then keys held by one cell in insertion
 * order. Each pass picks a destination, gathers the fragments that fit, and commits them only if
 * the average modeled saving per move reaches minimumImprovement. A cell that sends is never later
 * a destination, and a cell that receives is never later a source.
 */
package dev.veltatia.planner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Planner<K> {
    private final int itemsPerByte;
    private final double minimumImprovement;
    private final int maxMoves;
    private final Set<Integer> ids = new HashSet<>();
    private final Map<K, Group<K>> groups = new LinkedHashMap<>();
    /**
     * Keys found in two or more cells, ordered by total amount descending with insertion ordinal
     * breaking ties.
     */
    private final TreeSet<Group<K>> fragmented = new TreeSet<>(Comparator.<Group<K>>comparingLong(g -> g.total).reversed().thenComparingInt(g -> g.ordinal));
    /**
     * Cells able to take one more key, grouped by bytes per type in ascending order and keyed by
     * their room for a new key; a slot goes stale once the cell's contents change.
     */
    private final NavigableMap<Long, NavigableMap<Slot, Cell<K>>> openings = new TreeMap<>();
    private final List<Move<K>> moves = new ArrayList<>();
    private final List<Move<K>> view = Collections.unmodifiableList(moves);

    /**
     * Fragments accepted for the current destination that are not yet committed or discarded.
     */
    private final LinkedList<Fragment<K>> pending = new LinkedList<>();
    private Iterator<Group<K>> singles;
    private Group<K> group;
    private Iterator<Fragment<K>> cursor;
    /**
     * Bytes-per-type tier being scanned in openings; null once every tier has been visited.
     */
    private Long tier;
    private Cell<K> destination;
    /**
     * Highest rank or gain seen for the current group, reset to negative infinity by select.
     */
    private double best;
    private long gathered;
    /**
     * Summed source relief while gathering, then replaced by the average net benefit per move
     * recorded on each Move.
     */
    private double benefit;
    private Stage stage = Stage.SELECT;

    public Planner(int itemsPerByte, double minimumImprovement, int maxMoves) {
        // itemsPerByte later divides byte counts, and maxMoves below 1 would leave no room for any
        // move.
        if (itemsPerByte <= 0 || !Double.isFinite(minimumImprovement) || minimumImprovement < 0 || maxMoves < 1) throw new IllegalArgumentException("Invalid planner limits");
        this.itemsPerByte = itemsPerByte;
        this.minimumImprovement = minimumImprovement;
        this.maxMoves = maxMoves;
    }

    public void addCell(int id, long totalBytes, long bytesPerType, long totalTypes, Map<K, Long> contents) {
        if (this.singles != null) throw new IllegalStateException("Planning already started");
        // Rejects duplicate ids, byte totals whose product with itemsPerByte would overflow a long
        // in room, and contents with more keys than the type limit or the bytes allow.
        if (this.ids.contains(id) || totalBytes <= 0 || totalBytes > Long.MAX_VALUE / this.itemsPerByte || bytesPerType <= 0 || totalTypes <= 0 || contents.size() > totalTypes || contents.size() > totalBytes / bytesPerType) throw new IllegalArgumentException("Invalid cell metadata");
        Cell<K> cell = new Cell<>(id, totalBytes, bytesPerType, totalTypes, contents, this.itemsPerByte);
        this.ids.add(id);
        // Cells with no room for one more key are left out of openings.
        index(cell);
        for (Map.Entry<K, Long> entry : contents.entrySet()) {
            K key = entry.getKey();
            Fragment<K> fragment = new Fragment<>(cell, entry.getValue());
            Group<K> known = this.groups.get(key);
            if (known == null) {
                // A key seen once stays out of fragmented; its second cell creates the parts set.
                this.groups.put(key, new Group<>(key, this.groups.size(), fragment));
            } else {
                // The set orders by total, so the group is removed before its total changes and
                // re-added after.
                this.fragmented.remove(known);
                known.add(fragment);
                this.fragmented.add(known);
            }
        }
    }

    public List<Move<K>> moves() {
        return this.view;
    }

    public boolean step() {
        // The first step opens the singles iterator, after which addCell throws.
        if (this.singles == null) this.singles = this.groups.values().iterator();
        switch (this.stage) {
            case SELECT -> select();
            case EXISTING -> existing();
            case OPENING -> opening();
            case GATHER -> gather();
            case COMMIT -> commit();
            // Drops one rejected fragment per step; with pending already empty this simply returns
            // to SELECT.
            case DISCARD -> { this.pending.pollFirst(); if (this.pending.isEmpty()) this.stage = Stage.SELECT; }
            case DONE -> { return true; }
        }
        return this.stage == Stage.DONE;
    }

    private void select() {
        // Stops once the move budget is used or no fragmented group and no unvisited key remains.
        if (this.moves.size() >= this.maxMoves || this.fragmented.isEmpty() && !this.singles.hasNext()) { this.stage = Stage.DONE; return; }
        this.destination = null;
        this.best = Double.NEGATIVE_INFINITY;
        // Tiers are tried from the lowest bytes per type upward.
        this.tier = this.openings.isEmpty() ? null : this.openings.firstKey();
        if (!this.fragmented.isEmpty()) {
            this.group = this.fragmented.pollFirst();
            this.cursor = this.group.parts.iterator();
            this.stage = Stage.EXISTING;
        } else {
            this.group = this.singles.next();
            // Split keys were already handled through fragmented, and a key in a receiving cell
            // stays put; both leave the stage at SELECT so the next call picks another key.
            if (this.group.parts != null || this.group.first.cell.receiving) return;
            Cell<K> source = this.group.first.cell;
            // A lone key is only tried when a cheaper tier exists or when it is its cell's only
            // key; otherwise it is skipped.
            if (this.tier != null && (this.tier < source.typeCost || source.items.size() == 1)) this.stage = Stage.OPENING;
        }
    }

    private void existing() {
        if (!this.cursor.hasNext()) {
            this.stage = Stage.OPENING;
            return;
        }
        Fragment<K> fragment = this.cursor.next();
        Fragment<K> smallest = this.group.parts.first();
        // A holder qualifies only if it can absorb the smallest other fragment without a new type;
        // with parts 10, 40 and 90, the 10-holder needs room for 40 and the others for 10.
        long needed = fragment == smallest ? this.group.parts.higher(smallest).amount : smallest.amount;
        if (!fragment.cell.sending && fragment.cell.room(false) >= needed) consider(fragment.cell, fragment.amount);
    }

    private void opening() {
        boolean single = this.group.parts == null;
        // Singles never look at tiers dearer than their own cell; once scanning ends, the best
        // candidate found, if any, moves on to gathering.
        if (this.tier == null || single && this.tier > this.group.first.cell.typeCost) {
            if (this.destination == null) { this.stage = Stage.SELECT; return; }
            this.cursor = single ? List.of(this.group.first).iterator() : this.group.parts.iterator();
            this.gathered = 0;
            this.benefit = 0;
            this.stage = Stage.GATHER;
            return;
        }
        NavigableMap<Slot, Cell<K>> bySpace = this.openings.get(this.tier);
        long desired = this.group.total;
        // A lone key asks for about a quarter more room than it holds; 100 items ask for 100 + 1 +
        // 99 / 4 = 125.
        if (single) desired = saturatedAdd(desired, 1 + (desired - 1) / 4);
        // The minimum id makes this a best fit: the opening with the least room that still reaches
        // desired.
        Map.Entry<Slot, Cell<K>> slot = bySpace.ceilingEntry(new Slot(desired, Integer.MIN_VALUE));
        // A single's own cell is passed over for the next roomier one.
        if (single && slot != null && slot.getValue() == this.group.first.cell) slot = bySpace.higherEntry(slot.getKey());
        // A fragmented group may not fit any opening whole; fall back to the roomiest one in this tier.
        if (!single && slot == null) slot = bySpace.lastEntry();
        if (slot != null) {
            Cell<K> target = slot.getValue();
            if (!target.items.containsKey(this.group.key)) {
                if (single) considerSingle(target);
                else if (this.moves.size() + 1 < this.maxMoves) {
                    Fragment<K> first = this.group.parts.first();
                    Fragment<K> second = this.group.parts.higher(first);
                    // The opening must fit the two smallest fragments together, the least that
                    // still merges anything.
                    if (target.room(true) >= saturatedAdd(first.amount, second.amount)) consider(target, 0);
                }
            }
        }
        // One tier per step; null after the last tier ends the scan on the next call.
        this.tier = this.openings.higherKey(this.tier);
    }

    private void considerSingle(Cell<K> target) {
        Cell<K> source = this.group.first.cell;
        // Within the same tier a lone key only moves out of a cell it has alone and into a cell
        // already holding other keys, so the source ends up empty.
        if (source.typeCost == target.typeCost && (source.items.size() > 1 || target.items.isEmpty())) return;
        // Gain is the modeled cost the source sheds minus what the target adds for a new type.
        double gain = source.removalGain(this.group.total) - target.additionCost(this.group.total, true);
        if (gain > this.best) { this.destination = target; this.best = gain; }
    }

    private void consider(Cell<K> cell, long existing) {
        long room = cell.room(existing == 0);
        double coverage = Math.min(1, ((double) room + existing) / this.group.total);
        // Coverage is the share of the group's total the cell could hold, so room 500 plus 600
        // held of a 1000 total scores 1000; holders add 180 plus log1p of their amount, cells that
        // would hold only this key lose 32, openings lose 0.05 per type byte, and fuller type
        // slots cost up to 12.
        double rank = 1000 * coverage + (existing > 0 ? 180 + Math.log1p(existing) : 0) - (cell.items.size() == (existing > 0 ? 1 : 0) ? 32 : 0) - (existing > 0 ? 0 : 0.05 * cell.typeCost) - 12.0 * cell.items.size() / cell.maxTypes;
        // Equal ranks go to the lower cell id, so the choice is deterministic.
        if (rank > this.best || rank == this.best && cell.id < this.destination.id) { this.destination = cell; this.best = rank; }
    }

    private void gather() {
        boolean opening = !this.destination.items.containsKey(this.group.key);
        // Pending is capped at the moves still allowed, so commits never exceed maxMoves.
        if (this.cursor.hasNext() && this.pending.size() < this.maxMoves - this.moves.size()) {
            Fragment<K> fragment = this.cursor.next();
            // The destination's own fragment stays put and receiving cells are never sources.
            if (fragment.cell == this.destination || fragment.cell.receiving) return;
            // Room is shared by everything gathered so far; since parts run from the smallest
            // amount up, the first fragment that does not fit ends gathering.
            if (this.destination.room(opening) - this.gathered >= fragment.amount) {
                this.pending.addLast(fragment);
                this.gathered += fragment.amount;
                // Credit the immediate source relief conservatively; the absorbing cell accounts for pressure.
                this.benefit += fragment.cell.removalGain(fragment.amount) - 2 - 0.5 * Math.log1p(fragment.amount);
                return;
            }
        }
        // Opening a new type for a split key needs two fragments, otherwise the key would only
        // change cells without merging.
        if (this.pending.isEmpty() || opening && this.group.parts != null && this.pending.size() < 2) { this.stage = Stage.DISCARD; return; }
        // Net benefit is averaged per move; reliefs summing 300 against an addition cost of 100
        // over two fragments give 100 per move.
        this.benefit = (this.benefit - this.destination.additionCost(this.gathered, opening)) / this.pending.size();
        this.stage = this.benefit > 0 && this.benefit >= this.minimumImprovement ? Stage.COMMIT : Stage.DISCARD;
    }

    private void commit() {
        Fragment<K> next = this.pending.removeFirst();
        Cell<K> source = next.cell;
        // Slots are keyed by room, so both cells leave the index before their contents change; a
        // source already sending was unindexed by an earlier commit.
        unindex(source);
        unindex(this.destination);
        // Marked sending and never reindexed, so this source is never a later destination.
        source.sending = true;
        // A fragment is the whole amount its cell held of the key, so the key leaves the source
        // entirely.
        source.items.remove(this.group.key);
        source.count -= next.amount;
        this.destination.receiving = true;
        this.destination.items.merge(this.group.key, next.amount, Math::addExact);
        this.destination.count += next.amount;
        // Only the destination returns to openings, under its reduced room.
        index(this.destination);
        // Every move from one gathering records the same averaged benefit.
        this.moves.add(new Move<>(source.id, this.destination.id, this.group.key, next.amount, this.benefit));
        if (this.pending.isEmpty()) this.stage = Stage.SELECT;
    }

    private void index(Cell<K> cell) {
        long space = cell.room(true);
        // Cells with no room for another key are not indexed, and unindex applies the same test.
        if (space > 0) this.openings.computeIfAbsent(cell.typeCost, cost -> new TreeMap<>()).put(new Slot(space, cell.id), cell);
    }

    private void unindex(Cell<K> cell) {
        long space = cell.room(true);
        if (!cell.sending && space > 0) this.openings.get(cell.typeCost).remove(new Slot(space, cell.id));
    }

    private static long saturatedAdd(long left, long right) { return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right; }

    private enum Stage { SELECT, EXISTING, OPENING, GATHER, COMMIT, DISCARD, DONE }

    /**
     * Ordered by room then id, so each cell has its own slot and a lookup with the minimum id
     * finds the smallest room at or above a target.
     */
    private record Slot(long room, int id) implements Comparable<Slot> {
        @Override public int compareTo(Slot other) {
            int result = Long.compare(this.room, other.room);
            return result == 0 ? Integer.compare(this.id, other.id) : result;
        }
    }

    private record Fragment<K>(Cell<K> cell, long amount) {
    }

    private static final class Group<K> {
        final K key;
        final int ordinal;
        final Fragment<K> first;
        long total;
        TreeSet<Fragment<K>> parts;

        Group(K key, int ordinal, Fragment<K> first) { this.key = key; this.ordinal = ordinal; this.first = first; this.total = first.amount; }

        void add(Fragment<K> next) {
            // Parts are created on the second fragment, sorted by amount then cell id so equal
            // amounts from different cells stay distinct.
            if (this.parts == null) { this.parts = new TreeSet<>(Comparator.<Fragment<K>>comparingLong(f -> f.amount).thenComparingInt(f -> f.cell.id)); this.parts.add(this.first); }
            this.total = saturatedAdd(this.total, next.amount);
            this.parts.add(next);
        }
    }

    private static final class Cell<K> {
        final int id;
        final long bytes;
        final long typeCost;
        final long maxTypes;
        final Map<K, Long> items;
        final int itemsPerByte;
        long count;
        boolean sending;
        boolean receiving;

        Cell(int id, long bytes, long typeCost, long maxTypes, Map<K, Long> items, int itemsPerByte) {
            this.id = id; this.bytes = bytes; this.typeCost = typeCost; this.maxTypes = maxTypes; this.itemsPerByte = itemsPerByte; this.items = new HashMap<>(items);
            for (var entry : this.items.entrySet()) {
                Objects.requireNonNull(entry.getKey());
                Long amount = entry.getValue();
                // Each amount must be positive and fit the room left after the amounts before it,
                // so the whole contents must fit the cell's bytes minus type overhead.
                if (amount == null || amount <= 0 || amount > this.room(false)) throw new IllegalArgumentException("Invalid item count or capacity exceeded");
                this.count += amount;
            }
        }

        long room(boolean newKey) {
            long slots = this.items.size() + (newKey ? 1 : 0);
            // Returns 0 when the key count would pass the type limit or the bytes needed for type
            // overhead.
            if (slots > this.maxTypes || slots > this.bytes / this.typeCost) return 0;
            // With 1024 bytes, 8 per type, 8 items per byte, 2 keys and 100 items this gives (1024
            // - 16) * 8 - 100 = 7964, or 7900 with a new key.
            return (this.bytes - this.typeCost * slots) * this.itemsPerByte - this.count;
        }

        double removalGain(long amount) {
            // Dropping a cell's last key also drops its base cost, since cost of zero types is 0.
            return cost(this.items.size(), this.count) - cost(this.items.size() - 1, this.count - amount);
        }

        double additionCost(long amount, boolean opening) {
            return cost(this.items.size() + (opening ? 1 : 0), this.count + amount) - cost(this.items.size(), this.count);
        }

        double cost(int types, long amount) {
            if (types == 0) return 0;
            // Bytes used are the type overhead plus items rounded up to whole bytes for positive
            // amounts; 20 items at 8 per byte use 3.
            long used = types * this.typeCost + 1 + (amount - 1) / this.itemsPerByte;
            double pressure = (double) used / this.bytes;
            double squared = pressure * pressure;
            // A base of 32, 96 per key, a small charge per byte used, a term growing with the
            // square of the key count relative to the limit, and 16 times the fourth power of byte
            // fill.
            return 32 + 96 * types + 0.05 * used + 12.0 * types * types / this.maxTypes + 16 * squared * squared;
        }
    }
}
