// Stand-in for Minecraft 1.21.1 block/CropBlock (intermediary class_2302): only the members the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A crop on farmland that grows through AGE 0..7 on random ticks and drops its produce when mature. */
public class class_2302 extends class_2261 {
    /** AGE */
    public static final class_2758 field_10835 = class_2741.field_12556;

    private final String seedsId;
    private final String produceId;
    private final int produceCount;

    /**
     * @param seedsId      the item that plants this crop (dropped always)
     * @param produceId    the item a mature crop yields
     * @param produceCount how many of the produce a mature crop yields
     */
    public class_2302(class_4970.class_2251 settings, String seedsId, String produceId, int produceCount) {
        super(settings.method_9640().method_42327().method_9626(class_2498.field_17580));
        this.seedsId = seedsId;
        this.produceId = produceId;
        this.produceCount = produceCount;
        property(field_10835, 0);
    }

    /** getMaxAge */
    public int method_9827() { return 7; }

    /** getAge */
    public int method_9829(class_2680 state) { return state.method_11654(field_10835); }

    /** isMature */
    public boolean method_9825(class_2680 state) { return method_9829(state) >= method_9827(); }

    @Override
    protected boolean method_9695(class_2680 floor, class_1922 world, class_2338 pos) {
        return floor.method_27852(class_2246.field_10362);
    }

    /** Grows one age step with the chance vanilla gives a crop on moist farmland. */
    @Override
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, Random random) {
        int age = method_9829(state);
        if (age < method_9827() && random.nextInt(3) == 0) {
            world.method_8652(pos, state.method_11657(field_10835, age + 1), 2);
        }
    }

    @Override
    protected List<class_1799> dropsOf(class_2680 state) {
        List<class_1799> drops = new ArrayList<>();
        class_1792 seeds = class_7923.field_41178.method_10223(class_2960.method_60654(seedsId));
        if (method_9825(state)) {
            class_1792 produce = class_7923.field_41178.method_10223(class_2960.method_60654(produceId));
            drops.add(new class_1799(produce, produceCount));
            if (produce != seeds) drops.add(new class_1799(seeds, 1));
        } else {
            drops.add(new class_1799(seeds, 1));
        }
        return drops;
    }
}
