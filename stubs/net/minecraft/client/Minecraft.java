// Stand-in for Minecraft (the host) of both mods: written from this project's call sites, with the
// current names the Fabric mod calls beside the 1.12.1 SRG names the Forge mod calls. Its window is
// a text stream: what is drawn is printed there as lines.
package net.minecraft.client;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;

    public final Path gameDirectory;
    /** The scaled size of the window that screens lay themselves out in. */
    public final int width;
    public final int height;
    public final PrintStream display;

    public final Font font = new Font();
    public Screen screen;
    /** The 1.12.1 font renderer. */
    public final FontRenderer field_71466_p;
    /** The 1.12.1 current screen. */
    public GuiScreen field_71462_r;

    /** The host's start: the new game client becomes the one getInstance returns. */
    public Minecraft(Path gameDirectory, int width, int height, PrintStream display) {
        this.gameDirectory = gameDirectory;
        this.width = width;
        this.height = height;
        this.display = display;
        this.field_71466_p = new FontRenderer(display);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** 1.12.1 getMinecraft. */
    public static Minecraft func_71410_x() {
        return instance;
    }

    /** Shows a screen laid out for the window; null closes the open one. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    /** 1.12.1 displayGuiScreen: the same as setScreen for a GuiScreen. */
    public void func_147108_a(GuiScreen screen) {
        field_71462_r = screen;
        if (screen != null) {
            screen.field_146297_k = this;
            screen.field_146289_q = field_71466_p;
            screen.field_146294_l = width;
            screen.field_146295_m = height;
            screen.field_146292_n.clear();
            screen.func_73866_w_();
        }
    }
}
