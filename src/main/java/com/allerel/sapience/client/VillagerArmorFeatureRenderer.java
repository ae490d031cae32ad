/*
 * Draws a villager's worn armor over its model without replacing the body. Helmet and chestplate
 * use plate meshes built once in the constructor; on each draw these copy the pose of the
 * villager's head, body and arms parts. Leggings and boots instead use two biped armor models,
 * which poseFromVillager resets and re-poses from the villager before any piece is drawn. Every
 * piece gets one pass per material layer, then an optional trim pass and an optional glint pass.
 * Any throwable sets a flag that stops this renderer for the rest of the session.
 */
package com.allerel.sapience.client;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.config.SapienceConfig;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4722;
import net.minecraft.class_5253;
import net.minecraft.class_5602;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_620;
import net.minecraft.class_630;
import net.minecraft.class_6880;
import net.minecraft.class_8053;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

/**
 * Equipment-only villager overlay. It contains no body, eye, or nose geometry.
 */
public class VillagerArmorFeatureRenderer extends class_3887<class_1646, class_620<class_1646>> {
	/**
	 * copySharedPose writes this into the biped body part's depth scale, so the armor torso box
	 * becomes 1.55 times as deep as normal; only the leggings path shows that body part.
	 */
	private static final float TORSO_DEPTH_SCALE = 1.55F;

	/**
	 * Leggings draw with this model; renderPiece picks it when the slot is the legs slot.
	 */
	private final class_572<class_1646> innerArmor;
	/**
	 * Boots, the only other slot that reaches the biped path, draw with this model.
	 */
	private final class_572<class_1646> outerArmor;
	/**
	 * The three fitted parts are shared by every villager this renderer draws, so their transforms
	 * are overwritten from the current villager just before each use.
	 */
	private final class_630 villagerHelmet;
	private final class_630 villagerChest;
	private final class_630 villagerSleeveArmor;
	private final class_1059 armorTrimsAtlas;
	/**
	 * Set only in the catch of method_4199 and checked first there; once true, nothing is drawn
	 * again by this instance.
	 */
	private boolean disabled;
	/**
	 * Limits the diagnostic log line to one per renderer instance.
	 */
	private boolean harnessReceiptWritten;

	public VillagerArmorFeatureRenderer(class_3883<class_1646, class_620<class_1646>> context, class_5617.class_5618 renderContext) {
		super(context);
		this.innerArmor = new class_572<>(renderContext.method_32167(class_5602.field_27579));
		this.outerArmor = new class_572<>(renderContext.method_32167(class_5602.field_27580));
		this.villagerHelmet = createVillagerHelmet();
		this.villagerChest = createVillagerChest();
		this.villagerSleeveArmor = createVillagerSleeveArmor();
		// The trim atlas is fetched once here; renderTrim and renderFittedPart look trim sprites
		// up in it.
		this.armorTrimsAtlas = renderContext.method_48481().method_24153(class_4722.field_42071);
	}

	/**
	 * Returns early when disabled, when armor is off in config, or for baby villagers; otherwise
	 * poses the biped models and draws the head, chest, legs and feet slots in that order.
	 */
	@Override
	public void method_4199(class_4587 matrices, class_4597 vertices, int light, class_1646 villager, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
		if (this.disabled || !SapienceConfig.get().enableVillagerArmor || villager.method_6109()) {
			return;
		}
		// A custom root part may not have the named "body", "arms" and leg children looked up
		// below, so drawing is left to that model.
		if (VillagerModelCompatibility.customModelOwnsBody(this.method_17165())) {
			return;
		}

		try {
			// The diagnostic runs only when the sapience.visualharness system property is true and
			// the villager wears something in the head slot.
			if (Boolean.getBoolean("sapience.visualharness") && !this.harnessReceiptWritten
				&& !villager.method_6118(class_1304.field_6169).method_7960()) {
				this.harnessReceiptWritten = true;
				SapienceMod.LOGGER.info("Sapience visual receipt: armor renderer reached equipped villager {}", villager.method_5845());
			}
			// Must run before the legs and feet pieces, which draw from the biped models it poses.
			poseFromVillager();
			renderPiece(matrices, vertices, light, villager, class_1304.field_6169);
			renderPiece(matrices, vertices, light, villager, class_1304.field_6174);
			renderPiece(matrices, vertices, light, villager, class_1304.field_6172);
			renderPiece(matrices, vertices, light, villager, class_1304.field_6166);
		} catch (Throwable failure) {
			this.disabled = true;
			SapienceMod.LOGGER.error("Sapience: villager armor rendering failed; disabling it for this session.", failure);
		}
	}

