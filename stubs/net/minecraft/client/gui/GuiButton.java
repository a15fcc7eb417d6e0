// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites.
package net.minecraft.client.gui;

/** The stand-in lists buttons instead of placing them, so position and size are not kept. */
public class GuiButton extends Gui {
    /** id. */
    public int field_146127_k;
    /** enabled. */
    public boolean field_146124_l = true;
    public String displayString;

    public GuiButton(int id, int x, int y, int width, int height, String displayString) {
        this.field_146127_k = id;
        this.displayString = displayString;
    }

    @Override
    public String toString() {
        return displayString + (field_146124_l ? "" : " (disabled)");
    }
}
