// Stand-in for the Fabric API (part of the host): written from this project's call sites.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** Drawing order. The vanilla elements draw nothing in this stand-in. */
    public static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    public static final Map<Identifier, HudElement> ELEMENTS = new ConcurrentHashMap<>();

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        ORDER.add(ORDER.indexOf(before), id);
        ELEMENTS.put(id, element);
    }
}
