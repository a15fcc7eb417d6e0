// Stand-in for Forge for Minecraft 1.12.1 (the host): written from this project's call sites.
package net.minecraftforge.fml.relauncher;

public enum Side {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
