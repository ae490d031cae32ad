// Stand-in for DataFixerUpper's DynamicOps: how a codec builds values of one serialized format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds the values of a format {@code T} (JSON, NBT...) so that a {@link Codec} can encode into
 * any format: strings, numbers, booleans, lists and maps.
 */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    /** A map from its keys (each made with {@link #createString}) to its values. */
    T createMap(Map<T, T> map);
}
