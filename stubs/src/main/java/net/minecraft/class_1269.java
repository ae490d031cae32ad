// Stand-in for Minecraft 1.21.1 util/ActionResult (intermediary class_1269): only the members the mod uses.
package net.minecraft;

/** The outcome of an interaction. */
public enum class_1269 {
    /** SUCCESS */
    field_5812,
    /** SUCCESS_NO_ITEM_USED */
    field_52422,
    /** CONSUME */
    field_21466,
    /** CONSUME_PARTIAL */
    field_21467,
    /** PASS */
    field_5811,
    /** FAIL */
    field_5814;

    /** isAccepted: one of the success or consume results. */
    public boolean method_23665() {
        return this == field_5812 || this == field_52422 || this == field_21466 || this == field_21467;
    }

    /** success(boolean swingHand): SUCCESS on the client, CONSUME on the server. */
    public static class_1269 method_29236(boolean swingHand) {
        return swingHand ? field_5812 : field_21466;
    }
}
