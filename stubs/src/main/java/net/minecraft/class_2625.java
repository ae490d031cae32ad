// Stand-in for Minecraft 1.21.1 block/entity/SignBlockEntity (intermediary class_2625): only the members the mod uses.
package net.minecraft;

/** The text on both sides of a sign. */
public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242();
    private class_8242 backText = new class_8242();

    public class_2625(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    /** getFrontText */
    public class_8242 method_49853() { return frontText; }

    /** setText(SignText, boolean front) */
    public boolean method_49840(class_8242 text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        method_5431();
        return true;
    }
}
