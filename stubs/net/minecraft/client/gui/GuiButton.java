// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The stand-in lists buttons instead of drawing them; position and size are kept for clicks. */
public class GuiButton extends Gui {
    /** id. */
    public int field_146127_k;
    /** enabled. */
    public boolean field_146124_l = true;
    public String displayString;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public GuiButton(int id, int x, int y, int width, int height, String displayString) {
        this.field_146127_k = id;
        this.displayString = displayString;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** mousePressed: an enabled button under the mouse. */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public String toString() {
        return displayString + (field_146124_l ? "" : " (disabled)");
    }
}
