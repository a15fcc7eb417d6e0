// Example host for the Fabric mod, in place of Minecraft with the Fabric loader: it does the host's
// part and no more. It reads fabric.mod.json from the class path, adds the mod's language file,
// creates the client entrypoints and calls them; then each typed command is one client tick and one
// frame, printed as text: the HUD, then the open screen and its numbered widgets.
package example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class FabricExample {
    /** A 1280x720 window at GUI scale 3. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;

    /** Starts the game in gameDir, drawing to display. */
    public FabricExample(Path gameDir, PrintStream display) throws Exception {
        // A new game: what an earlier start in this JVM registered is dropped.
        KeyMappingHelper.MAPPINGS.clear();
        ClientTickEvents.END_CLIENT_TICK.listeners.clear();
        HudElementRegistry.ORDER.retainAll(List.of(VanillaHudElements.CHAT));
        HudElementRegistry.ELEMENTS.clear();
        minecraft = new Minecraft(gameDir, WIDTH, HEIGHT, display);

        JsonObject mod;
        try (Reader modJson = resource("fabric.mod.json")) {
            mod = JsonParser.parseReader(modJson).getAsJsonObject();
        }
        try (Reader language = resource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json")) {
            Component.LANGUAGE.putAll(new Gson().fromJson(language, new TypeToken<Map<String, String>>() { }));
        }
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                    .onInitializeClient();
        }
    }

    /**
     * One command: a key by its letter, "click N" for the Nth widget of the open screen, "esc", or
     * nothing; then one tick and one frame.
     */
    public void run(String command) {
        if (command.startsWith("click ")) {
            List<AbstractWidget> widgets = minecraft.screen == null ? List.of() : minecraft.screen.children();
            int number = Integer.parseInt(command.substring(6).trim());
            if (number < 1 || number > widgets.size()) {
                minecraft.display.println("no widget " + number);
            } else {
                widgets.get(number - 1).onClick();
            }
        } else if (command.equals("esc")) {
            if (minecraft.screen != null) {
                minecraft.screen.onClose();
            }
        } else if (command.length() == 1) {
            // The GLFW code of a letter key is its upper-case ASCII code.
            int key = Character.toUpperCase(command.charAt(0));
            for (KeyMapping mapping : KeyMappingHelper.MAPPINGS) {
                if (mapping.keyCode == key) {
                    mapping.press();
                }
            }
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners) {
            listener.onEndTick(minecraft);
        }

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.display);
        DeltaTracker deltaTracker = new DeltaTracker() { };
        for (Identifier id : List.copyOf(HudElementRegistry.ORDER)) {
            HudElement element = HudElementRegistry.ELEMENTS.get(id);
            if (element != null) {
                element.render(graphics, deltaTracker);
            }
        }
        if (minecraft.screen != null) {
            minecraft.display.println("screen:");
            minecraft.screen.extractRenderState(graphics, 0, 0, 0f);
        }
        minecraft.display.println("--");
    }

    private static Reader resource(String name) {
        return new InputStreamReader(FabricExample.class.getClassLoader().getResourceAsStream(name),
                StandardCharsets.UTF_8);
    }

    /** Arguments: the game directory. Commands are read one a line until "quit". */
    public static void main(String[] args) throws Exception {
        PrintStream display = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        FabricExample game = new FabricExample(Path.of(args[0]), display);
        game.run("");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            game.run(line.trim());
        }
    }
}
