// Stand-in for Minecraft 1.21.1 block/entity/SignText (intermediary class_8242): only the members the mod uses.
package net.minecraft;

import java.util.Arrays;

/** The four lines on one side of a sign; immutable. */
public final class class_8242 {
    private final class_2561[] messages;

    public class_8242() {
        this(new class_2561[]{class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473(),
                class_2561.method_43473()});
    }

    private class_8242(class_2561[] messages) {
        this.messages = messages;
    }

    /** withMessage(int, Text): a copy with one line replaced. */
    public class_8242 method_49857(int line, class_2561 message) {
        class_2561[] copy = Arrays.copyOf(messages, messages.length);
        copy[line] = message;
        return new class_8242(copy);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (class_2561 m : messages) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(m.getString());
        }
        return sb.toString();
    }
}
