/*
 * Stand-in for AE2's BasicCellInventory: the contents of one storage cell item. Its counters come from
 * the stack's tag ("keys", "amts", "ic"), the amounts are loaded from the tag on first use, and every
 * change is written back. Used bytes are the per-type cost of each stored type plus one byte for every
 * eight items, rounded up; a cell holds at most 63 types, and a cell with a configured filter
 * (preformatted) takes only the keys in it.
 */
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.MEStorage;
import appeng.items.storage.BasicStorageCell;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

public class BasicCellInventory implements MEStorage {
    private static final int MAX_TYPES = 63;
    private final class_1799 i;
    private final BasicStorageCell cellType;
    private final List<class_1799> upgrades = new ArrayList<>();
    private final Map<AEKey, Long> config = new LinkedHashMap<>();
    /**
     * Never set in this stub, so nothing is voided; in AE2 a void card in a cell's upgrades makes
     * a full cell accept the excess and destroy it.
     */
    private boolean hasVoidUpgrade;
    private Object2LongMap<AEKey> storedAmounts;
    private long storedItemCount;
    private long storedItemTypes;

    public BasicCellInventory(class_1799 stack) {
        i = stack;
        cellType = (BasicStorageCell) stack.method_7909();
        class_2487 tag = stack.method_7969();
        if (tag != null) {
            storedItemTypes = tag.method_10554("keys", 10).size();
            storedItemCount = tag.getLong("ic");
        }
    }

    private Object2LongMap<AEKey> load() {
        if (storedAmounts == null) {
            storedAmounts = new Object2LongLinkedOpenHashMap<>();
            class_2487 tag = i.method_7969();
            if (tag != null) {
                class_2499 keys = tag.method_10554("keys", 10);
                long[] amounts = tag.method_10565("amts");
                for (int n = 0; n < Math.min(keys.size(), amounts.length); n++) {
                    AEKey key = AEKey.fromTagGeneric(keys.method_10602(n));
                    if (key != null && amounts[n] > 0) storedAmounts.put(key, amounts[n]);
                }
            }
            storedItemTypes = storedAmounts.size();
            storedItemCount = storedAmounts.values().longStream().sum();
        }
        return storedAmounts;
    }

    private void persist() {
        class_2499 keys = new class_2499();
        long[] amounts = new long[storedAmounts.size()];
        int n = 0;
        for (Object2LongMap.Entry<AEKey> entry : storedAmounts.object2LongEntrySet()) {
            keys.add(entry.getKey().toTagGeneric());
            amounts[n++] = entry.getLongValue();
        }
        i.setNbt(storedAmounts.isEmpty() ? null : new class_2487().put("keys", keys).put("amts", amounts).put("ic", storedItemCount));
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // Only item keys and exact matches with the filter are taken here, whereas AE2 cells take
        // the key type their cell is made for, such as fluids, and their filters also honour fuzzy
        // and inverter cards.
        if (amount <= 0 || !(what instanceof AEItemKey) || isPreformatted() && !config.containsKey(what)) return 0;
        Object2LongMap<AEKey> amounts = load();
        long types = storedItemTypes + (amounts.containsKey(what) ? 0 : 1);
        if (types > MAX_TYPES) return 0;
        long room = (getTotalBytes() - types * getBytesPerType()) * AEKeyType.items().getAmountPerByte() - storedItemCount;
        long inserted = Math.min(amount, Math.max(0, room));
        if (inserted > 0 && mode == Actionable.MODULATE) {
            amounts.put(what, amounts.getLong(what) + inserted);
            storedItemCount += inserted;
            storedItemTypes = amounts.size();
            persist();
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        Object2LongMap<AEKey> amounts = load();
        long extracted = Math.min(Math.max(0, amount), amounts.getLong(what));
        if (extracted > 0 && mode == Actionable.MODULATE) {
            long left = amounts.getLong(what) - extracted;
            if (left == 0) amounts.removeLong(what);
            else amounts.put(what, left);
            storedItemCount -= extracted;
            storedItemTypes = amounts.size();
            persist();
        }
        return extracted;
    }

    public ObjectSet<Object2LongMap.Entry<AEKey>> getAvailableStacks() {
        return load().object2LongEntrySet();
    }

    public long getTotalBytes() {
        return cellType.totalBytes;
    }

    public int getBytesPerType() {
        return cellType.bytesPerType;
    }

    public long getUsedBytes() {
        int perByte = AEKeyType.items().getAmountPerByte();
        return storedItemTypes * getBytesPerType() + (storedItemCount + perByte - 1) / perByte;
    }

    public long getFreeBytes() {
        return getTotalBytes() - getUsedBytes();
    }

    public long getStoredItemCount() {
        return storedItemCount;
    }

    public long getStoredItemTypes() {
        return storedItemTypes;
    }

    public long getTotalItemTypes() {
        return MAX_TYPES;
    }

    public boolean isPreformatted() {
        return !config.isEmpty();
    }

    public List<class_1799> getUpgradesInventory() {
        return upgrades;
    }

    public Map<AEKey, Long> getConfigInventory() {
        return config;
    }
}
