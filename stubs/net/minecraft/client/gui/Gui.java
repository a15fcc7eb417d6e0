// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites. A filled rectangle is printed as one line: corners, colour in hex.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    /** drawRect. */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        Minecraft.func_71410_x().display.printf("fill %d,%d %d,%d #%08X%n", left, top, right, bottom, color);
    }

    /** drawCenteredString. */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }
}
