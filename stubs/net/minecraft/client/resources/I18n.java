// Stand-in for Minecraft 1.12.1 (the host), by the SRG names the Forge mod calls: written from
// this project's call sites.
package net.minecraft.client.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class I18n {
    /** The host's own keys; the host adds each mod's language file at its start. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>(Map.of("gui.done", "Done"));

    private I18n() {
    }

    /** format: a key with no translation reads as the key itself. */
    public static String func_135052_a(String key, Object... args) {
        return String.format(LANGUAGE.getOrDefault(key, key), args);
    }
}
