// Stand-in for Minecraft (the host): written from this project's call sites.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Button extends AbstractWidget {
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /**
     * Only the active flag is checked before onPress runs, with no mouse position check; the game
     * also checks that the mouse is over a visible widget.
     */
    @Override
    public void onClick() {
        if (active) {
            onPress.onPress(this);
        }
    }

    @Override
    public String toString() {
        return message.getString() + (active ? "" : " (inactive)");
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** The stand-in lists widgets instead of placing them, so bounds are not kept. */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return this;
        }

        public Button build() {
            return new Button(message, onPress);
        }
    }
}
