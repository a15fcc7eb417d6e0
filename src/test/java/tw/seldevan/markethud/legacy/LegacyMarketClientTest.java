/*
 * Drives the Forge mod through its example host, with TypedGame typing commands and keeping each
 * printed frame. Tests that need two setups use separate subdirectories of the temporary game
 * directory, and each start rebinds game.host to a new host. Offline settings aim the crypto API
 * and the metal REST endpoint at a port with no listener, so the HUD reaches OFFLINE. The tests
 * check the default settings file, the key bindings and event handlers, the frames for empty and
 * offline settings, the H toggle, and the settings screen's ticking, paging and saving on Done.
 */
package tw.seldevan.markethud.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ForgeExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.seldevan.markethud.TypedGame;

/** The Forge mod's jobs, started by its example host as a user would start it. */
class LegacyMarketClientTest {
    @TempDir
    Path gameDir;

    private final TypedGame game = new TypedGame();

    private void start(Path dir) throws Exception {
        ForgeExample host = new ForgeExample(dir, game.display);
        // Every later frame and click goes to this host until start is called again.
        game.host = host::run;
    }

    /** Settings whose endpoints are closed localhost ports. */
    private Path offlineConfig(Path dir, String more) throws Exception {
        // Here metals come from an HTTPS REST URL rather than a stream URL, so both endpoints fail
        // on the one closed port.
        int port = TypedGame.closedPort();
        return TypedGame.config(dir, "{\"apiBaseUrl\": \"https://localhost:" + port + "\", \"metalsRestUrl\": "
                + "\"https://localhost:" + port + "/fapi/v1/premiumIndex\"" + more + "}");
    }

    @Test
    void startWritesDefaultsAndRegistersKeysAndHandler() throws Exception {
        start(gameDir);
        assertTrue(Files.readString(gameDir.resolve("config/market-hud.json")).contains("\"symbol\": \"BTCUSDT\""));
        // Toggle is registered before settings; their codes, 35 and 48, differ from the Fabric
        // mod's.
        assertEquals(List.of("key.market_hud.toggle 35", "key.market_hud.settings 48"),
                ClientRegistry.KEY_BINDINGS.stream().map(binding -> binding.description + " " + binding.keyCode).toList());
        // Exactly two handlers are on the event bus, and both belong to a LegacyMarketClient.
        assertEquals(List.of(LegacyMarketClient.class, LegacyMarketClient.class),
                MinecraftForge.EVENT_BUS.handlers.stream().map(handler -> handler.getKey().getClass()).toList());
        assertTrue(game.frame("").contains("text 14,14 #FFF2F2F2 MARKETS"));
    }

    @Test
    void hudShowsThePromptWithNothingSelectedAndTheRetryRowOffline() throws Exception {
        TypedGame.config(gameDir.resolve("empty"), "{\"markets\": [], \"metalMarkets\": []}");
        start(gameDir.resolve("empty"));
        String frame = game.frame("");
        // The panel is filled from 8,8 to 170,42, and its border is four one-pixel strips: top,
        // bottom, left and right.
        assertTrue(frame.startsWith("fill 8,8 170,42 #B0101116\nfill 8,8 170,9 #805C6370\nfill 8,41 170,42 #805C6370\n"
                + "fill 8,8 9,42 #805C6370\nfill 169,8 170,42 #805C6370\n"), frame);
        assertTrue(frame.contains("text 68,14 #FFFFC857 CONFIG\ntext 14,25 #FFAAAAAA Press B to choose markets\n"), frame);

        offlineConfig(gameDir.resolve("offline"), ", \"x\": 20, \"y\": 30, \"background\": false");
        start(gameDir.resolve("offline"));
        frame = game.waitFor("OFFLINE");
        // As in the Fabric mod, x 20 and y 30 put the text at 26,36, and with the background off
        // no fill comes first.
        assertTrue(frame.startsWith("text 26,36 #FFF2F2F2 MARKETS\ntext 80,36 #FFFF6B6B OFFLINE\n"
                + "text 26,47 #FFAAAAAA Connection failed; retrying\n"), frame);
    }

    @Test
    void hKeyHidesAndShowsThePanelWithoutChangingTheSettings() throws Exception {
        Path file = offlineConfig(gameDir, "");
        start(gameDir);
        game.hKeyHidesAndShows(file);
    }

    @Test
    void settingsScreenChangesAndSavesTheSelectionOnDone() throws Exception {
        Path file = offlineConfig(gameDir, "");
        start(gameDir);
        String frame = game.frame("B");
        // Previous is widget 1 on this screen, so crypto rows start at 2; click therefore finds a
        // widget's number by its label.
        assertTrue(frame.contains("screen:\n1. Previous (disabled)\n2. [x] BTC\n3. [x] ETH\n4. [ ] BNB\n"), frame);
        assertTrue(frame.contains("4 of 31 selected, page 1 of 3"), frame);

        game.click("ETH");
        // Each click redraws the screen, showing ETH unticked and BNB ticked.
        assertTrue(game.click("BNB").contains("3. [ ] ETH\n4. [x] BNB\n"));
        assertFalse(game.click("Done").contains("screen:"));
        LegacyMarketConfig saved = LegacyMarketConfig.load(file.toFile(), LogManager.getLogger("test"));
        // Saved order is BTC then BNB, and the two default metals remain.
        assertEquals(List.of("BTCUSDT", "BNBUSDT"), saved.markets.stream().map(market -> market.symbol).toList());
        assertEquals(2, saved.metalMarkets.size());

        game.frame("B");
        game.click("Next");
        frame = game.click("Next");
        assertTrue(frame.contains("2. [ ] ARB\n") && frame.contains("Next (disabled)\n") && frame.contains("page 3 of 3"), frame);
        // Previous on the partly filled last page goes back one page, not two.
        assertTrue(game.click("Previous").contains("2. [ ] LTC\n"));
        // Select all and Clear all apply to all 31 entries, not just the current page.
        assertTrue(game.click("Select all").contains("31 of 31 selected"));
        assertTrue(game.click("Clear all").contains("0 of 31 selected"));
    }
}
