/* Stand-in for Brigadier's StringReader: a cursor over a command line. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String text;
    private int cursor;

    public StringReader(String text) {
        this.text = text;
    }

    public boolean canRead() {
        return cursor < text.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /**
     * Reads up to the next space in this stub; Brigadier stops at the first character not among
     * 0-9, A-Z, a-z, _, -, . and +.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && text.charAt(cursor) != ' ') cursor++;
        return text.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException invalid) {
            throw new CommandSyntaxException("Expected integer, found '" + word + "'");
        }
    }

    public void expect(char expected) throws CommandSyntaxException {
        if (!canRead() || text.charAt(cursor) != expected) throw new CommandSyntaxException("Expected '" + expected + "'");
        cursor++;
    }
}
