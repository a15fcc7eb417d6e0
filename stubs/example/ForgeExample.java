// Example host for the Forge mod, in place of Minecraft 1.12.1 with Forge: it does the host's part
// and no more. It finds the @Mod classes on the class path, adds each mod's language file, creates
// the mod and calls its @Mod.EventHandler methods with the client's FMLInitializationEvent; then
// each typed command is one client tick and one frame, printed as text: the overlay, then the open
// screen and its numbered buttons.
package example;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.input.Keyboard;

public final class ForgeExample {
    /** A 1280x720 window at GUI scale 3. */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Minecraft minecraft;

    /** Starts the game in gameDir, drawing to display. */
    public ForgeExample(Path gameDir, PrintStream display) throws Exception {
        // A new game: what an earlier start in this JVM registered is dropped.
        MinecraftForge.EVENT_BUS.handlers.clear();
        ClientRegistry.KEY_BINDINGS.clear();
        minecraft = new Minecraft(gameDir, WIDTH, HEIGHT, display);

        FMLInitializationEvent initialization = new FMLInitializationEvent(Side.CLIENT);
        for (Class<?> modClass : modClasses()) {
            String language = "assets/" + modClass.getAnnotation(Mod.class).modid() + "/lang/en_us.lang";
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                    ForgeExample.class.getClassLoader().getResourceAsStream(language), StandardCharsets.UTF_8))) {
                lines.lines().filter(line -> !line.startsWith("#") && line.contains("="))
                        .forEach(line -> I18n.LANGUAGE.put(line.substring(0, line.indexOf('=')),
                                line.substring(line.indexOf('=') + 1)));
            }
            Object mod = modClass.getConstructor().newInstance();
            for (Method method : modClass.getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(initialization)) {
                    method.invoke(mod, initialization);
                }
            }
        }
    }

    /** The classes marked @Mod in the class path's folders. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        List<Class<?>> result = new ArrayList<>();
        ClassLoader loader = ForgeExample.class.getClassLoader();
        for (URL root : Collections.list(loader.getResources(""))) {
            if (!"file".equals(root.getProtocol())) {
                continue;
            }
            Path folder = Path.of(root.toURI());
            List<String> names;
            try (Stream<Path> files = Files.walk(folder)) {
                names = files.map(file -> folder.relativize(file).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                        .toList();
            }
            for (String name : names) {
                Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /**
     * One command: a key by its letter, "click N" for the Nth button of the open screen, "esc", or
     * nothing; then one tick and one frame.
     */
    public void run(String command) throws Exception {
        GuiScreen screen = minecraft.field_71462_r;
        if (command.startsWith("click ")) {
            int number = Integer.parseInt(command.substring(6).trim());
            if (screen == null || number < 1 || number > screen.field_146292_n.size()) {
                minecraft.display.println("no button " + number);
            } else {
                screen.click(screen.field_146292_n.get(number - 1));
            }
        } else if (command.equals("esc")) {
            minecraft.func_147108_a(null);
        } else if (command.length() == 1) {
            int key = Keyboard.getKeyIndex(command.toUpperCase(Locale.ROOT));
            for (KeyBinding binding : ClientRegistry.KEY_BINDINGS) {
                if (binding.keyCode == key) {
                    binding.press();
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Text());
        if (minecraft.field_71462_r != null) {
            minecraft.display.println("screen:");
            minecraft.field_71462_r.func_73863_a(0, 0, 0f);
        }
        minecraft.display.println("--");
    }

    /** Arguments: the game directory. Commands are read one a line until "quit". */
    public static void main(String[] args) throws Exception {
        PrintStream display = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ForgeExample game = new ForgeExample(Path.of(args[0]), display);
        game.run("");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            game.run(line.trim());
        }
    }
}
