/*
 * Checks MarketHudConfig.load and applySelection on files in a temporary directory. load writes
 * defaults when the file is missing, and it clamps, trims and upper-cases a valid file, then
 * rewrites it, so a second load reads the normalized values. Any broken rule makes load fall back
 * to defaults and leave the file as it was. applySelection rebuilds the crypto and metal lists
 * from a set of symbols, in catalog order and keeping configured custom markets. When the result
 * would be too large it throws and changes neither list.
 */
package tw.seldevan.markethud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MarketHudConfigTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("test");

    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithDefaults() throws IOException {
        Path file = dir.resolve("config/market-hud.json");
        // Neither the file nor its config directory exists beforehand, so load creates both.
        MarketHudConfig config = MarketHudConfig.load(file, LOGGER);
        assertEquals(List.of("BTCUSDT", "ETHUSDT"), symbols(config.markets));
        assertEquals(List.of("XAU", "XAG"), symbols(config.metalMarkets));
        assertTrue(Files.readString(file).contains("\"apiBaseUrl\": \"https://api.binance.com\""));
    }

    @Test
    void goodFileIsNormalizedAndWrittenBack() throws IOException {
        Path file = dir.resolve("market-hud.json");
        // Lower-case and padded symbols, padded or odd labels, a doubled trailing slash and the
        // PAXGUSDT entry all test normalization; PAXGUSDT does not survive it.
        Files.writeString(file, """
                {"updateIntervalMs": 250, "metalsStaleAfterMs": 90000, "x": -4, "y": 12,
                 "apiBaseUrl": "https://localhost:8443//",
                 "markets": [{"symbol": " btcusdt ", "label": " BTC "}, {"symbol": "PAXGUSDT", "label": "gold/OZ"},
                             {"symbol": "wifusdt", "label": "WIF"}],
                 "metalMarkets": [{"symbol": "XAG", "label": "XAG/USDT"}, {"symbol": "XAU", "label": "xau/usd"}]}
                """);
        MarketHudConfig config = MarketHudConfig.load(file, LOGGER);
        // Out-of-range values are pulled to bounds: 250 rises to 1000, 90000 falls to 30000, -4
        // becomes 0, and 12 is kept.
        assertEquals(List.of(1000, 30000, 0, 12), List.of(config.updateIntervalMs, config.metalsStaleAfterMs, config.x, config.y));
        assertEquals("https://localhost:8443", config.apiBaseUrl);
        assertEquals(List.of("BTCUSDT:BTC", "WIFUSDT:WIF"), entries(config.markets));
        // Metal labels end up equal to their symbols, whatever was written, and the file's order
        // XAG, XAU is kept.
        assertEquals(List.of("XAG:XAG", "XAU:XAU"), entries(config.metalMarkets));

        // A second load reads the rewritten file, showing that the normalized values were saved
        // and not only held in memory.
        MarketHudConfig written = MarketHudConfig.load(file, LOGGER);
        assertEquals(List.of("BTCUSDT:BTC", "WIFUSDT:WIF"), entries(written.markets));
        assertEquals(1000, written.updateIntervalMs);
        assertTrue(Files.readString(file).contains("\"apiBaseUrl\": \"https://localhost:8443\""));
    }

    @Test
    void badFileFallsBackToDefaultsAndIsLeftAsItWas() throws IOException {
        Path file = dir.resolve("market-hud.json");
        // Each text breaks one rule: a plain http base URL, an https rather than wss metal stream
        // URL, a symbol repeated once upper-cased, 41 markets, and an unknown metal XPT.
        for (String bad : List.of(
                "{\"apiBaseUrl\": \"http://localhost:8443\"}",
                "{\"metalsWebSocketUrl\": \"https://localhost:8443/market/stream\"}",
                "{\"markets\": [{\"symbol\": \"BTCUSDT\", \"label\": \"A\"}, {\"symbol\": \"btcusdt\", \"label\": \"B\"}]}",
                "{\"markets\": " + IntStream.range(0, 41)
                        .mapToObj(index -> "{\"symbol\": \"M" + index + "USDT\", \"label\": \"M\"}")
                        .collect(Collectors.joining(",", "[", "]}")),
                "{\"metalMarkets\": [{\"symbol\": \"XPT\", \"label\": \"XPT\"}]}")) {
            Files.writeString(file, bad);
            MarketHudConfig config = MarketHudConfig.load(file, LOGGER);
            assertEquals("https://api.binance.com", config.apiBaseUrl, bad);
            assertEquals(List.of("BTCUSDT", "ETHUSDT"), symbols(config.markets), bad);
            // The user's text stays in place rather than being overwritten with the defaults that
            // load returned.
            assertEquals(bad, Files.readString(file));
        }
    }

    @Test
    void applySelectionKeepsCatalogOrderAndConfiguredCustomMarkets() {
        MarketHudConfig config = new MarketHudConfig();
        config.markets = List.of(new MarketDefinition("WIFUSDT", "WIF"), new MarketDefinition("BTCUSDT", "BTC"));
        // BTCUSDT and SOLUSDT are taken in catalog order and WIFUSDT survives as a configured
        // custom market, giving BTC, SOL, WIF; NEWUSDT is neither, so it is dropped, and XAG
        // becomes the only metal.
        config.applySelection(Set.of("XAG", "WIFUSDT", "SOLUSDT", "BTCUSDT", "NEWUSDT"));
        assertEquals(List.of("BTCUSDT", "SOLUSDT", "WIFUSDT"), symbols(config.markets));
        assertEquals(List.of("XAG"), symbols(config.metalMarkets));

        List<MarketDefinition> custom = new ArrayList<>();
        Set<String> everything = new HashSet<>(Set.of("XAU"));
        // Twelve custom markets plus every catalog crypto symbol make a selection larger than
        // applySelection accepts.
        for (int index = 0; index < 12; index++) {
            custom.add(new MarketDefinition("C" + index + "USDT", "C" + index));
            everything.add("C" + index + "USDT");
        }
        MarketCatalog.cryptoMarkets().forEach(market -> everything.add(market.symbol));
        config.markets = List.copyOf(custom);
        List<MarketDefinition> before = config.markets;
        assertThrows(IllegalArgumentException.class, () -> config.applySelection(everything));
        // The same list object and the earlier metals remain, so a rejected selection changes
        // nothing.
        assertSame(before, config.markets);
        assertEquals(List.of("XAG"), symbols(config.metalMarkets));
    }


    private static List<String> symbols(List<MarketDefinition> markets) {
        return markets.stream().map(market -> market.symbol).toList();
    }

    private static List<String> entries(List<MarketDefinition> markets) {
        // Pairs symbol and label as "SYMBOL:label" so a single assertion checks both.
        return markets.stream().map(market -> market.symbol + ":" + market.label).toList();
    }
}
