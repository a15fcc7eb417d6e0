/*
 * Drives the Fabric mod through its example host, with TypedGame typing commands and keeping each
 * printed frame. Tests that need two setups give each its own subdirectory of the temporary game
 * directory, because each start builds a new host on a directory and rebinds game.host to it.
 * Offline settings point both endpoints at a port from closedPort, where nothing listens, so the
 * HUD reaches its OFFLINE state. The tests check the default settings file, the HUD element order
 * and key codes, the frames for empty and offline settings, the H toggle, and the settings
 * screen's ticking, paging, saving on Done and discarding on esc.
 */
package tw.seldevan.markethud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.FabricExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import tw.seldevan.markethud.TypedGame;

/** The Fabric mod's jobs, started by its example host as a user would start it. */
class MarketHudClientTest {
    @TempDir
    Path gameDir;

    private final TypedGame game = new TypedGame();

    private void start(Path dir) throws Exception {
        // The host draws into game.display, whose bytes TypedGame reads back after each command.
        FabricExample host = new FabricExample(dir, game.display);
        game.host = host::run;
    }

    /** Settings whose endpoints are closed localhost ports. */
    private Path offlineConfig(Path dir, String more) throws Exception {
        // One port serves both URLs, so crypto and metal connections both fail; `more` is spliced
        // in before the closing brace and must therefore start with a comma.
        int port = TypedGame.closedPort();
        return TypedGame.config(dir, "{\"apiBaseUrl\": \"https://localhost:" + port + "\", \"metalsWebSocketUrl\": "
                + "\"wss://localhost:" + port + "/market/stream?streams=xauusdt@markPrice@1s\"" + more + "}");
    }

    @Test
    void startWritesDefaultsAndRegistersTheHudElementAndKeys() throws Exception {
        start(gameDir);
        // Starting on an empty directory creates config/market-hud.json with the default markets,
        // BTCUSDT among them.
        assertTrue(Files.readString(gameDir.resolve("config/market-hud.json")).contains("\"symbol\": \"BTCUSDT\""));
        // The mod's element sits before the vanilla chat element, and ORDER holds exactly these
        // two entries.
        assertEquals(List.of(Identifier.fromNamespaceAndPath("market_hud", "prices"), VanillaHudElements.CHAT),
                HudElementRegistry.ORDER);
        // 72 and 66 are the character codes of H and B, the letters the tests type as commands.
        assertEquals(List.of("key.market_hud.toggle 72", "key.market_hud.settings 66"),
                KeyMappingHelper.MAPPINGS.stream().map(mapping -> mapping.name + " " + mapping.keyCode).toList());
        assertTrue(game.frame("").contains("text 14,14 #FFF2F2F2 MARKETS"));
    }

    @Test
    void hudShowsThePromptWithNothingSelectedAndTheRetryRowOffline() throws Exception {
        TypedGame.config(gameDir.resolve("empty"), "{\"markets\": [], \"metalMarkets\": []}");
        start(gameDir.resolve("empty"));
        String frame = game.frame("");
        // With default position and background on, the panel is filled and outlined from 8,8 to
        // 110,42.
        assertTrue(frame.startsWith("fill 8,8 110,42 #B0101116\noutline 8,8 110,42 #805C6370\n"), frame);
        assertTrue(frame.contains("text 68,14 #FFFFC857 CONFIG\ntext 14,25 #FFAAAAAA 按 B 選擇要顯示的商品\n"), frame);

        // Text sits six pixels in from the panel corner: default 8,8 gives MARKETS at 14,14, so x
        // 20 and y 30 give 26,36, and with the background off the frame starts with text.
        offlineConfig(gameDir.resolve("offline"), ", \"x\": 20, \"y\": 30, \"background\": false");
        start(gameDir.resolve("offline"));
        // OFFLINE only appears once a connection attempt has failed, so this redraws until it
        // shows.
        frame = game.waitFor("OFFLINE");
        assertTrue(frame.startsWith("text 26,36 #FFF2F2F2 MARKETS\ntext 80,36 #FFFF6B6B OFFLINE\n"
                + "text 26,47 #FFAAAAAA 無法連線，稍後自動重試\n"), frame);
    }

    @Test
    void hKeyHidesAndShowsThePanelWithoutChangingTheSettings() throws Exception {
        Path file = offlineConfig(gameDir, "");
        start(gameDir);
        game.hKeyHidesAndShows(file);
    }

    @Test
    void settingsScreenChangesAndSavesTheSelectionOnlyOnDone() throws Exception {
        Path file = offlineConfig(gameDir, "");
        start(gameDir);
        String frame = game.frame("B");
        // 4 of 31 counts the two default crypto markets and the two default metals.
        assertTrue(frame.contains("screen:\n1. [x] BTC\n2. [x] ETH\n3. [ ] BNB\n"), frame);
        assertTrue(frame.contains("Previous (inactive)\n") && frame.contains("4 of 31 selected, page 1 of 3"), frame);

        game.click("ETH");
        game.click("BNB");
        // Done closes the screen and saves the crypto selection in screen order, BTC then BNB,
        // leaving both metals.
        assertFalse(game.click("Done").contains("screen:"));
        MarketHudConfig saved = MarketHudConfig.load(file, LoggerFactory.getLogger("test"));
        assertEquals(List.of("BTCUSDT", "BNBUSDT"), saved.markets.stream().map(market -> market.symbol).toList());
        assertEquals(2, saved.metalMarkets.size());

        // Unticking BTC and leaving with esc must leave the file byte for byte, and reopening
        // shows BTC still ticked.
        String kept = Files.readString(file);
        game.frame("B");
        game.click("BTC");
        assertFalse(game.frame("esc").contains("screen:"));
        assertEquals(kept, Files.readString(file));
        assertTrue(game.frame("B").contains("1. [x] BTC\n"));

        game.click("Next");
        frame = game.click("Next");
        // Two Next clicks reach the last of three pages, where Next turns inactive; Previous then
        // shows page 2, which begins with LTC.
        assertTrue(frame.contains("1. [ ] ARB\n") && frame.contains("Next (inactive)\n") && frame.contains("page 3 of 3"), frame);
        assertTrue(game.click("Previous").contains("1. [ ] LTC\n"));
        assertTrue(game.click("Select all").contains("31 of 31 selected"));
        assertTrue(game.click("Clear all").contains("0 of 31 selected"));
    }
}
