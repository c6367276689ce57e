/*
 * Stand-in for Fabric API's transfer Transaction. Nothing on this host opens a transfer transaction,
 * so none is ever open.
 */
package net.fabricmc.fabric.api.transfer.v1.transaction;

public final class Transaction {
    private Transaction() {
    }

    public static boolean isOpen() {
        return false;
    }
}
