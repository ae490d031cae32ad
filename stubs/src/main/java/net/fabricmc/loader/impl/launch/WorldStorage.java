// Stand-in for the game's world saving (level.dat, chunks, entities, player data) as the host part uses it.
package net.fabricmc.loader.impl.launch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2481;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2495;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2503;
import net.minecraft.class_2514;
import net.minecraft.class_2516;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * The world folder of a server: {@code level.dat} (seed, clock, spawn), {@code blocks.dat} (every stored block
 * state, as a palette of state strings and packed positions), {@code entities.dat} (every saved entity, as its
 * {@code saveSelfNbt} compound, so data the mods' mixins write comes back) and {@code playerdata/UUID.dat}.
 * All files are gzipped binary NBT, in Minecraft's tag format. The game splits blocks and entities into region
 * files by chunk; one file each serves a world this small.
 */
final class WorldStorage {
    private final Path dir;

    WorldStorage(Path worldDir) {
        this.dir = worldDir;
    }

    /** Whether a world was saved here before. */
    boolean exists() {
        return Files.isRegularFile(dir.resolve("level.dat"));
    }

    // --- level data -----------------------------------------------------------------------------

    /** The "Data" compound of level.dat. */
    class_2487 readLevel() throws IOException {
        return read(dir.resolve("level.dat")).method_10562("Data");
    }

    void writeLevel(long seed, class_3218 world, class_2338 spawn) throws IOException {
        // Only the seed, the two clocks and the spawn point are written, so loading gives back
        // just these. The game's level.dat Data compound holds much more, such as game rules and
        // version data, and none of it is kept here.
        class_2487 data = new class_2487();
        data.method_10544("RandomSeed", seed);
        data.method_10544("Time", world.method_8510());
        data.method_10544("DayTime", world.method_8532());
        data.method_10569("SpawnX", spawn.method_10263());
        data.method_10569("SpawnY", spawn.method_10264());
        data.method_10569("SpawnZ", spawn.method_10260());
        class_2487 root = new class_2487();
        root.method_10566("Data", data);
        write(dir.resolve("level.dat"), root);
    }

    // --- blocks ---------------------------------------------------------------------------------

    void writeBlocks(class_1937 world) throws IOException {
        Map<class_2338, class_2680> blocks = world.storedBlocks();
        Map<class_2680, Integer> palette = new HashMap<>();
        class_2499 paletteNbt = new class_2499();
        long[] positions = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (Map.Entry<class_2338, class_2680> e : blocks.entrySet()) {
            Integer index = palette.get(e.getValue());
            if (index == null) {
                index = palette.size();
                palette.put(e.getValue(), index);
                // Each palette entry is a single state string such as "minecraft:oak_log[axis=y]".
                // The game's chunk palettes store each state as a compound with a Name and a
                // Properties tag instead, so these files are not in the game's chunk layout.
                paletteNbt.add(class_2519.method_23256(stateString(e.getValue())));
            }
            positions[i] = e.getKey().method_10063();
            states[i] = index;
            i++;
        }
        class_2487 root = new class_2487();
        root.method_10566("Palette", paletteNbt);
        root.method_10564("Positions", positions);
        root.method_10566("States", new class_2495(states));
        write(dir.resolve("blocks.dat"), root);
    }

    /** Sets every saved block into the world; returns how many. */
    int readBlocks(class_1937 world) throws IOException {
        Path file = dir.resolve("blocks.dat");
        if (!Files.isRegularFile(file)) return 0;
        class_2487 root = read(file);
        class_2499 paletteNbt = root.method_10554("Palette", 8);
        List<class_2680> palette = new ArrayList<>();
        for (int i = 0; i < paletteNbt.size(); i++) palette.add(parseState(paletteNbt.method_10608(i)));
        long[] positions = root.method_10565("Positions");
        int[] states = root.method_10580("States") instanceof class_2495 a ? a.method_10588() : new int[0];
        int n = Math.min(positions.length, states.length);
        for (int i = 0; i < n; i++) {
            world.method_8652(class_2338.method_10092(positions[i]), palette.get(states[i]), 2);
        }
        return n;
    }

    /** "minecraft:oak_log[axis=y]": the block's id and its property values, as the game writes a state. */
    static String stateString(class_2680 state) {
        StringBuilder sb = new StringBuilder(class_7923.field_41175.method_10221(state.method_26204()).toString());
        if (!state.method_28501().isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (class_2769<?> property : state.method_28501()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(property.method_11899()).append('=').append(valueName(state, property));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private static <T extends Comparable<T>> String valueName(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    /** The state a state string names; unknown properties or values keep the block's defaults. */
    static class_2680 parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        class_2248 block = class_7923.field_41175.method_10223(class_2960.method_60654(id));
        class_2680 state = block.method_9564();
        if (bracket < 0 || !text.endsWith("]")) return state;
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            for (class_2769<?> property : state.method_28501()) {
                if (property.method_11899().equals(name)) state = withNamed(state, property, value);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> class_2680 withNamed(class_2680 state, class_2769<T> property, String value) {
        for (T candidate : property.method_11898()) {
            if (property.method_11901(candidate).equals(value)) return state.method_11657(property, candidate);
        }
        return state;
    }

    // --- entities -------------------------------------------------------------------------------

    /** Every entity that saves itself (players do not), through saveSelfNbt; returns how many. */
    int writeEntities(class_3218 world) throws IOException {
        class_2499 list = new class_2499();
        for (class_1297 entity : world.allEntities()) {
            class_2487 nbt = new class_2487();
            if (entity.method_5662(nbt)) list.add(nbt);
        }
        class_2487 root = new class_2487();
        root.method_10566("Entities", list);
        write(dir.resolve("entities.dat"), root);
        return list.size();
    }

    /** Creates each saved entity from its compound (EntityType.getEntityFromNbt) and spawns it; returns how many. */
    int readEntities(class_3218 world) throws IOException {
        Path file = dir.resolve("entities.dat");
        if (!Files.isRegularFile(file)) return 0;
        class_2499 list = read(file).method_10554("Entities", 10);
        int loaded = 0;
        for (int i = 0; i < list.size(); i++) {
            class_1297 entity = class_1299.method_5892(list.method_10602(i), world).orElse(null);
            if (entity != null && world.method_8649(entity)) loaded++;
        }
        return loaded;
    }

    // --- players --------------------------------------------------------------------------------

    /** The saved data of a player, or null for a player who never played here. */
    class_2487 readPlayer(java.util.UUID id) throws IOException {
        Path file = dir.resolve("playerdata").resolve(id + ".dat");
        return Files.isRegularFile(file) ? read(file) : null;
    }

    void writePlayer(class_3222 player) throws IOException {
        write(dir.resolve("playerdata").resolve(player.method_5667() + ".dat"), player.method_5647(new class_2487()));
    }

    // --- binary NBT -----------------------------------------------------------------------------

    /** Writes a gzipped root compound through a temporary file, so a crash mid-write keeps the old file. */
    static void write(Path file, class_2487 root) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream raw = Files.newOutputStream(tmp);
             DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
            out.writeByte(root.method_10711());
            out.writeUTF("");
            writePayload(out, root);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static class_2487 read(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            byte type = in.readByte();
            in.readUTF();
            if (type != 10) throw new IOException(file + ": root tag is not a compound");
            return (class_2487) readPayload(in, type, 0);
        }
    }

    private static void writePayload(DataOutputStream out, class_2520 tag) throws IOException {
        switch (tag.method_10711()) {
            case 1 -> out.writeByte(((class_2514) tag).method_10698());
            case 2 -> out.writeShort(((class_2514) tag).method_10696());
            case 3 -> out.writeInt(((class_2514) tag).method_10701());
            case 4 -> out.writeLong(((class_2514) tag).method_10699());
            case 5 -> out.writeFloat(((class_2514) tag).method_10700());
            case 6 -> out.writeDouble(((class_2514) tag).method_10697());
            case 8 -> out.writeUTF(((class_2519) tag).value());
            case 9 -> {
                class_2499 list = (class_2499) tag;
                out.writeByte(list.isEmpty() ? 0 : list.method_10601());
                out.writeInt(list.size());
                for (class_2520 element : list) writePayload(out, element);
            }
            case 10 -> {
                class_2487 compound = (class_2487) tag;
                for (String key : compound.method_10541()) {
                    class_2520 element = compound.method_10580(key);
                    out.writeByte(element.method_10711());
                    out.writeUTF(key);
                    writePayload(out, element);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] values = ((class_2495) tag).method_10588();
                out.writeInt(values.length);
                for (int v : values) out.writeInt(v);
            }
            case 12 -> {
                long[] values = ((class_2501) tag).method_10615();
                out.writeInt(values.length);
                for (long v : values) out.writeLong(v);
            }
            // Tag type 7, the NBT byte array, reaches this default and throws, although
            // Minecraft's format defines it. Saving a compound that holds a byte array, for
            // instance one written by a mod's mixin, fails here where the game would save it.
            default -> throw new IOException("Cannot write NBT tag type " + tag.method_10711());
        }
    }

    private static class_2520 readPayload(DataInputStream in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        switch (type) {
            case 1: return class_2481.method_23233(in.readByte());
            case 2: return class_2516.method_23254(in.readShort());
            case 3: return class_2497.method_23247(in.readInt());
            case 4: return class_2503.method_23251(in.readLong());
            case 5: return class_2494.method_23244(in.readFloat());
            case 6: return class_2489.method_23241(in.readDouble());
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, depth + 1));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                while (true) {
                    byte elementType = in.readByte();
                    if (elementType == 0) return compound;
                    String key = in.readUTF();
                    compound.method_10566(key, readPayload(in, elementType, depth + 1));
                }
            }
            case 11: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new class_2495(values);
            }
            case 12: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                return new class_2501(values);
            }
            default:
                // The same gap exists on reading: a file that holds a byte array tag (type 7)
                // cannot be loaded, even though the game reads such files.
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
