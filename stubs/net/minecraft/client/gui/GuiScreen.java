// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class GuiScreen extends Gui {
    /** buttonList. */
    public final List<GuiButton> field_146292_n = new ArrayList<>();
    /** width. */
    public int field_146294_l;
    /** height. */
    public int field_146295_m;
    /** mc. */
    public Minecraft field_146297_k;
    /** fontRenderer. */
    public FontRenderer field_146289_q;

    /** initGui. */
    public void func_73866_w_() {
    }

    /** actionPerformed. */
    protected void func_146284_a(GuiButton button) throws IOException {
    }

    /** The host's left click at the centre of one of the buttons. */
    public void click(GuiButton button) throws IOException {
        func_73864_a(button.x + button.width / 2, button.y + button.height / 2, 0);
    }

    /**
     * mouseClicked: each button under the mouse goes to actionPerformed, in list order. The loop
     * reads the list by index, so a list that actionPerformed rebuilds is read on from the next
     * index.
     */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        for (int index = 0; mouseButton == 0 && index < field_146292_n.size(); index++) {
            GuiButton button = field_146292_n.get(index);
            if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                func_146284_a(button);
            }
        }
    }

    /** drawScreen: draws the buttons as a numbered list. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (int index = 0; index < field_146292_n.size(); index++) {
            field_146297_k.display.printf("%d. %s%n", index + 1, field_146292_n.get(index));
        }
    }

    /** drawDefaultBackground: there is no world behind screens here to darken. */
    public void func_146276_q_() {
    }

    /** doesGuiPauseGame. */
    public boolean func_73868_f() {
        return true;
    }
}
