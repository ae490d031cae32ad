package com.allerel.sapience.villager.genetics;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * The inheritable traits of one villager. Both axes are floats in
 * {@code [0,1]}: <b>hue</b> sets the palette and <b>vigor</b> scales morale
 * decay. A child's genome blends its parents'; a founder's is drawn at random.
 */
public class Genome {
	private final float hue;
	private final float vigor;

	public Genome(float hue) {
		// A single-axis genome gets neutral vigor.
		this(hue, 0.5f);
	}

	public Genome(float hue, float vigor) {
		// Clamping here keeps both axes in [0,1] on every path, including values loaded from NBT.
		this.hue = clamp(hue);
		this.vigor = clamp(vigor);
	}

	public float getHue() { return hue; }

	public float getVigor() { return vigor; }

	/** A founder genome with both axes drawn independently. */
	public static Genome fromSeed(Random random) {
		float hue = (float) random.nextDouble();
		float vigor = (float) random.nextDouble();
		return new Genome(hue, vigor);
	}

	/**
	 * A child's genome: the parental average of both axes, perturbed by a small
	 * Gaussian so siblings differ and no line converges to a single shade.
	 */
	public static Genome blend(Genome a, Genome b, Random random) {
		return new Genome(
				inherit(a.hue, b.hue, random),
				inherit(a.vigor, b.vigor, random));
	}

	private static float inherit(float a, float b, Random random) {
		float parentAvg = (a + b) / 2.0f;
		// With a standard deviation of 0.045, about 95% of children land within 0.09 of the
		// parental average before clamping.
		return clamp(parentAvg + (float) (random.nextGaussian() * 0.045));
	}

	private static float clamp(float v) {
		// Math.max and Math.min pass NaN through, so NaN maps to neutral 0.5 first.
		if (Float.isNaN(v)) return 0.5f;
		return Math.max(0.0f, Math.min(1.0f, v));
	}

	/** Hue quantised to one byte. */
	public int packColor() {
		// Hue 0.5 packs to 128, because 127.5 rounds up.
		return Math.round(clamp(this.hue) * 255.0f) & 0xFF;
	}

	/** 1 at hue 0 and 1, falling to 0 at hue 0.5. */
	public float warmth() { return warmth(this.hue); }

	public static float warmth(float hue) {
		// One full cosine turn over the hue range: hue 0.25 and hue 0.75 both give 0.5.
		return (float) ((Math.cos(clamp(hue) * 2.0 * Math.PI) + 1.0) * 0.5);
	}

	/** A readable name for the hue. */
	public String hueName() {
		float h = clamp(this.hue);
		// "rust" covers both ends of the hue range, which makes the names wrap around.
		if (h < 0.045f || h >= 0.96f) return "rust";
		else if (h < 0.110f) return "amber";
		else if (h < 0.190f) return "gold";
		else if (h < 0.300f) return "olive";
		else if (h < 0.420f) return "sage";
		else if (h < 0.540f) return "teal";
		else if (h < 0.660f) return "sky";
		else if (h < 0.780f) return "indigo";
		else if (h < 0.880f) return "violet";
		else return "rose";
	}

	/** Morale decay multiplier from 1.0 (vigor 0) down to 0.85 (vigor 1). */
	public float vigorDecayFactor() {
		// Vigor 0.4 gives 0.94.
		return 1.0f - clamp(this.vigor) * 0.15f;
	}

	/** A readable name for the vigor. */
	public String vigorName() {
		float v = clamp(this.vigor);
		if (v < 0.25f) return "frail";
		else if (v < 0.5f) return "wiry";
		else if (v < 0.75f) return "sturdy";
		else return "hardy";
	}

	// --- NBT ---

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10548("hue", this.hue);
		nbt.method_10548("vigor", this.vigor);
		return nbt;
	}

	/**
	 * Loaded values pass through the constructor, so out-of-range or NaN saves are clamped.
	 */
	public static Genome fromNbt(class_2487 nbt) {
		// An absent axis defaults to neutral.
		return new Genome(
				nbt.method_10545("hue") ? nbt.method_10583("hue") : 0.5f,
				nbt.method_10545("vigor") ? nbt.method_10583("vigor") : 0.5f);
	}
}
