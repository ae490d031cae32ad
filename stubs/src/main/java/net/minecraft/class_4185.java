// Stand-in for Minecraft 1.21.1 client/gui/widget/ButtonWidget (intermediary class_4185): a labelled button that runs its action.
package net.minecraft;

/** A button: a label, a place on the screen and the action pressing it runs. */
public class class_4185 implements class_4068, class_364 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_2561 message;
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** getMessage(): the label. */
    public class_2561 method_25369() {
        return message;
    }

    /** onPress(): runs the button's action, as a click does. */
    public void method_25306() {
        onPress.method_25306(this);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.add("button \"" + message.getString() + "\" at " + x + "," + y + " " + width + "x" + height);
    }

    /** PressAction: what a button does when pressed. */
    @FunctionalInterface
    public interface class_4241 {
        /** onPress(button) */
        void method_25306(class_4185 button);
    }

    /** Builder: places the button, then builds it. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build() */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
