// Stand-in for Minecraft 1.21.1 block/SweetBerryBushBlock (intermediary class_3830): only the members the mod uses.
package net.minecraft;

import java.util.List;
import java.util.Random;

/** A berry bush: AGE 0..3, berries from age 2. */
public class class_3830 extends class_2261 {
    /** AGE */
    public static final class_2758 field_17000 = class_2741.field_12497;

    public class_3830(class_4970.class_2251 settings) {
        super(settings.method_9640());
        property(field_17000, 0);
    }

    @Override
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, Random random) {
        int age = state.method_11654(field_17000);
        if (age < 3 && random.nextInt(5) == 0) {
            world.method_8652(pos, state.method_11657(field_17000, age + 1), 2);
        }
    }

    @Override
    protected List<class_1799> dropsOf(class_2680 state) {
        int age = state.method_11654(field_17000);
        return List.of(new class_1799(class_1802.field_16998, age == 3 ? 3 : age == 2 ? 2 : 1));
    }
}
