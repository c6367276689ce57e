/* Stand-in for AE2's AEKeyType: per-kind storage figures; only items exist on this host. */
package appeng.api.stacks;

public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType(8, 1);
    private final int amountPerByte;
    private final int amountPerOperation;

    private AEKeyType(int amountPerByte, int amountPerOperation) {
        this.amountPerByte = amountPerByte;
        this.amountPerOperation = amountPerOperation;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public int getAmountPerByte() {
        return amountPerByte;
    }

    public int getAmountPerOperation() {
        return amountPerOperation;
    }
}
