package com.allerel.sapience.villager.emotion;

import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialNetwork;

import java.util.List;

/**
 * Translates {@link Stimulus} perceptions into emotional reactions, personality-modulated, and models emotional contagion between nearby
 * villagers.
 *
 * <p>
 * Emotion <em>spreads</em>: a villager surrounded by panicking neighbours picks up their panic.
 */
public class EmotionEngine {
	private final EmotionState state;
	private final Personality personality;
	/**
	 * Reused on every spreadEmotions call to avoid allocating, so one instance must not run that
	 * method concurrently.
	 */
	private final float[] ambientScratch = new float[Emotion.values().length];

	/** Fraction of the room's dominant intensity passed on through contagion. */
	private static final float TRANSMISSION = 0.6f;

	/** Average room intensity below which a mood does not spread. */
	private static final float CONTAGION_ONSET = 0.15f;

	public EmotionEngine(EmotionState state, Personality personality) {
		this.state = state;
		this.personality = personality;
	}

	/**
	 * Reacts to a perception. The stimulus intensity is multiplied by {@link Personality#getEmotionalReactivity()}, because the same event should be
	 * experienced differently by an anxious villager and a phlegmatic one.
	 */
	public void processStimulus(Stimulus stimulus, SocialNetwork socialNetwork) {
		// Reactivity scales every reaction below, including the betrayal and grief extras.
		float reactivity = personality.getEmotionalReactivity();
		float intensity = stimulus.getIntensity() * reactivity;

		// Stimulus types without a case are ignored. One-off events use trigger, while ongoing
		// conditions use triggerRecurring.
		switch (stimulus.getType()) {
			case HOSTILE_ENTITY_NEARBY:
				// Anxious villagers feel more fear
				state.triggerRecurring(Emotion.FEAR, intensity * (1f + personality.getAnxietyProneness()));
				// Example: intensity 0.5 and anxiety 0.6 give fear 0.8 on the line above, then
				// anticipation 0.15.
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.3f);
				break;
			case HURT:
				state.trigger(Emotion.FEAR, intensity * 0.7f);
				state.trigger(Emotion.ANGER, intensity * 0.5f);
				state.trigger(Emotion.SURPRISE, intensity * 0.3f);
				// The betrayal check only runs when the attacker is known, and it adds to the fear
				// and anger already triggered.
				if (stimulus.getSourceEntity() != null) {
					// Being hurt by someone a villager thought trusted is a betrayal; evaluate it
					processBetrayal(stimulus.getSourceEntity(), socialNetwork, intensity);
				}
				break;
			case PLAYER_GIFT:
				state.trigger(Emotion.JOY, intensity * 0.8f);
				state.trigger(Emotion.TRUST, intensity * 0.5f);
				state.trigger(Emotion.SURPRISE, intensity * 0.2f);
				break;
			case FIRE_NEARBY:
				state.triggerRecurring(Emotion.FEAR, intensity * 0.6f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.3f);
				break;
			case VILLAGER_DEATH:
				state.trigger(Emotion.SADNESS, intensity * 0.9f);
				state.trigger(Emotion.FEAR, intensity * 0.4f);
				if (stimulus.getSourceEntity() != null) {
					// Grief adds to the 0.9 sadness above; an unknown deceased gets only the base
					// reaction.
					processGrief(stimulus.getSourceEntity(), socialNetwork, intensity);
				}
				break;
			case VILLAGER_NEARBY:
				// Mild sociability effect; actual emotional interaction handled through contagion. Sociable villagers brighten in company.
				float social = personality.getSociability();
				// A villager with zero sociability gains no joy from company.
				state.triggerRecurring(Emotion.JOY, intensity * social * 0.2f);
				if (stimulus.getSourceEntity() != null) {
					processEntityProximity(stimulus.getSourceEntity(), socialNetwork);
				}
				break;
			case WEATHER_THUNDER:
				// With zero anxiety, thunder causes no fear, but the surprise still applies.
				state.triggerRecurring(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.4f);
				state.triggerRecurring(Emotion.SURPRISE, intensity * 0.2f);
				break;
			case WEATHER_RAIN:
				state.triggerRecurring(Emotion.SADNESS, intensity * 0.1f);
				state.triggerRecurring(Emotion.DISGUST, intensity * 0.1f);
				break;
			case NIGHT_TIME:
				state.triggerRecurring(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.1f);
				break;
			case DAY_TIME:
				state.triggerRecurring(Emotion.JOY, intensity * 0.15f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.1f);
				break;
			case SOUND_ALARM:
				state.triggerRecurring(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.4f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.3f);
				state.triggerRecurring(Emotion.SURPRISE, intensity * 0.2f);
				break;
			case STARTLED:
				state.trigger(Emotion.SURPRISE, intensity * 0.9f);
				state.trigger(Emotion.FEAR, intensity * 0.5f);
				break;
			case OUTNUMBERED:
				// Fear never drops below half the intensity. Example: anxiety 0 gives 0.5x and
				// anxiety 1 gives 1.0x.
				state.triggerRecurring(Emotion.FEAR, intensity * (0.5f + personality.getAnxietyProneness() * 0.5f));
				break;
			case ALLY_IN_DISTRESS:
				state.triggerRecurring(Emotion.FEAR, intensity * 0.3f);
				// Brave villagers feel more resolve
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * (0.3f + personality.getBravery() * 0.3f));
				break;
			case INJURED_ALLY:
				// Zero agreeableness removes the sadness but not the trust.
				state.triggerRecurring(Emotion.SADNESS, intensity * 0.3f * personality.getAgreeableness());
				state.triggerRecurring(Emotion.TRUST, intensity * 0.1f);
				break;
			case ARMED_PLAYER:
				state.triggerRecurring(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.2f);
				break;
			case DARKNESS:
				state.triggerRecurring(Emotion.FEAR, intensity * personality.getAnxietyProneness() * 0.3f);
				break;
			case SMELL_COOKING:
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.4f);
				state.triggerRecurring(Emotion.JOY, intensity * 0.15f);
				break;
			case SMELL_SMOKE:
				state.triggerRecurring(Emotion.TRUST, intensity * 0.1f);
				state.triggerRecurring(Emotion.ANTICIPATION, intensity * 0.1f);
				break;
		}
	}

	/**
	 * Being attacked by someone the villager regards favourably adds sadness and anger on top of the ordinary hurt reaction.
	 */
	private void processBetrayal(java.util.UUID attacker, SocialNetwork socialNetwork, float intensity) {
		if (socialNetwork == null) return;
		Relationship rel = socialNetwork.get(attacker);
		// The disposition must be strictly above 0.3; villagers with no recorded relationship feel
		// no betrayal.
		if (rel != null && rel.getOverallDisposition() > 0.3f) {
			state.trigger(Emotion.SADNESS, intensity * 0.5f);
			state.trigger(Emotion.ANGER, intensity * 0.3f);
		}
	}

	/**
	 * Extra grief for a close villager's death, scaled by how close the villager felt to the dead.
	 */
	private void processGrief(java.util.UUID deceased, SocialNetwork socialNetwork, float intensity) {
		if (socialNetwork == null) return;
		Relationship rel = socialNetwork.get(deceased);
		if (rel != null) {
			float closeness = rel.getOverallDisposition();
			if (closeness > 0.5f) {
				// Example: intensity 0.6 and closeness 0.8 give sadness min(1, 1.0) = 1.0 and
				// anger 0.144.
				state.trigger(Emotion.SADNESS, Math.min(1f, intensity + closeness * 0.5f));
				state.trigger(Emotion.ANGER, intensity * closeness * 0.3f);
			}
		}
	}

	/**
	 * Seeing someone nearby: strong liking or dislike of them colors the feeling slightly.
	 */
	private void processEntityProximity(java.util.UUID entityId, SocialNetwork socialNetwork) {
		if (socialNetwork == null) return;
		Relationship rel = socialNetwork.get(entityId);
		if (rel == null) return;
		float disposition = rel.getOverallDisposition();
		// A disposition from -0.3 to 0.3 inclusive has no effect.
		if (disposition > 0.3f) {
			state.triggerRecurring(Emotion.JOY, disposition * 0.1f);
			state.triggerRecurring(Emotion.TRUST, disposition * 0.05f);
		} else if (disposition < -0.3f) {
			state.triggerRecurring(Emotion.ANGER, Math.abs(disposition) * 0.1f);
			state.triggerRecurring(Emotion.DISGUST, Math.abs(disposition) * 0.05f);
		}
	}

	/**
	 * Finds the emotion with the highest average intensity among the given villagers and, if strong enough, blends it in, gated by how
	 * sociable <em>this</em> villager is.
	 *
	 * <p>
	 * The caller passes only <em>nearby</em> villagers.
	 */
	public void spreadEmotions(List<EmotionState> nearbyVillagerStates) {
		// Returns early so the average below never divides by zero. The list itself must not be
		// null.
		if (nearbyVillagerStates.isEmpty()) return;

		float susceptibility = personality.getSociability() * 0.1f;

		// Zero or negative sociability turns contagion off entirely.
		if (susceptibility <= 0f) return;

		// Cleared on each call because the totals from the previous call are still in the array.
		java.util.Arrays.fill(ambientScratch, 0f);
		Emotion roomDominant = null;
		float roomLevel = 0f;
		for (EmotionState other : nearbyVillagerStates) {
			for (Emotion e : Emotion.values()) {
				ambientScratch[e.ordinal()] += other.getIntensity(e);
			}
		}

		int n = nearbyVillagerStates.size();
		for (Emotion e : Emotion.values()) {
			float avg = ambientScratch[e.ordinal()] / n;
			// Strict comparison lets ties keep the earlier-declared emotion. When every average is
			// zero, roomDominant stays null.
			if (avg > roomLevel) {
				roomLevel = avg;
				roomDominant = e;
			}
		}

		// Example: a room average of 0.4 fear gives a target of 0.24, approached at a rate of 0.1
		// times this villager's sociability.
		if (roomDominant == null || roomLevel < CONTAGION_ONSET) return;

		// Blend the room's dominant mood into ours: proportional to how strongly the room feels it, scaled by susceptibility.
		state.approachFromContagion(roomDominant, roomLevel * TRANSMISSION, susceptibility);
	}

	/**
	 * Decays emotions at full wellbeing.
	 */
	public void tick() {
		// Wellbeing 1 counts as full wellbeing.
		tick(1f);
	}

	/** Decays emotions, modulated by wellbeing in the range 0 to 1. */
	public void tick(float wellbeing01) {
		state.decay(wellbeing01);
	}

	public EmotionState getState() {
		return state;
	}
}
