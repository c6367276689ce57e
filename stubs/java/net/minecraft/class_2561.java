/* Stand-in for the host's Text (intermediary class_2561): a plain literal message. */
package net.minecraft;

public record class_2561(String getString) {
    public static class_2561 method_43470(String literal) {
        return new class_2561(literal);
    }
}
