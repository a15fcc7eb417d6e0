// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites. Drawn text is printed as one line: position, colour in hex, text.
package net.minecraft.client.gui;

import java.io.PrintStream;

public class FontRenderer {
    private final PrintStream out;

    public FontRenderer(PrintStream out) {
        this.out = out;
    }

    /** getStringWidth: every character is 6 pixels wide. */
    public int func_78256_a(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    /** drawStringWithShadow; returns the x where the text ends. */
    public int func_175063_a(String text, float x, float y, int color) {
        out.printf("text %d,%d #%08X %s%n", Math.round(x), Math.round(y), color, text);
        return Math.round(x) + func_78256_a(text);
    }
}
