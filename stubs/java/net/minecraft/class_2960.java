/* Stand-in for the host's Identifier (intermediary class_2960): a namespace and a path. */
package net.minecraft;

public record class_2960(String namespace, String path) {
    /** Parses "namespace:path"; a bare path takes the minecraft namespace. */
    public static class_2960 of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
