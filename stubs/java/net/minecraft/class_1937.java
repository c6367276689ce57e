/* Stand-in for the host's World (intermediary class_1937): the base type a block entity reports as its world. */
package net.minecraft;

public abstract class class_1937 {
}
