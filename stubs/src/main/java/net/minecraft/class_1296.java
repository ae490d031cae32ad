// Stand-in for Minecraft 1.21.1 entity/passive/PassiveEntity (intermediary class_1296): only the members the mod uses.
package net.minecraft;

/** A mob that is born a baby and grows up: a negative breeding age counts up to adulthood. */
public abstract class class_1296 extends class_1308 {
    /** The breeding age of a new baby: twenty minutes of growing. */
    public static final int BABY_AGE = -24000;
    private int breedingAge;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 world) {
        super(type, world);
    }

    /** setBreedingAge */
    public void method_5614(int age) { this.breedingAge = age; }

    @Override
    public boolean method_6109() { return breedingAge < 0; }

    @Override
    public void method_7217(boolean baby) { method_5614(baby ? BABY_AGE : 0); }

    @Override
    public void method_6007() {
        super.method_6007();
        if (method_5805()) {
            if (breedingAge < 0) breedingAge++;
            else if (breedingAge > 0) breedingAge--;
        }
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("Age", breedingAge);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        breedingAge = nbt.method_10550("Age");
    }
}
