// Stand-in for Brigadier's Suggestion: one completion text and where in the input it starts.
package com.mojang.brigadier.suggestion;

/** A completion that replaces the input from {@code start} to its end. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    /** The input with this completion put in place of the text from {@code start} on. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }

    @Override
    public String toString() {
        return text;
    }
}
