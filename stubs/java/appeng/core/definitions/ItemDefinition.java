/* Stand-in for AE2's ItemDefinition: a registered item of the mod. */
package appeng.core.definitions;

import net.minecraft.class_1792;

public record ItemDefinition(class_1792 method_8389) {
}
