/*
 * One planned transfer: source and destination cell ids, the key, the amount and its averaged
 * benefit.
 */
package dev.veltatia.planner;

public record Move<K>(int source, int destination, K key, long amount, double improvement) {
}