	/**
	 * Both biped models get the same pose, taken from the villager's head and from its body and
	 * leg children found by name.
	 */
	private void poseFromVillager() {
		resetBaseModel(this.innerArmor);
		resetBaseModel(this.outerArmor);

		class_620<class_1646> villagerModel = this.method_17165();
		class_630 root = villagerModel.method_32008();
		copySharedPose(
			villagerModel.method_2838(),
			root.method_32086("body"),
			root.method_32086("right_leg"),
			root.method_32086("left_leg"),
			this.innerArmor
		);
		copySharedPose(
			villagerModel.method_2838(),
			root.method_32086("body"),
			root.method_32086("right_leg"),
			root.method_32086("left_leg"),
			this.outerArmor
		);
	}

	/**
	 * All seven parts are reset, arms included, because copySharedPose never writes the arms;
	 * without this they could keep a stale transform.
	 */
	private static void resetBaseModel(class_572<?> model) {
		for (class_630 part : new class_630[] {
			model.field_3398, model.field_3394, model.field_3391, model.field_3401,
			model.field_27433, model.field_3392, model.field_3397
		}) {
			part.method_41923();
		}
	}

	/**
	 * The head transform drives both the head and hat parts; the arms stay at their reset pose.
	 */
	private static void copySharedPose(class_630 head, class_630 body, class_630 rightLeg,
		class_630 leftLeg, class_572<?> armor) {
		armor.field_3398.method_17138(head);
		armor.field_3394.method_17138(head);
		armor.field_3391.method_17138(body);
		armor.field_3392.method_17138(rightLeg);
		armor.field_3397.method_17138(leftLeg);
		// Deepen the armor torso to fit around the villager's body.
		armor.field_3391.field_37940 = TORSO_DEPTH_SCALE;
	}

	/**
	 * Draws one slot. Helmet and chest are passed to the fitted-part path, while legs and feet
	 * draw through a biped model with only the slot's parts visible.
	 */
	private void renderPiece(class_4587 matrices, class_4597 vertices, int light, class_1646 villager, class_1304 slot) {
		class_1799 stack = villager.method_6118(slot);
		// Skips empty slots, items that are not armor, and armor whose own slot differs from the
		// one being drawn.
		if (!(stack.method_7909() instanceof class_1738 armor) || armor.method_7685() != slot) {
			return;
		}
		if (slot == class_1304.field_6169) {
			this.renderVillagerHelmet(matrices, vertices, light, stack, armor);
			return;
		}
		if (slot == class_1304.field_6174) {
			this.renderVillagerChest(matrices, vertices, light, stack, armor);
			return;
		}
		// The same flag picks the inner model, the second texture layer and the leggings trim
		// texture.
		boolean leggings = slot == class_1304.field_6172;
		class_572<class_1646> model = leggings ? this.innerArmor : this.outerArmor;
		setVisibleFor(model, slot);

		class_6880<class_1741> materialEntry = armor.method_7686();
		class_1741 material = materialEntry.comp_349();
		// Only stacks in the dyeable tag are tinted: the stack's dye color, or the fallback
		// constant when it has none, forced to full alpha. Every other stack uses -1, an untinted
		// white.
		int dyed = stack.method_31573(class_3489.field_48803)
			? class_5253.class_5254.method_57174(class_9282.method_57470(stack, -6265536))
			: -1;
		// One pass per material layer; only layers flagged as dyeable receive the dye color, the
		// rest draw with -1.
		for (class_1741.class_9196 layer : material.comp_2302()) {
			this.renderArmorParts(matrices, vertices, light, model,
				layer.method_56692() ? dyed : -1, layer.method_56693(leggings));
		}

		// The trim is drawn after the base layers so it sits on top of them.
		class_8053 trim = stack.method_57824(class_9334.field_49607);
		if (trim != null) {
			this.renderTrim(materialEntry, matrices, vertices, light, trim, model, leggings);
		}
		// The glint pass redraws the same visible parts with the glint layer.
		if (stack.method_7958()) {
			class_4588 glint = vertices.getBuffer(class_1921.method_27949());
			model.method_60879(matrices, glint, light, class_4608.field_21444);
		}
	}

