/*
 * Defines eight basic emotions. Each has a fixed decay rate, an adjective, and an opposite. Each
 * pair of opposites maps both ways, for example JOY and SADNESS. blendWith does not depend on
 * argument order. It gives a compound emotion for each neighbouring pair in the ring JOY, TRUST,
 * FEAR, SURPRISE, SADNESS, DISGUST, ANGER, ANTICIPATION, and back to JOY.
 */
package com.allerel.sapience.villager.emotion;

public enum Emotion {
	JOY(0.05f),
	SADNESS(0.02f),
	FEAR(0.08f),
	ANGER(0.04f),
	DISGUST(0.03f),
	SURPRISE(0.15f),
	TRUST(0.01f),
	ANTICIPATION(0.06f);

	/**
	 * The rate is fixed per constant, from 0.01 for TRUST up to 0.15 for SURPRISE.
	 */
	private final float decayRate;

	Emotion(float decayRate) {
		this.decayRate = decayRate;
	}

	public float getDecayRate() {
		return decayRate;
	}

	public String adjective() {
		return switch (this) {
			case JOY -> "happy";
			case SADNESS -> "sad";
			case FEAR -> "afraid";
			case ANGER -> "angry";
			case DISGUST -> "disgusted";
			case SURPRISE -> "shaken";
			case TRUST -> "safe";
			case ANTICIPATION -> "on edge";
		};
	}

	public Emotion getOpposite() {
		return switch (this) {
			case JOY -> SADNESS;
			case SADNESS -> JOY;
			case FEAR -> ANGER;
			case ANGER -> FEAR;
			case DISGUST -> TRUST;
			case SURPRISE -> ANTICIPATION;
			case TRUST -> DISGUST;
			case ANTICIPATION -> SURPRISE;
		};
	}

	public CompoundEmotion blendWith(Emotion other) {
		if ((this == JOY && other == TRUST) || (this == TRUST && other == JOY)) return CompoundEmotion.LOVE;
		if ((this == TRUST && other == FEAR) || (this == FEAR && other == TRUST)) return CompoundEmotion.SUBMISSION;
		if ((this == FEAR && other == SURPRISE) || (this == SURPRISE && other == FEAR)) return CompoundEmotion.AWE;
		if ((this == SURPRISE && other == SADNESS) || (this == SADNESS && other == SURPRISE)) return CompoundEmotion.DISAPPROVAL;
		if ((this == SADNESS && other == DISGUST) || (this == DISGUST && other == SADNESS)) return CompoundEmotion.REMORSE;
		if ((this == DISGUST && other == ANGER) || (this == ANGER && other == DISGUST)) return CompoundEmotion.CONTEMPT;
		if ((this == ANGER && other == ANTICIPATION) || (this == ANTICIPATION && other == ANGER)) return CompoundEmotion.AGGRESSIVENESS;
		if ((this == ANTICIPATION && other == JOY) || (this == JOY && other == ANTICIPATION)) return CompoundEmotion.OPTIMISM;
		// Pairs that are not neighbours in the ring get null, as do an emotion paired with itself
		// and a null argument.
		return null;
	}

	/**
	 * There is one value for each neighbouring pair handled by blendWith.
	 */
	public enum CompoundEmotion {
		LOVE,
		SUBMISSION,
		AWE,
		DISAPPROVAL,
		REMORSE,
		CONTEMPT,
		AGGRESSIVENESS,
		OPTIMISM
	}
}
