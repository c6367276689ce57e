/* Stand-in for the host's RegistryKey (intermediary class_5321): names a registry entry such as a dimension. */
package net.minecraft;

public record class_5321(class_2960 method_29177) {
}
