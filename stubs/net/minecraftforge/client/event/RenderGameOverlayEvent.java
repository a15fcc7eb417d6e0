// Stand-in for Forge for Minecraft 1.12.1 (the host): written from this project's call sites.
package net.minecraftforge.client.event;

public class RenderGameOverlayEvent {
    /** Posted by the host every frame while the in-game overlay's text is drawn. */
    public static class Text extends RenderGameOverlayEvent {
    }
}