	/**
	 * Builds a villager-sized chestplate from thin plates around the torso without replacing the
	 * villager body.
	 */
	private static class_630 createVillagerChest() {
		// Five plates, each 0.7 thick. The front plate spans z -3.65 to -2.95 and the back plate
		// 2.95 to 3.65. The side plates (x -4.45 to -3.75 and 3.75 to 4.45) fill the 5.9 gap
		// between them, and a top plate caps the shoulders. Every plate uses UV 16,16.
		class_5609 data = new class_5609();
		class_5606 plates = class_5606.method_32108()
			.method_32101(16, 16).method_32097(-4.45F, -0.25F, -3.65F, 8.9F, 12.5F, 0.7F)
			.method_32101(16, 16).method_32097(-4.45F, -0.25F, 2.95F, 8.9F, 12.5F, 0.7F)
			.method_32101(16, 16).method_32097(-4.45F, -0.25F, -2.95F, 0.7F, 12.5F, 5.9F)
			.method_32101(16, 16).method_32097(3.75F, -0.25F, -2.95F, 0.7F, 12.5F, 5.9F)
			.method_32101(16, 16).method_32097(-4.45F, -0.45F, -2.95F, 8.9F, 0.9F, 5.9F);
		data.method_32111().method_32117("chest", plates, class_5603.field_27701);
		// The tree is baked at a 64x32 texture size, and only the "chest" child is kept; it is
		// posed later by copying the body transform.
		return class_5607.method_32110(data, 64, 32).method_32109().method_32086("chest");
	}

	/**
	 * Armor sleeves for the villager's folded arms: slightly inflated copies of the arm cuboids that
	 * take the pose of the arms part.
	 */
	private static class_630 createVillagerSleeveArmor() {
		// The 0.32 dilation grows each cuboid by 0.32 on every side, so a 4x8x4 arm box becomes
		// 4.64x8.64x4.64.
		class_5609 data = new class_5609();
		class_5605 fit = new class_5605(0.32F);
		class_5606 guards = class_5606.method_32108()
			.method_32101(40, 16).method_32098(-8.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F, fit)
			.method_32101(40, 16).method_32096()
			.method_32098(4.0F, -2.0F, -2.0F, 4.0F, 8.0F, 4.0F, fit)
			.method_32101(16, 16).method_32098(-4.0F, 2.0F, -2.0F, 8.0F, 4.0F, 4.0F, fit);
		data.method_32111().method_32117("sleeves", guards,
			class_5603.method_32091(0.0F, 3.0F, -1.0F, -0.75F, 0.0F, 0.0F));
		return class_5607.method_32110(data, 64, 32).method_32109().method_32086("sleeves");
	}

	/** Adds a helmet around the villager head; the vanilla head mesh never contributes to the shell. */
	private void renderVillagerHelmet(class_4587 matrices, class_4597 vertices, int light, class_1799 stack, class_1738 armor) {
		// Copies the current villager's head transform onto the shared helmet part before drawing.
		this.villagerHelmet.method_17138(this.method_17165().method_2838());
		this.renderFittedPart(matrices, vertices, light, stack, armor, this.villagerHelmet);
	}

	/** Adds a chestplate and sleeves around the villager, following its body and arms pose. */
	private void renderVillagerChest(class_4587 matrices, class_4597 vertices, int light, class_1799 stack, class_1738 armor) {
		// The chest takes the body transform and the sleeves take the arms transform, each drawn
		// with its own full set of passes.
		this.villagerChest.method_17138(this.method_17165().method_32008().method_32086("body"));
		this.villagerSleeveArmor.method_17138(this.method_17165().method_32008().method_32086("arms"));
		this.renderFittedPart(matrices, vertices, light, stack, armor, this.villagerChest);
		this.renderFittedPart(matrices, vertices, light, stack, armor, this.villagerSleeveArmor);
	}

	/**
	 * Follows the same layer, dye, trim and glint order as renderPiece, but on a single part. It
	 * always uses the first-layer texture and the generic trim texture, because only helmet and
	 * chest come here.
	 */
	private void renderFittedPart(class_4587 matrices, class_4597 vertices, int light, class_1799 stack,
		class_1738 armor, class_630 fittedPart) {
		class_6880<class_1741> materialEntry = armor.method_7686();
		class_1741 material = materialEntry.comp_349();
		int dyed = stack.method_31573(class_3489.field_48803)
			? class_5253.class_5254.method_57174(class_9282.method_57470(stack, -6265536))
			: -1;
		for (class_1741.class_9196 layer : material.comp_2302()) {
			this.renderArmorPart(matrices, vertices, light, fittedPart,
				layer.method_56692() ? dyed : -1, layer.method_56693(false));
		}
		class_8053 trim = stack.method_57824(class_9334.field_49607);
		if (trim != null) {
			class_2960 texture = trim.method_48436(materialEntry);
			class_1058 sprite = this.armorTrimsAtlas.method_4608(texture);
			class_4588 buffer = sprite.method_24108(vertices.getBuffer(
				class_4722.method_48480(trim.method_48424().comp_349().comp_1905())));
			fittedPart.method_22698(matrices, buffer, light, class_4608.field_21444);
		}
		if (stack.method_7958()) {
			fittedPart.method_22698(matrices, vertices.getBuffer(class_1921.method_27949()),
				light, class_4608.field_21444);
		}
	}

