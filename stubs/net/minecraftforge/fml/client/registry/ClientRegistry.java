// Stand-in for Forge for Minecraft 1.12.1 (the host): written from this project's call sites.
package net.minecraftforge.fml.client.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.settings.KeyBinding;

public final class ClientRegistry {
    /** Every registered binding; the host presses the ones whose key is typed. */
    public static final List<KeyBinding> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private ClientRegistry() {
    }

    public static void registerKeyBinding(KeyBinding binding) {
        KEY_BINDINGS.add(binding);
    }
}
