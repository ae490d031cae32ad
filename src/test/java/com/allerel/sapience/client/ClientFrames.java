package com.allerel.sapience.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.class_1646;

/** Reads the text the client host prints: one villager's part of a frame, and lines in it. */
final class ClientFrames {
    private ClientFrames() {}

    /** The lines a frame printed for the villager named {@code name} (its header, then what it drew). */
    static List<String> villager(List<String> frame, String name) {
        // The label may carry the brain's relationship-trend glyph after the name.
        Pattern header = Pattern.compile("Villager \"" + Pattern.quote(name) + "( [\u2191\u2193])?\" at .*");
        List<String> out = new ArrayList<>();
        for (String line : frame) {
            if (line.startsWith("Villager ")) {
                if (!out.isEmpty()) break;
                if (header.matcher(line).matches()) out.add(line);
            } else if (!out.isEmpty()) {
                out.add(line);
            }
        }
        assertFalse(out.isEmpty(), () -> "no villager " + name + " in " + frame);
        return out;
    }

    /** The lines a frame printed for the client's copy of this server villager. */
    static List<String> villager(List<String> frame, class_1646 villager) {
        return villager(frame, ClientScene.name(villager));
    }

    static boolean drew(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    static void assertDrew(List<String> lines, String part) {
        assertTrue(drew(lines, part), () -> "expected a line with " + part + " in " + lines);
    }

    static void assertNotDrew(List<String> lines, String part) {
        assertFalse(drew(lines, part), () -> "expected no line with " + part + " in " + lines);
    }

    static boolean labelShown(List<String> lines) {
        return drew(lines, "] label \"");
    }
}
