// Stand-in for Brigadier's Message: the text of a command error or tooltip.
package com.mojang.brigadier;

/** A piece of text that a command error carries. */
public interface Message {
    String getString();
}