	/**
	 * Each texture gets its own cutout armor buffer; color is passed to the model as a tint.
	 */
	private static void renderArmorParts(class_4587 matrices, class_4597 vertices, int light,
		class_572<?> model, int color, class_2960 texture) {
		class_4588 buffer = vertices.getBuffer(class_1921.method_25448(texture));
		model.method_2828(matrices, buffer, light, class_4608.field_21444, color);
	}

	private static void renderArmorPart(class_4587 matrices, class_4597 vertices, int light,
		class_630 part, int color, class_2960 texture) {
		class_4588 buffer = vertices.getBuffer(class_1921.method_25448(texture));
		part.method_22699(matrices, buffer, light, class_4608.field_21444, color);
	}

	/**
	 * Leggings use the leggings trim texture, other pieces the generic one. The sprite wraps the
	 * buffer so model UVs map into the atlas region, and the pattern's decal flag picks the render
	 * layer.
	 */
	private void renderTrim(class_6880<class_1741> material, class_4587 matrices, class_4597 vertices,
		int light, class_8053 trim, class_572<?> model, boolean leggings) {
		class_2960 texture = leggings
			? trim.method_48434(material)
			: trim.method_48436(material);
		class_1058 sprite = this.armorTrimsAtlas.method_4608(texture);
		class_4588 buffer = sprite.method_24108(vertices.getBuffer(
			class_4722.method_48480(trim.method_48424().comp_349().comp_1905())));
		model.method_60879(matrices, buffer, light, class_4608.field_21444);
	}

	/**
	 * Hides every part, then shows only the parts for the slot; the legs slot also shows the body
	 * so the waist is covered. Any other slot leaves everything hidden.
	 */
	private static void setVisibleFor(class_572<?> model, class_1304 slot) {
		model.method_2805(false);
		switch (slot) {
			case field_6169 -> {
				model.field_3398.field_3665 = true;
				model.field_3394.field_3665 = true;
			}
			case field_6174 -> model.field_3391.field_3665 = true;
			case field_6172 -> {
				model.field_3391.field_3665 = true;
				model.field_3392.field_3665 = true;
				model.field_3397.field_3665 = true;
			}
			case field_6166 -> {
				model.field_3392.field_3665 = true;
				model.field_3397.field_3665 = true;
			}
			default -> {
			}
		}
	}

	/**
	 * Builds a helmet shell from thin plates fitted around the villager head: a crown, side and back
	 * plates, a brow band and a small nose guard, leaving the face open.
	 */
	private static class_630 createVillagerHelmet() {
		// Seven plates, all at UV 0,0: a crown at y -10.85, a wider rim below it, side plates and
		// a back plate from y -9.4 down to -4.6, a 0.7-high brow band at the front, and a 0.8-wide
		// nose guard reaching y -6.75.
		class_5609 data = new class_5609();
		class_5606 plates = class_5606.method_32108()
			.method_32101(0, 0).method_32097(-3.55F, -10.85F, -3.55F, 7.1F, 0.75F, 7.1F)
			.method_32101(0, 0).method_32097(-4.3F, -10.15F, -4.3F, 8.6F, 0.8F, 8.6F)
			.method_32101(0, 0).method_32097(-4.3F, -9.4F, -4.2F, 0.65F, 4.8F, 8.4F)
			.method_32101(0, 0).method_32097(3.65F, -9.4F, -4.2F, 0.65F, 4.8F, 8.4F)
			.method_32101(0, 0).method_32097(-3.65F, -9.4F, 3.55F, 7.3F, 4.8F, 0.65F)
			.method_32101(0, 0).method_32097(-3.65F, -9.4F, -4.2F, 7.3F, 0.7F, 0.65F)
			.method_32101(0, 0).method_32097(-0.4F, -8.75F, -4.2F, 0.8F, 2.0F, 0.5F);
		data.method_32111().method_32117("helmet", plates, class_5603.field_27701);
		return class_5607.method_32110(data, 64, 32).method_32109().method_32086("helmet");
	}
}
