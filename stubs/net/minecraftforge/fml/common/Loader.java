// Stand-in for Forge for Minecraft 1.12.1 (the host): written from this project's call sites.
package net.minecraftforge.fml.common;

import java.io.File;

import net.minecraft.client.Minecraft;

public final class Loader {
    private static final Loader INSTANCE = new Loader();

    private Loader() {
    }

    public static Loader instance() {
        return INSTANCE;
    }

    /** The config folder in the running game's directory. */
    public File getConfigDir() {
        return Minecraft.func_71410_x().gameDirectory.resolve("config").toFile();
    }
}
