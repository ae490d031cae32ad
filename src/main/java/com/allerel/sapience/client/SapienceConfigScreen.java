/*
 * Settings screen that copies the config into local fields when constructed, snapping each radius
 * to its fixed choice list. Buttons change only those copies and call rebuild, so the labels
 * redraw with the new values. Done writes the copies back and saves, while Cancel or closing
 * discards them; both return to the parent screen. The continuity radius is kept at or above the
 * full AI radius at every step.
 */
package com.allerel.sapience.client;

import com.allerel.sapience.config.SapienceConfig;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Client settings screen; the remaining settings live in config/sapience.json. */
public final class SapienceConfigScreen extends class_437 {
    /**
     * Each radius button cycles through its array in order and wraps from the last entry to the
     * first.
     */
    private static final int[] ACTIVE_RADII = {32, 48, 64, 96};
    private static final int[] BACKGROUND_RADII = {64, 96, 128, 160, 192};
    private static final int[] SPEECH_RADII = {8, 12, 16, 24, 32};

    private final class_437 parent;
    /**
     * Pending edits; the config itself is unchanged until applyAndClose.
     */
    private boolean speech, names, welcome, following, performance;
    private int activeRadius, backgroundRadius, speechRadius;

    public SapienceConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Sapience settings"));
        this.parent = parent;
        SapienceConfig config = SapienceConfig.get();
        speech = config.enableSpeech;
        names = config.alwaysShowNames;
        welcome = config.showWelcome;
        following = config.enableFollowing;
        performance = config.performanceMode;
        activeRadius = nearest(config.activeSimulationDistance, ACTIVE_RADII);
        // Clamped before snapping, e.g. active 96 with a stored background of 64 gives max 96,
        // which snaps to 96.
        backgroundRadius = nearest(Math.max(activeRadius, config.backgroundSimulationDistance), BACKGROUND_RADII);
        speechRadius = nearest(config.speechRadius, SPEECH_RADII);
    }

    @Override
    protected void method_25426() {
        method_37067();
        int left = this.field_22789 / 2 - 155, right = this.field_22789 / 2 + 5, y = 50;
        method_37063(toggle(left, y, "Speech bubbles", speech, b -> { speech = !speech; rebuild(); }));
        method_37063(toggle(right, y, "Always show names", names, b -> { names = !names; rebuild(); }));
        y += 26;
        method_37063(toggle(left, y, "Welcome primer", welcome, b -> { welcome = !welcome; rebuild(); }));
        method_37063(toggle(right, y, "Trusted following", following, b -> { following = !following; rebuild(); }));
        y += 26;
        method_37063(toggle(left, y, "Performance cadence", performance, b -> { performance = !performance; rebuild(); }));
        method_37063(class_4185.method_46430(class_2561.method_43470("Speech reach: " + speechRadius),
                b -> { speechRadius = next(speechRadius, SPEECH_RADII); rebuild(); }).method_46434(right, y, 150, 20).method_46431());
        y += 34;
        method_37063(class_4185.method_46430(class_2561.method_43470("Full AI radius: " + activeRadius),
                b -> { activeRadius = next(activeRadius, ACTIVE_RADII); if (backgroundRadius < activeRadius) backgroundRadius = nearest(activeRadius, BACKGROUND_RADII); rebuild(); }).method_46434(left, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Continuity radius: " + backgroundRadius),
                b -> { backgroundRadius = nextAtLeast(backgroundRadius, BACKGROUND_RADII, activeRadius); rebuild(); }).method_46434(right, y, 150, 20).method_46431());
        y += 50;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419()).method_46434(left, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> applyAndClose()).method_46434(right, y, 150, 20).method_46431());
    }

    private class_4185 toggle(int x, int y, String label, boolean value, class_4185.class_4241 action) {
        return class_4185.method_46430(class_2561.method_43470(label + ": " + (value ? "On" : "Off")), action)
                .method_46434(x, y, 150, 20).method_46431();
    }

    private void rebuild() {
        // Rebuilds only while field_22787 is set, so toggling before the screen is attached just
        // updates the field.
        if (field_22787 != null) method_25426();
    }

    private void applyAndClose() {
        SapienceConfig config = SapienceConfig.get();
        config.enableSpeech = speech; config.alwaysShowNames = names; config.showWelcome = welcome;
        config.enableFollowing = following; config.performanceMode = performance;
        config.activeSimulationDistance = activeRadius;
        // Applies the same floor again, so the saved background is never below the saved active
        // radius.
        config.backgroundSimulationDistance = Math.max(activeRadius, backgroundRadius);
        config.speechRadius = speechRadius;
        SapienceConfig.save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /**
     * Discards pending edits; nothing is written to the config.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF);
        context.method_27534(field_22793, class_2561.method_43470("Full AI is richer; continuity is cheaper and never loads chunks."), field_22789 / 2, 32, 0xA0A0A0);
        context.method_27534(field_22793, class_2561.method_43470("Dangerous world/combat settings stay in config/sapience.json."), field_22789 / 2, 164, 0x808080);
    }

    /**
     * Ties go to the smaller choice: 40 against {32, 48} is 8 from both, so 32 wins.
     */
    static int nearest(int value, int[] choices) {
        int best = choices[0], distance = Math.abs(value - best);
        for (int choice : choices) {
            int candidate = Math.abs(value - choice);
            if (candidate < distance || (candidate == distance && choice < best)) { best = choice; distance = candidate; }
        }
        return best;
    }

    static int next(int value, int[] choices) {
        // A value not in the list snaps to its nearest choice instead of advancing, e.g. speech 20
        // snaps to 16 (the tie with 24 goes lower).
        for (int i = 0; i < choices.length; i++) if (choices[i] == value) return choices[(i + 1) % choices.length];
        return nearest(value, choices);
    }

    /**
     * Advances at most choices.length more steps looking for a value at or above floor. If none
     * qualifies, floor itself is returned. E.g. background 192 with floor 96 wraps to 64, then
     * steps to 96.
     */
    static int nextAtLeast(int value, int[] choices, int floor) {
        int candidate = next(value, choices);
        for (int i = 0; i < choices.length && candidate < floor; i++) candidate = next(candidate, choices);
        return Math.max(floor, candidate);
    }
}
