package tw.seldevan.markethud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Types commands into an example host, as a user would, and keeps the frame each one prints. */
public final class TypedGame {
    private static final Pattern WIDGET = Pattern.compile("(?m)^(\\d+)\\. (?:\\[[x ]\\] )?(.+?)(?: \\((?:inactive|disabled)\\))?$");

    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final PrintStream display = new PrintStream(output, true, StandardCharsets.UTF_8);
    public Host host;
    public String lastFrame = "";

    public interface Host {
        void run(String command) throws Exception;
    }

    public String frame(String command) throws Exception {
        output.reset();
        host.run(command);
        lastFrame = output.toString(StandardCharsets.UTF_8);
        return lastFrame;
    }

    /** Clicks the widget of the last frame whose label this is. */
    public String click(String label) throws Exception {
        Matcher widget = WIDGET.matcher(lastFrame);
        while (widget.find()) {
            if (widget.group(2).equals(label)) {
                return frame("click " + widget.group(1));
            }
        }
        return fail("No widget " + label + " in\n" + lastFrame);
    }

    /** H hides the panel and shows it again, and the settings file stays as it was. */
    public void hKeyHidesAndShows(Path settings) throws Exception {
        String saved = Files.readString(settings);
        assertTrue(frame("").contains("MARKETS"));
        assertEquals("--\n", frame("H"));
        assertTrue(frame("h").contains("MARKETS"));
        assertEquals(saved, Files.readString(settings));
    }

    /** Draws frames until one holds every text, for up to 20 seconds. */
    public String waitFor(String... texts) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            String frame = frame("");
            if (Arrays.stream(texts).allMatch(frame::contains)) {
                return frame;
            }
            Thread.sleep(100);
        }
        return fail("Never drawn: " + String.join(", ", texts) + "\nlast frame:\n" + lastFrame);
    }

    /** Writes the settings file of a game directory. */
    public static Path config(Path gameDir, String json) throws IOException {
        Path file = gameDir.resolve("config/market-hud.json");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, json);
    }

    /** A localhost port that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
