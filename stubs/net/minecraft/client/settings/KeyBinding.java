// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites.
package net.minecraft.client.settings;

public class KeyBinding {
    public final String description;
    /** An LWJGL 2 key code. */
    public final int keyCode;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
    }

    /** The host's key press: queues one press. */
    public synchronized void press() {
        pressTime++;
    }

    /** isPressed: true once for each queued press. */
    public synchronized boolean func_151468_f() {
        if (pressTime == 0) {
            return false;
        }
        pressTime--;
        return true;
    }
}
