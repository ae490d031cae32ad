// Stand-in for the host's console input (the server part of the loader stand-in): the vanilla commands and the
// player actions, as console lines, that the mod's server jobs need as input, registered on the server's dispatcher.
package net.fabricmc.loader.impl.launch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1538;
import net.minecraft.class_1542;
import net.minecraft.class_1641;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2262;
import net.minecraft.class_2267;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * What the console offers beside the mod's own commands, registered where vanilla registers its commands
 * (the CommandManager constructor, before Fabric's CommandRegistrationCallback). Two kinds of lines:
 * <ul>
 *   <li>vanilla commands, in vanilla's syntax and with its English feedback, operator level 2:
 *       {@code summon}, {@code setblock}, {@code give}, {@code tp}, {@code time add}, {@code kill}, {@code tag}, and
 *       {@code lightning} (a bolt on an entity, as {@code summon lightning_bolt} at its feet);</li>
 *   <li>what a player's client sends, as console lines, for any player: {@code break}, {@code place},
 *       {@code use}, {@code attack}, {@code cure}, {@code sneak}. Each goes through the game's own method for
 *       it (the interaction manager, BlockItem.place, Entity.interact, PlayerEntity.attack), with the reach
 *       the server allows, the player turned to look at what it acts on, and the item in its hand taken from
 *       its inventory as the client would select it.</li>
 * </ul>
 * Targets of entity actions are {@code nearest <type>} (nearest to the player) or a name (an entity's custom
 * name, a player's name, or a UUID). {@code stop}, joining and leaving are the host's own lines.
 */
public final class HostCommands {
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(new LiteralMessage("failed"));
    /** The server's allowance beyond the interaction ranges (ServerPlayNetworkHandler's 1.0 buffer). */
    private static final double REACH_BUFFER = 1.0;

    private HostCommands() {
    }

    /** Registers the console's vanilla commands and player actions. */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerSummon(dispatcher);
        registerSetblock(dispatcher);
        registerGive(dispatcher);
        registerTp(dispatcher);
        registerTime(dispatcher);
        registerKill(dispatcher);
        registerTag(dispatcher);
        registerLightning(dispatcher);
        registerBreak(dispatcher);
        registerPlace(dispatcher);
        registerUse(dispatcher);
        registerAttack(dispatcher);
        registerCure(dispatcher);
        registerSneak(dispatcher);
    }

    // --- vanilla commands ---------------------------------------------------------------------------

    /** summon <entity> [x y z], and summon item <x y z> <item> [count] for a dropped stack. */
    private static void registerSummon(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("summon").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("item")
                        .executes(c -> summon(c.getSource(), class_1299.field_6052, c.getSource().method_9222(), null))
                        .then(class_2170.method_9244("pos", Vec3Argument.INSTANCE)
                                .executes(c -> summon(c.getSource(), class_1299.field_6052, vec3(c, "pos"), null))
                                .then(class_2170.method_9244("item", IdArgument.INSTANCE)
                                        .executes(c -> summon(c.getSource(), class_1299.field_6052, vec3(c, "pos"),
                                                new class_1799(item(c, "item"), 1)))
                                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 99))
                                                .executes(c -> summon(c.getSource(), class_1299.field_6052, vec3(c, "pos"),
                                                        new class_1799(item(c, "item"),
                                                                IntegerArgumentType.getInteger(c, "count"))))))))
                .then(class_2170.method_9244("entity", IdArgument.INSTANCE)
                        .executes(c -> summon(c.getSource(), entityType(c, "entity"), c.getSource().method_9222(), null))
                        .then(class_2170.method_9244("pos", Vec3Argument.INSTANCE)
                                .executes(c -> summon(c.getSource(), entityType(c, "entity"), vec3(c, "pos"), null)))));
    }

    /**
     * Creates the entity through its type (a fresh UUID), puts it at the position and spawns it into the
     * source's world, as SummonCommand does. An item entity gets the stack (without one it has nothing to
     * hold and vanilla discards it on its first tick).
     */
    private static int summon(class_2168 source, class_1299<?> type, class_243 pos, class_1799 stack)
            throws CommandSyntaxException {
        class_3218 world = source.method_9225();
        if (world.method_31606(class_2338.method_49638(pos))) throw fail("Invalid position for summon");
        class_1297 entity = type.method_5883(world);
        if (entity == null) throw fail("Unable to summon entity");
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, entity.method_36454(), entity.method_36455());
        if (entity instanceof class_1542 item && stack != null) item.method_6979(stack);
        if (!world.method_8649(entity)) throw fail("Unable to summon entity due to duplicate UUIDs");
        String what = entity instanceof class_1542 item && !item.method_6983().method_7960()
                ? entity.method_5476().getString() + " (" + item.method_6983().method_7947() + " "
                  + item.method_6983().method_7909().method_7848().getString() + ")"
                : entity.method_5476().getString();
        source.method_9226(() -> class_2561.method_43470("Summoned new " + what + " [" + entity.method_5667() + "]"), true);
        return 1;
    }

    /** setblock <x y z> <block[property=value,..]> [destroy|keep|replace] */
    private static void registerSetblock(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setblock").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .then(class_2170.method_9244("block", BlockStateArgument.INSTANCE)
                                .executes(c -> setblock(c, "replace"))
                                .then(class_2170.method_9247("replace").executes(c -> setblock(c, "replace")))
                                .then(class_2170.method_9247("keep").executes(c -> setblock(c, "keep")))
                                .then(class_2170.method_9247("destroy").executes(c -> setblock(c, "destroy"))))));
    }

    /** As SetBlockCommand: keep only fills air, destroy breaks the old block first (with drops). */
    private static int setblock(CommandContext<class_2168> c, String mode) throws CommandSyntaxException {
        class_2168 source = c.getSource();
        class_3218 world = source.method_9225();
        class_2338 pos = class_2262.method_48299(c, "pos");
        class_2680 state = blockState(c, "block");
        if (world.method_31606(pos)) throw fail("That position is out of this world!");
        if (mode.equals("keep") && !world.method_8320(pos).method_26215()) throw fail("Could not set the block");
        if (mode.equals("destroy")) world.method_22352(pos, true);
        if (!world.method_8652(pos, state, 2)) throw fail("Could not set the block");
        source.method_9226(() -> class_2561.method_43470("Changed the block at " + pos.method_10263() + ", "
                + pos.method_10264() + ", " + pos.method_10260()), true);
        return 1;
    }

    /** give <item> [count]: to the player running the line. */
    private static void registerGive(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("give").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("item", IdArgument.INSTANCE)
                        .executes(c -> give(c.getSource(), item(c, "item"), 1))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c.getSource(), item(c, "item"), IntegerArgumentType.getInteger(c, "count"))))));
    }

    /**
     * As GiveCommand: full stacks into the inventory (insertStack); what does not fit is dropped at the
     * player, free to pick up.
     */
    private static int give(class_2168 source, class_1792 item, int count) throws CommandSyntaxException {
        class_3222 player = player(source);
        int max = new class_1799(item).method_7914();
        if (count > max * 100) throw fail("Can't give more than " + (max * 100) + " of " + item.method_7848().getString());
        int left = count;
        while (left > 0) {
            int n = Math.min(max, left);
            left -= n;
            class_1799 stack = new class_1799(item, n);
            player.method_7270(stack);
            if (!stack.method_7960()) {
                class_1542 drop = new class_1542(player.method_37908(), player.method_23317(), player.method_23320() - 0.3,
                        player.method_23321(), stack, 0.0, 0.0, 0.0);
                drop.method_6982(0);
                player.method_37908().method_8649(drop);
            }
        }
        source.method_9226(() -> class_2561.method_43470("Gave " + count + " [" + item.method_7848().getString() + "] to "
                + player.method_5476().getString()), true);
        return count;
    }

    /** tp <x y z>: the player running the line. */
    private static void registerTp(CommandDispatcher<class_2168> dispatcher) {
        for (String name : new String[]{"tp", "teleport"}) {
            dispatcher.register(class_2170.method_9247(name).requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("location", Vec3Argument.INSTANCE)
                            .executes(c -> tp(c.getSource(), vec3(c, "location")))));
        }
    }

    /** As TeleportCommand: Entity.teleport, then the vertical motion stops and the player stands. */
    private static int tp(class_2168 source, class_243 pos) throws CommandSyntaxException {
        class_3222 player = player(source);
        if (source.method_9225().method_31606(class_2338.method_49638(pos))) throw fail("Invalid position for teleport");
        player.method_48105(source.method_9225(), pos.field_1352, pos.field_1351, pos.field_1350, Set.of(),
                player.method_36454(), player.method_36455());
        player.method_18799(player.method_18798().method_18805(1.0, 0.0, 1.0));
        player.method_24830(true);
        source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.method_5476().getString(), pos.field_1352, pos.field_1351, pos.field_1350)), true);
        return 1;
    }

    /** time add <ticks>: moves the time of day of every world, as vanilla (the world clock is untouched). */
    private static void registerTime(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("time").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("time", IntegerArgumentType.integer(0))
                                .executes(c -> {
                                    int ticks = IntegerArgumentType.getInteger(c, "time");
                                    for (class_3218 world : c.getSource().method_9211().method_3738()) {
                                        world.method_29199(world.method_8532() + ticks);
                                    }
                                    int dayTime = (int) (c.getSource().method_9225().method_8532() % 24000L);
                                    c.getSource().method_9226(() -> class_2561.method_43470("Set the time to " + dayTime), true);
                                    return dayTime;
                                }))));
    }

    /** kill nearest <type> | kill <name or UUID> | kill @e[type=..,name=..,sort=..,limit=..] | kill @n[..] | kill @s */
    private static void registerKill(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("kill").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("nearest")
                        .then(class_2170.method_9244("type", IdArgument.INSTANCE)
                                .executes(c -> kill(c.getSource(), List.of(nearest(c.getSource(), entityType(c, "type")))))))
                .then(class_2170.method_9244("targets", TargetsArgument.INSTANCE)
                        .executes(c -> kill(c.getSource(), c.getArgument("targets", Targets.class).resolve(c.getSource())))));
    }

    /** As KillCommand: Entity.kill on each (lethal damage for living entities). */
    private static int kill(class_2168 source, List<class_1297> targets) throws CommandSyntaxException {
        if (targets.isEmpty()) throw fail("No entity was found");
        for (class_1297 target : targets) target.method_5768();
        String text = targets.size() == 1 ? "Killed " + targets.get(0).method_5476().getString()
                : "Killed " + targets.size() + " entities";
        source.method_9226(() -> class_2561.method_43470(text), true);
        return targets.size();
    }

    /** tag <targets> add|remove <name>: as TagCommand, on the entities' command tags (Entity.addCommandTag). */
    private static void registerTag(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("tag").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("targets", TargetsArgument.INSTANCE)
                        .then(class_2170.method_9247("add").then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> tag(c, true))))
                        .then(class_2170.method_9247("remove").then(class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> tag(c, false))))));
    }

    private static int tag(CommandContext<class_2168> c, boolean add) throws CommandSyntaxException {
        List<class_1297> targets = c.getArgument("targets", Targets.class).resolve(c.getSource());
        String name = StringArgumentType.getString(c, "name");
        int changed = 0;
        for (class_1297 target : targets) {
            if (add ? target.method_5780(name) : target.method_5752().remove(name)) changed++;
        }
        if (changed == 0) throw fail(add ? "Nothing changed. The entities already have the tag or have too many tags"
                : "Nothing changed. The entities don't have the tag");
        String whom = targets.size() == 1 ? targets.get(0).method_5476().getString() : targets.size() + " entities";
        String text = (add ? "Added tag '" + name + "' to " : "Removed tag '" + name + "' from ") + whom;
        c.getSource().method_9226(() -> class_2561.method_43470(text), true);
        return changed;
    }

    /**
     * lightning nearest <type> | lightning <name>: a lightning bolt at the entity's feet, as
     * {@code summon lightning_bolt} there. On its first tick the bolt strikes every entity within three
     * blocks (LightningEntity calls onStruckByLightning on each).
     */
    private static void registerLightning(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(targeted(class_2170.method_9247("lightning").requires(s -> s.method_9259(2)),
                (c, target) -> {
                    class_3218 world = c.getSource().method_9225();
                    class_1538 bolt = class_1299.field_6112.method_5883(world);
                    if (bolt == null) throw fail("Unable to summon entity");
                    bolt.method_5808(target.method_23317(), target.method_23318(), target.method_23321(), 0.0F, 0.0F);
                    if (!world.method_8649(bolt)) throw fail("Unable to summon entity due to duplicate UUIDs");
                    c.getSource().method_9226(() -> class_2561.method_43470("Summoned new Lightning Bolt at "
                            + describe(target) + "; it strikes on the next tick"), true);
                    return 1;
                }));
    }

    // --- player actions -----------------------------------------------------------------------------

    /** break <x y z>: the player breaks the block (ServerPlayerInteractionManager.tryBreakBlock). */
    private static void registerBreak(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("break")
                .then(class_2170.method_9244("pos", class_2262.method_9698()).executes(c -> {
                    class_3222 player = player(c.getSource());
                    class_2338 pos = class_2262.method_48299(c, "pos");
                    class_2680 state = player.method_37908().method_8320(pos);
                    if (state.method_26215()) throw fail("There is no block to break at " + pos.method_23854());
                    checkBlockReach(player, pos);
                    lookAt(player, class_243.method_24953(pos));
                    if (!player.field_13974.method_14266(pos)) throw fail("Could not break the block at " + pos.method_23854());
                    player.method_6104(class_1268.field_5808);
                    c.getSource().method_9226(() -> class_2561.method_43470(player.method_5476().getString() + " broke "
                            + state.method_26204().method_9518().getString() + " at " + pos.method_23854()), false);
                    return 1;
                })));
    }

    /**
     * place <x y z> <block or block item>: the player, holding the block item, right-clicks the face of a
     * neighbouring block (the one below first) toward the cell, or the cell itself when it holds a
     * replaceable block: ServerPlayerInteractionManager.interactBlock, which uses the item on the block
     * (BlockItem.useOnBlock, BlockItem.place).
     */
    private static void registerPlace(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("place")
                .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .then(class_2170.method_9244("block", IdArgument.INSTANCE).executes(c -> {
                            class_3222 player = player(c.getSource());
                            class_2338 pos = class_2262.method_48299(c, "pos");
                            class_1747 blockItem = blockItem(c, "block");
                            class_3218 world = player.method_51469();
                            class_3965 hit = placementHit(world, pos);
                            checkBlockReach(player, hit.method_17777());
                            hold(player, blockItem);
                            lookAt(player, hit.method_17784());
                            class_1799 stack = player.method_6047();
                            class_1269 result = player.field_13974.method_14262(player, world, stack, class_1268.field_5808, hit);
                            if (result.method_23665()) player.method_6104(class_1268.field_5808);
                            class_2680 now = world.method_8320(pos);
                            if (now.method_26204() != blockItem.method_7711()) {
                                throw fail("Could not place " + blockItem.method_7848().getString() + " at "
                                        + pos.method_23854() + " (" + name(result) + "; the cell holds "
                                        + now.method_26204().method_9518().getString() + ")");
                            }
                            c.getSource().method_9226(() -> class_2561.method_43470(player.method_5476().getString()
                                    + " placed " + now.method_26204().method_9518().getString() + " at " + pos.method_23854()
                                    + " against " + hit.method_17777().method_23854() + " " + hit.method_17780().method_10151()), false);
                            return 1;
                        }))));
    }

    /**
     * use nearest [type [item]] | use <name> [item]: the player right-clicks the entity (the nearest
     * villager when no type is given) with the item in its main hand (Entity.interact, which for a mob is
     * interactMob), then with the off hand if the main hand did nothing, as the client tries them.
     * {@code air} as the item means an empty hand.
     */
    private static void registerUse(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("use")
                .then(class_2170.method_9247("nearest")
                        .executes(c -> use(c, nearest(c.getSource(), class_1299.field_6077), null))
                        .then(class_2170.method_9244("type", IdArgument.INSTANCE)
                                .executes(c -> use(c, nearest(c.getSource(), entityType(c, "type")), null))
                                .then(class_2170.method_9244("item", IdArgument.INSTANCE)
                                        .executes(c -> use(c, nearest(c.getSource(), entityType(c, "type")), item(c, "item"))))))
                .then(class_2170.method_9244("name", StringArgumentType.string())
                        .executes(c -> use(c, named(c.getSource(), StringArgumentType.getString(c, "name")), null))
                        .then(class_2170.method_9244("item", IdArgument.INSTANCE)
                                .executes(c -> use(c, named(c.getSource(), StringArgumentType.getString(c, "name")), item(c, "item"))))));
    }

    private static int use(CommandContext<class_2168> c, class_1297 target, class_1792 item) throws CommandSyntaxException {
        class_3222 player = player(c.getSource());
        class_1269 result = interact(player, target, item);
        String held = player.method_6047().method_7960() ? "an empty hand"
                : player.method_6047().method_7909().method_7848().getString();
        c.getSource().method_9226(() -> class_2561.method_43470(player.method_5476().getString()
                + (player.method_5715() ? " (sneaking)" : "") + " right-clicked " + describe(target) + " with "
                + held + ": " + name(result)), false);
        return result.method_23665() ? 1 : 0;
    }

    /** The right-click itself: reach, the item in hand, the look, then Entity.interact hand by hand. */
    private static class_1269 interact(class_3222 player, class_1297 target, class_1792 item) throws CommandSyntaxException {
        if (target == player) throw fail("A player cannot right-click itself");
        checkEntityReach(player, target);
        if (item != null) hold(player, item);
        lookAt(player, new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321()));
        class_1269 result = class_1269.field_5811;
        for (class_1268 hand : class_1268.values()) {
            if (hand == class_1268.field_5810 && player.method_5998(hand).method_7960()) continue;
            result = target.method_5688(player, hand);
            if (result.method_23665()) {
                player.method_6104(hand);
                break;
            }
        }
        return result;
    }

    /** attack nearest <type> | attack <name>: the player hits the entity (PlayerEntity.attack). */
    private static void registerAttack(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(targeted(class_2170.method_9247("attack"), (c, target) -> {
            class_3222 player = player(c.getSource());
            if (target == player || target instanceof class_1542 || !(target instanceof class_1309)) {
                throw fail(describe(target) + " cannot be attacked");
            }
            checkEntityReach(player, target);
            lookAt(player, new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321()));
            class_1309 living = (class_1309) target;
            float before = living.method_6032();
            player.method_7324(target);
            float after = living.method_6032();
            c.getSource().method_9226(() -> class_2561.method_43470(player.method_5476().getString() + " attacked "
                    + describe(target) + ": health " + before + " -> " + after
                    + (living.method_29504() ? " (dead)" : "")), false);
            return 1;
        }));
    }

    /**
     * cure nearest | cure <name>: the player right-clicks the zombie villager with a golden apple, which
     * starts its cure (ZombieVillagerEntity.interactMob); finishConversion runs when the cure time is over.
     */
    private static void registerCure(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("cure")
                .then(class_2170.method_9247("nearest").executes(c -> cure(c, nearest(c.getSource(), class_1299.field_6054))))
                .then(class_2170.method_9244("name", StringArgumentType.string())
                        .executes(c -> cure(c, named(c.getSource(), StringArgumentType.getString(c, "name"))))));
    }

    private static int cure(CommandContext<class_2168> c, class_1297 target) throws CommandSyntaxException {
        if (!(target instanceof class_1641 zombieVillager)) throw fail(describe(target) + " is not a zombie villager");
        class_3222 player = player(c.getSource());
        boolean wasConverting = zombieVillager.method_7198();
        class_1269 result = interact(player, zombieVillager, class_1802.field_8463);
        if (!zombieVillager.method_7198()) throw fail("The cure of " + describe(target) + " did not start (" + name(result) + ")");
        c.getSource().method_9226(() -> class_2561.method_43470(player.method_5476().getString() + " fed a Golden Apple to "
                + describe(target) + (wasConverting ? ": it was already being cured" : ": the cure has begun (3 to 5 minutes)")), false);
        return 1;
    }

    /** sneak [on|off]: the player holds or lets go of the sneak key. */
    private static void registerSneak(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("sneak")
                .executes(c -> sneak(c.getSource(), true))
                .then(class_2170.method_9247("on").executes(c -> sneak(c.getSource(), true)))
                .then(class_2170.method_9247("off").executes(c -> sneak(c.getSource(), false))));
    }

    private static int sneak(class_2168 source, boolean on) throws CommandSyntaxException {
        class_3222 player = player(source);
        player.method_5660(on);
        source.method_9226(() -> class_2561.method_43470(player.method_5476().getString()
                + (on ? " is sneaking" : " stopped sneaking")), false);
        return 1;
    }

    // --- targets ------------------------------------------------------------------------------------

    /** An action on one entity. */
    @FunctionalInterface
    private interface TargetAction {
        int run(CommandContext<class_2168> context, class_1297 target) throws CommandSyntaxException;
    }

    /** Adds the two target forms to a command: {@code nearest <type>} and {@code <name>}. */
    private static LiteralArgumentBuilder<class_2168> targeted(LiteralArgumentBuilder<class_2168> command, TargetAction action) {
        return command
                .then(class_2170.method_9247("nearest")
                        .then(class_2170.method_9244("type", IdArgument.INSTANCE)
                                .executes(c -> action.run(c, nearest(c.getSource(), entityType(c, "type"))))))
                .then(class_2170.method_9244("name", StringArgumentType.string())
                        .executes(c -> action.run(c, named(c.getSource(), StringArgumentType.getString(c, "name")))));
    }

    /** The living entity of the type nearest to the source, other than the source's own entity. */
    private static class_1297 nearest(class_2168 source, class_1299<?> type) throws CommandSyntaxException {
        class_243 from = source.method_9222();
        class_1297 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1297 e : source.method_9225().method_27909()) {
            if (e == source.method_9228() || e.method_5864() != type || !e.method_5805()) continue;
            double d = e.method_5707(from);
            if (d < bestDistance) {
                bestDistance = d;
                best = e;
            }
        }
        if (best == null) throw fail("No " + type.method_5897().getString() + " was found");
        return best;
    }

    /**
     * The entity a name means: a UUID, else the nearest living entity whose custom name (or player name)
     * is the name, ignoring case and colours; else the nearest whose name begins with it as a word (a
     * villager's name plate may carry more after the name).
     */
    private static class_1297 named(class_2168 source, String name) throws CommandSyntaxException {
        class_3218 world = source.method_9225();
        try {
            class_1297 byId = world.method_14190(UUID.fromString(name));
            if (byId != null) return byId;
        } catch (IllegalArgumentException notUuid) {
            // a name, not a UUID
        }
        String wanted = name.toLowerCase(Locale.ROOT);
        class_243 from = source.method_9222();
        class_1297 exact = null;
        class_1297 prefix = null;
        for (class_1297 e : world.method_27909()) {
            if (!e.method_5805()) continue;
            String own = e instanceof class_1657 p ? p.method_7334().getName()
                    : e.method_16914() ? e.method_5797().getString() : null;
            if (own == null) continue;
            own = own.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
            if (own.equals(wanted)) {
                if (exact == null || e.method_5707(from) < exact.method_5707(from)) exact = e;
            } else if (own.startsWith(wanted) && !Character.isLetterOrDigit(own.charAt(wanted.length()))) {
                if (prefix == null || e.method_5707(from) < prefix.method_5707(from)) prefix = e;
            }
        }
        if (exact != null) return exact;
        if (prefix != null) return prefix;
        throw fail("No entity named '" + name + "' was found");
    }

    /** "Alice (Villager) at x, y, z" */
    private static String describe(class_1297 e) {
        String type = e.method_5864().method_5897().getString();
        String name = e.method_5476().getString();
        String at = String.format(Locale.ROOT, " at %.1f, %.1f, %.1f", e.method_23317(), e.method_23318(), e.method_23321());
        return (name.equals(type) ? type : name + " (" + type + ")") + at;
    }

    // --- the player's hand, reach and look ----------------------------------------------------------

    /** The player running the line. */
    private static class_3222 player(class_2168 source) throws CommandSyntaxException {
        if (source.method_9228() instanceof class_3222 player) return player;
        throw class_2168.field_9820.create();
    }

    /**
     * Puts the item in the player's main hand as the client would: the selected hotbar slot if it holds
     * it, else the hotbar slot that does, else the inventory stack is swapped into the hotbar (pick item);
     * in creative mode a missing item comes from the creative inventory. AIR selects an empty hotbar slot.
     */
    private static void hold(class_3222 player, class_1792 item) throws CommandSyntaxException {
        class_1661 inventory = player.method_31548();
        if (item == class_1802.field_8162) {
            if (inventory.method_7391().method_7960()) return;
            for (int i = 0; i < 9; i++) {
                if (inventory.field_7547.get(i).method_7960()) {
                    inventory.field_7545 = i;
                    return;
                }
            }
            throw fail(player.method_5476().getString() + " has no empty hotbar slot");
        }
        if (inventory.method_7391().method_31574(item)) return;
        for (int i = 0; i < 9; i++) {
            if (inventory.field_7547.get(i).method_31574(item)) {
                inventory.field_7545 = i;
                return;
            }
        }
        int slot = inventory.field_7545;
        for (int i = 0; i < 9; i++) {
            if (inventory.field_7547.get(i).method_7960()) {
                slot = i;
                break;
            }
        }
        for (int i = 9; i < inventory.field_7547.size(); i++) {
            if (inventory.field_7547.get(i).method_31574(item)) {
                class_1799 hotbar = inventory.field_7547.get(slot);
                inventory.field_7547.set(slot, inventory.field_7547.get(i));
                inventory.field_7547.set(i, hotbar);
                inventory.field_7545 = slot;
                return;
            }
        }
        if (player.method_7337()) {
            inventory.field_7547.set(slot, new class_1799(item));
            inventory.field_7545 = slot;
            return;
        }
        throw fail(player.method_5476().getString() + " has no " + item.method_7848().getString() + " (give it first)");
    }

    /** The server's check for block actions: the block within the block interaction range of the eyes. */
    private static void checkBlockReach(class_3222 player, class_2338 pos) throws CommandSyntaxException {
        double range = (player.method_7337() ? 5.0 : 4.5) + REACH_BUFFER;
        double d = squaredDistance(new class_238(pos), player.method_33571());
        if (d >= range * range) {
            throw fail(String.format(Locale.ROOT, "%s is out of reach (%.1f blocks from the eyes, reach %.1f); tp closer",
                    pos.method_23854(), Math.sqrt(d), range));
        }
    }

    /** The server's check for entity actions: the entity's box within the entity interaction range. */
    private static void checkEntityReach(class_3222 player, class_1297 target) throws CommandSyntaxException {
        if (target.method_37908() != player.method_37908()) throw fail(describe(target) + " is in another world");
        double range = (player.method_7337() ? 5.0 : 3.0) + REACH_BUFFER;
        double d = squaredDistance(target.method_5829(), player.method_33571());
        if (d >= range * range) {
            throw fail(String.format(Locale.ROOT, "%s is out of reach (%.1f blocks from the eyes, reach %.1f); tp closer",
                    describe(target), Math.sqrt(d), range));
        }
    }

    private static double squaredDistance(class_238 box, class_243 p) {
        double dx = Math.max(Math.max(box.field_1323 - p.field_1352, p.field_1352 - box.field_1320), 0.0);
        double dy = Math.max(Math.max(box.field_1322 - p.field_1351, p.field_1351 - box.field_1325), 0.0);
        double dz = Math.max(Math.max(box.field_1321 - p.field_1350, p.field_1350 - box.field_1324), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Turns the player's eyes to the point, as the player aims before clicking. */
    private static void lookAt(class_3222 player, class_243 point) {
        class_243 eyes = player.method_33571();
        double dx = point.field_1352 - eyes.field_1352;
        double dy = point.field_1351 - eyes.field_1351;
        double dz = point.field_1350 - eyes.field_1350;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        player.method_36456((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    /**
     * The click a player makes to place into the cell: the cell itself when it holds a replaceable block
     * (not air), else the face toward the cell of a neighbour that is not replaceable, below first, then
     * the sides, then above. A cell with nothing to place against cannot be placed into.
     */
    private static class_3965 placementHit(class_3218 world, class_2338 pos) throws CommandSyntaxException {
        class_2680 here = world.method_8320(pos);
        if (!here.method_26215() && here.method_45474()) {
            return new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
        }
        if (!here.method_45474()) {
            throw fail("The cell " + pos.method_23854() + " holds " + here.method_26204().method_9518().getString());
        }
        class_2350[] order = {class_2350.field_11033, class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11039, class_2350.field_11034, class_2350.field_11036};
        for (class_2350 toward : order) {
            class_2338 neighbour = pos.method_10093(toward);
            class_2680 state = world.method_8320(neighbour);
            if (state.method_26215() || state.method_45474()) continue;
            class_2350 face = toward.method_10153();
            class_243 center = class_243.method_24953(neighbour);
            class_243 point = center.method_1031(face.method_10148() * 0.5, face.method_10164() * 0.5, face.method_10165() * 0.5);
            return new class_3965(point, face, neighbour, false);
        }
        throw fail("Nothing to place against at " + pos.method_23854());
    }

    private static String name(class_1269 result) {
        return switch (result) {
            case field_5812 -> "SUCCESS";
            case field_52422 -> "SUCCESS_NO_ITEM_USED";
            case field_21466 -> "CONSUME";
            case field_21467 -> "CONSUME_PARTIAL";
            case field_5811 -> "PASS";
            case field_5814 -> "FAIL";
        };
    }

    // --- argument values ----------------------------------------------------------------------------

    private static CommandSyntaxException fail(String message) {
        return new CommandSyntaxException(FAILED, new LiteralMessage(message));
    }

    private static class_243 vec3(CommandContext<class_2168> c, String name) {
        return c.getArgument(name, class_2267.class).method_9302(c.getSource());
    }

    private static class_1299<?> entityType(CommandContext<class_2168> c, String name) throws CommandSyntaxException {
        class_2960 id = c.getArgument(name, class_2960.class);
        return class_1299.method_5898(id.toString())
                .orElseThrow(() -> fail("Can't find element '" + id + "' of type 'minecraft:entity_type'"));
    }

    private static class_1792 item(CommandContext<class_2168> c, String name) throws CommandSyntaxException {
        class_2960 id = c.getArgument(name, class_2960.class);
        if (!class_7923.field_41178.method_10250(id)) throw fail("Unknown item '" + id + "'");
        return class_7923.field_41178.method_10223(id);
    }

    /** The state a block argument names: the block's default state with the given property values. */
    private static class_2680 blockState(CommandContext<class_2168> c, String name) throws CommandSyntaxException {
        BlockInput input = c.getArgument(name, BlockInput.class);
        if (!class_7923.field_41175.method_10250(input.id())) throw fail("Unknown block type '" + input.id() + "'");
        class_2680 state = class_7923.field_41175.method_10223(input.id()).method_9564();
        for (java.util.Map.Entry<String, String> entry : input.properties().entrySet()) {
            class_2769<?> property = state.method_28501().stream()
                    .filter(p -> p.method_11899().equals(entry.getKey())).findFirst()
                    .orElseThrow(() -> fail("Block " + input.id() + " does not accept '" + entry.getKey() + "' property"));
            state = withValue(state, property, entry.getValue(), input.id());
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2769<T> property, String value,
                                                                 class_2960 id) throws CommandSyntaxException {
        for (T candidate : property.method_11898()) {
            if (property.method_11901(candidate).equals(value)) return state.method_11657(property, candidate);
        }
        throw fail("Block " + id + " does not accept '" + value + "' for " + property.method_11899() + " property");
    }

    /** A block item named by its own id (wheat_seeds) or by its block's (oak_log). */
    private static class_1747 blockItem(CommandContext<class_2168> c, String name) throws CommandSyntaxException {
        class_2960 id = c.getArgument(name, class_2960.class);
        class_1792 item = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id)
                : class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id).method_8389() : null;
        if (item instanceof class_1747 blockItem) return blockItem;
        throw fail(item == null ? "Unknown block type '" + id + "'" : "'" + id + "' places no block");
    }

    /** A namespaced id, "path" or "namespace:path", of the characters vanilla's Identifier allows. */
    private static final class IdArgument implements ArgumentType<class_2960> {
        static final IdArgument INSTANCE = new IdArgument();
        private static final SimpleCommandExceptionType EXPECTED =
                new SimpleCommandExceptionType(new LiteralMessage("Expected an id"));

        @Override
        public class_2960 parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && valid(reader.peek())) reader.skip();
            String id = reader.getString().substring(start, reader.getCursor());
            if (id.isEmpty()) throw EXPECTED.createWithContext(reader);
            return class_2960.method_60654(id);
        }

        private static boolean valid(char c) {
            return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
        }
    }

    /** A block id with its property values, as written: {@code sweet_berry_bush[age=3]}. */
    private record BlockInput(class_2960 id, java.util.Map<String, String> properties) {
    }

    /** Vanilla's BlockStateArgumentType without NBT: a block id, then {@code [property=value,..]} if given. */
    private static final class BlockStateArgument implements ArgumentType<BlockInput> {
        static final BlockStateArgument INSTANCE = new BlockStateArgument();

        @Override
        public BlockInput parse(StringReader reader) throws CommandSyntaxException {
            class_2960 id = IdArgument.INSTANCE.parse(reader);
            java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    String key = reader.readUnquotedString();
                    if (key.isEmpty() || !reader.canRead() || reader.peek() != '=') {
                        throw error(reader, "Expected value for property '" + key + "' on block " + id);
                    }
                    reader.skip();
                    String value = reader.readUnquotedString();
                    if (value.isEmpty()) throw error(reader, "Expected value for property '" + key + "' on block " + id);
                    if (properties.put(key, value) != null) {
                        throw error(reader, "Property '" + key + "' can only be set once for block " + id);
                    }
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                    else if (reader.canRead() && reader.peek() != ']') {
                        throw error(reader, "Expected closing ] for block state properties");
                    }
                }
                if (!reader.canRead()) throw error(reader, "Expected closing ] for block state properties");
                reader.skip();
            }
            return new BlockInput(id, properties);
        }

        private static CommandSyntaxException error(StringReader reader, String message) {
            return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
        }
    }

    /**
     * Vanilla's Vec3ArgumentType: three coordinates, each a number or "~" with an optional offset; a whole
     * absolute x or z is taken as the middle of its block.
     */
    private static final class Vec3Argument implements ArgumentType<class_2267> {
        static final Vec3Argument INSTANCE = new Vec3Argument();

        @Override
        public class_2267 parse(StringReader reader) throws CommandSyntaxException {
            return class_2267.parse(reader, false);
        }
    }

    /** An entity selector: {@code @e} (all entities), {@code @n} (the nearest), {@code @s} (the executor). */
    private record Selector(char kind, class_1299<?> type, String name, String sort, int limit) {
        List<class_1297> select(class_2168 source) throws CommandSyntaxException {
            List<class_1297> found = new ArrayList<>();
            if (kind == 's') {
                if (source.method_9228() != null) found.add(source.method_9228());
            } else {
                for (class_1297 e : source.method_9225().method_27909()) {
                    if (!e.method_5805()) continue;
                    if (type != null && e.method_5864() != type) continue;
                    if (name != null && !(e.method_5476().getString().equals(name))) continue;
                    found.add(e);
                }
            }
            class_243 from = source.method_9222();
            Comparator<class_1297> byDistance = Comparator.comparingDouble(e -> e.method_5707(from));
            switch (sort) {
                case "nearest" -> found.sort(byDistance);
                case "furthest" -> found.sort(byDistance.reversed());
                case "random" -> java.util.Collections.shuffle(found, source.method_9225().random());
                default -> {
                }
            }
            return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
        }
    }

    /** The entities a selector or a name means. */
    private record Targets(Selector selector, String name) {
        List<class_1297> resolve(class_2168 source) throws CommandSyntaxException {
            return selector != null ? selector.select(source) : List.of(named(source, name));
        }
    }

    /**
     * A selector, {@code @e}, {@code @n} or {@code @s} with options {@code [type=..,name=..,sort=..,limit=..]},
     * or a name (quoted when it has spaces) or UUID.
     */
    private static final class TargetsArgument implements ArgumentType<Targets> {
        static final TargetsArgument INSTANCE = new TargetsArgument();

        @Override
        public Targets parse(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '@') return new Targets(selector(reader), null);
            String name = reader.readString();
            if (name.isEmpty()) throw error(reader, "Expected a name or a selector");
            return new Targets(null, name);
        }

        private static Selector selector(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            if (!reader.canRead() || reader.peek() != '@') throw error(reader, "Expected a selector");
            reader.skip();
            if (!reader.canRead()) throw error(reader, "Missing selector type");
            char kind = reader.read();
            if (kind != 'e' && kind != 'n' && kind != 's') {
                reader.setCursor(start);
                throw error(reader, "Unknown selector type '@" + kind + "'");
            }
            class_1299<?> type = null;
            String name = null;
            String sort = kind == 'n' ? "nearest" : "arbitrary";
            int limit = kind == 'e' ? Integer.MAX_VALUE : 1;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    int keyStart = reader.getCursor();
                    while (reader.canRead() && reader.peek() != '=' && reader.peek() != ']') reader.skip();
                    String key = reader.getString().substring(keyStart, reader.getCursor()).trim();
                    if (!reader.canRead() || reader.peek() != '=') throw error(reader, "Expected value for option '" + key + "'");
                    reader.skip();
                    int valueStart = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                    String value = reader.getString().substring(valueStart, reader.getCursor()).trim();
                    switch (key) {
                        case "type" -> type = class_1299.method_5898(value)
                                .orElseThrow(() -> error(reader, "Unknown entity type '" + value + "'"));
                        case "name" -> name = value;
                        case "sort" -> {
                            if (!Set.of("nearest", "furthest", "random", "arbitrary").contains(value)) {
                                throw error(reader, "Invalid or unknown sort type '" + value + "'");
                            }
                            sort = value;
                        }
                        case "limit" -> {
                            try {
                                limit = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                throw error(reader, "Invalid integer '" + value + "'");
                            }
                            if (limit < 1) throw error(reader, "Limit must be at least 1");
                        }
                        default -> throw error(reader, "Unknown option '" + key + "'");
                    }
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                if (!reader.canRead()) throw error(reader, "Expected end of options");
                reader.skip();
            }
            return new Selector(kind, type, name, sort, limit);
        }

        private static CommandSyntaxException error(StringReader reader, String message) {
            return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
        }
    }
}
