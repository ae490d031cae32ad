// Stand-in for Minecraft 1.21.1 util/WorldSavePath (intermediary class_5218): only the members the mod uses.
package net.minecraft;

/** A path inside a world's save folder. */
public final class class_5218 {
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() { return relativePath; }

    @Override
    public String toString() { return "/" + relativePath; }
}
