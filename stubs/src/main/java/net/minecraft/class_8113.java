// Stand-in for Minecraft 1.21.1 entity/decoration/DisplayEntity (intermediary class_8113): only the members the mod uses.
package net.minecraft;

/** An entity that only shows something: no gravity, no collision; its look is kept in NBT-backed fields. */
public abstract class class_8113 extends class_1297 {
    private String billboard = "fixed";
    private float viewRange = 1.0F;
    private int teleportDuration;

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    /**
     * Registers no tracked data in this stub, so these fields live only on the entity object;
     * Minecraft's display entity registers its look, text and flags as tracked data that syncs to
     * clients.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /** getBillboardMode, as its NBT name ("fixed", "vertical", "horizontal", "center"). */
    public String billboard() { return billboard; }

    /** getViewRange */
    public float viewRange() { return viewRange; }

    /** getTeleportDuration */
    public int teleportDuration() { return teleportDuration; }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10582("billboard", billboard);
        nbt.method_10548("view_range", viewRange);
        nbt.method_10569("teleport_duration", teleportDuration);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        // Any string is taken as the billboard here; Minecraft decodes the name against its four
        // modes and keeps the old mode when the name does not match.
        if (nbt.method_10573("billboard", 8)) billboard = nbt.method_10558("billboard");
        if (nbt.method_10573("view_range", 99)) viewRange = nbt.method_10583("view_range");
        if (nbt.method_10573("teleport_duration", 99)) teleportDuration = Math.max(0, Math.min(59, nbt.method_10550("teleport_duration")));
    }

    /** DisplayEntity.TextDisplayEntity: a text shown in the world. */
    public static class class_8123 extends class_8113 {
        /** SHADOW_FLAG */
        public static final byte field_42444 = 1;
        /** SEE_THROUGH_FLAG */
        public static final byte field_42445 = 2;
        /** DEFAULT_BACKGROUND_FLAG */
        public static final byte field_42446 = 4;

        private class_2561 text = class_2561.method_43473();
        private int lineWidth = 200;
        private int background = 0x40000000;
        private byte textOpacity = -1;
        private byte displayFlags;

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        /** getText */
        public class_2561 text() { return text; }

        /** setText */
        public void setText(class_2561 text) { this.text = text; }

        /** getLineWidth */
        public int lineWidth() { return lineWidth; }

        /** getBackground */
        public int background() { return background; }

        /** setBackground */
        public void method_48910(int background) { this.background = background; }

        /** getDisplayFlags */
        public byte method_48917() { return displayFlags; }

        /** setDisplayFlags */
        public void method_48912(byte flags) { this.displayFlags = flags; }

        @Override
        protected void method_5652(class_2487 nbt) {
            super.method_5652(nbt);
            nbt.method_10582("text", class_2561.class_2562.method_10867(text, class_5455.field_40585));
            nbt.method_10569("line_width", lineWidth);
            nbt.method_10567("text_opacity", textOpacity);
            nbt.method_10569("background", background);
            nbt.method_10556("shadow", (displayFlags & field_42444) != 0);
            nbt.method_10556("see_through", (displayFlags & field_42445) != 0);
            nbt.method_10556("default_background", (displayFlags & field_42446) != 0);
        }

        @Override
        protected void method_5749(class_2487 nbt) {
            super.method_5749(nbt);
            if (nbt.method_10573("text", 8)) {
                class_2561 parsed = class_2561.class_2562.method_10877(nbt.method_10558("text"), class_5455.field_40585);
                text = parsed != null ? parsed : class_2561.method_43473();
            }
            if (nbt.method_10573("line_width", 99)) lineWidth = nbt.method_10550("line_width");
            if (nbt.method_10573("text_opacity", 99)) textOpacity = nbt.method_10571("text_opacity");
            if (nbt.method_10573("background", 99)) background = nbt.method_10550("background");
            byte flags = 0;
            if (nbt.method_10577("shadow")) flags |= field_42444;
            if (nbt.method_10577("see_through")) flags |= field_42445;
            if (nbt.method_10577("default_background")) flags |= field_42446;
            displayFlags = flags;
        }
    }
}
