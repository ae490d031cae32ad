// Stand-in for DataFixerUpper's Codec: encodes a value into any DynamicOps format, only the members the mod uses.
package com.mojang.serialization;

/**
 * Turns an {@code A} into a serialized value of the format of the given {@link DynamicOps}.
 * An implementation (such as the text codec) builds its output only through {@code ops}, so the
 * same codec writes JSON with {@link JsonOps#INSTANCE}.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
