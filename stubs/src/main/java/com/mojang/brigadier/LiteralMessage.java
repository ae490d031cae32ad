// Stand-in for Brigadier's LiteralMessage: a Message made of a plain string.
package com.mojang.brigadier;

/** A {@link Message} holding a plain string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
