// Stand-in for Minecraft (the host): written from this project's call sites.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A literal text, or a translation key that is looked up in the language table when read. */
public final class Component {
    /** The host's own keys; the host adds each mod's language file at its start. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>(Map.of("gui.done", "Done"));

    private final String text;
    private final Object[] args;
    private final boolean translated;

    private Component(String text, Object[] args, boolean translated) {
        this.text = text;
        this.args = args;
        this.translated = translated;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    /** A key with no translation reads as the key itself. */
    public String getString() {
        return translated ? String.format(Locale.ROOT, LANGUAGE.getOrDefault(text, text), args) : text;
    }
}
