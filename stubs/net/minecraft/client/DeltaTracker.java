// Stand-in for Minecraft (the host): written from this project's call sites.
package net.minecraft.client;

/** Frame timing handed to HUD elements; the mods do not read it. */
public interface DeltaTracker {
}
