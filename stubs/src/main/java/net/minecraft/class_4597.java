// Stand-in for Minecraft 1.21.1 client/render/VertexConsumerProvider (intermediary class_4597): vertex consumers per render layer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Hands out the consumer that draws into a given render layer. */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /**
     * Stand-in addition for a host: a provider that keeps, in order, one line per drawn piece,
     * prefixed with the layer it went to, e.g. "[armor_cutout_no_cull(...)] part chest ...".
     */
    final class Recording implements class_4597 {
        private final List<String> lines = new ArrayList<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return what -> lines.add("[" + layer + "] " + what);
        }

        public List<String> lines() {
            return List.copyOf(lines);
        }

        public void clear() {
            lines.clear();
        }
    }
}
