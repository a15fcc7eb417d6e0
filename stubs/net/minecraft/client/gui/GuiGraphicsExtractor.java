// Stand-in for Minecraft (the host): written from this project's call sites. Each drawing call is
// printed as one line: its corners or position, its colour in hex, and its text.
package net.minecraft.client.gui;

import java.io.PrintStream;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    private final PrintStream out;

    public GuiGraphicsExtractor(PrintStream out) {
        this.out = out;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        out.printf("fill %d,%d %d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        out.printf("outline %d,%d %d,%d #%08X%n", x, y, x + width, y + height, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        out.printf("text %d,%d #%08X %s%n", x, y, color, text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }
}
