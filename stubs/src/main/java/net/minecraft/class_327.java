// Stand-in for Minecraft 1.21.1 client/font/TextRenderer (intermediary class_327): the font text is drawn with.
package net.minecraft;

/** The game font; the stand-in draw context records text instead of measuring glyphs. */
public class class_327 {
}
