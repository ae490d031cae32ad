package com.allerel.sapience.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** Reads the text the client host prints: one villager's part of a frame, and lines in it. */
final class ClientFrames {
    /** Where the client host's villagers stand (see ClientHost.joinWorld). */
    static final String GUARD = "at 0.5/64.0/3.0:";
    static final String FARMER = "at -2.5/64.0/6.5:";
    static final String EATER = "at 3.5/64.0/7.5:";
    static final String SLEEPER = "at 0.5/64.0/9.5:";
    static final String BEHIND = "at 2.5/64.0/-5.5:";
    static final String FAR = "at 4.5/64.0/30.5:";

    private ClientFrames() {}

    /** The lines a frame printed for the villager at {@code place} (its header, then what it drew). */
    static List<String> villager(List<String> frame, String place) {
        List<String> out = new ArrayList<>();
        for (String line : frame) {
            if (line.startsWith("Villager ")) {
                if (!out.isEmpty()) break;
                if (line.endsWith(place)) out.add(line);
            } else if (!out.isEmpty()) {
                out.add(line);
            }
        }
        assertFalse(out.isEmpty(), () -> "no villager " + place + " in " + frame);
        return out;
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
