// Stand-in for Minecraft (the host): written from this project's call sites.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final Component message;
    public boolean active = true;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    /** The host's mouse click on this widget; an inactive widget ignores it. */
    public abstract void onClick();
}
