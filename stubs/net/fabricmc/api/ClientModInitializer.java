// Stand-in for the Fabric loader (the host): written from this project's call sites.
package net.fabricmc.api;

/** A client entrypoint named in fabric.mod.json; the host creates it and calls it once. */
public interface ClientModInitializer {
    void onInitializeClient();
}
