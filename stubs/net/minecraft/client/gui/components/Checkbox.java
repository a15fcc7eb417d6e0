// Stand-in for Minecraft (the host): written from this project's call sites.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class Checkbox extends AbstractWidget {
    private final OnValueChange onValueChange;
    private boolean selected;

    private Checkbox(Component message, boolean selected, OnValueChange onValueChange) {
        super(message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    /**
     * The font is ignored in this stub, while the game's builder keeps it to measure the label and
     * size the box.
     */
    public static Builder builder(Component message, Font font) {
        return new Builder(message);
    }

    @Override
    public void onClick() {
        if (active) {
            selected = !selected;
            if (onValueChange != null) {
                onValueChange.onValueChange(this, selected);
            }
        }
    }

    @Override
    public String toString() {
        return (selected ? "[x] " : "[ ] ") + message.getString() + (active ? "" : " (inactive)");
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean selected);
    }

    /** The stand-in lists widgets instead of placing them, so position and width are not kept. */
    public static final class Builder {
        private final Component message;
        private boolean selected;
        private OnValueChange onValueChange;

        private Builder(Component message) {
            this.message = message;
        }

        public Builder pos(int x, int y) {
            return this;
        }

        public Builder maxWidth(int width) {
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(message, selected, onValueChange);
        }
    }
}
