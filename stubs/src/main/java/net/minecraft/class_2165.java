// Stand-in for Minecraft 1.21.1 server/command/CommandOutput (intermediary class_2165): only the members the mod uses.
package net.minecraft;

/** Where the feedback of a command goes. */
public interface class_2165 {
    /** sendMessage */
    void method_43496(class_2561 message);

    /** shouldReceiveFeedback */
    default boolean method_9200() { return true; }

    /** shouldTrackOutput */
    default boolean method_9201() { return true; }

}
