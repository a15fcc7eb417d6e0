/*
 * Checks LegacyMarketConfig.load and applySelection on files in a temporary directory. load writes
 * defaults, including the metal REST URL, when the file is missing. It clamps and normalizes a
 * valid file and writes it back, so a second load reads the same values. Any broken rule makes
 * load return defaults and leave the file as written. applySelection takes catalog symbols in
 * catalog order and keeps configured custom markets. When the result would be too large it throws
 * and changes neither list.
 */
package tw.seldevan.markethud.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyMarketConfigTest {
    private static final Logger LOGGER = LogManager.getLogger("test");

    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithDefaults() throws IOException {
        File file = dir.resolve("config/market-hud.json").toFile();
        // load takes a java.io.File and creates the config directory and the file.
        LegacyMarketConfig config = LegacyMarketConfig.load(file, LOGGER);
        assertEquals(List.of("BTCUSDT", "ETHUSDT"), symbols(config.markets));
        assertEquals(List.of("XAU", "XAG"), symbols(config.metalMarkets));
        // The default metal source is the premium index REST URL, not a stream.
        assertTrue(Files.readString(file.toPath()).contains("\"metalsRestUrl\": \"https://fapi.binance.com/fapi/v1/premiumIndex\""));
    }

    @Test
    void goodFileIsNormalizedAndWrittenBack() throws IOException {
        Path file = dir.resolve("market-hud.json");
        // A blank metalsRestUrl, a single trailing slash, lower-case and padded symbols, and the
        // PAXGUSDT entry all test normalization; PAXGUSDT does not survive it.
        Files.writeString(file, """
                {"updateIntervalMs": 90000, "metalsStaleAfterMs": 100, "x": 5, "y": -1,
                 "apiBaseUrl": "https://localhost:8443/", "metalsRestUrl": " ",
                 "markets": [{"symbol": " ethusdt", "label": "ETH "}, {"symbol": "PAXGUSDT", "label": "GOLD/oz"},
                             {"symbol": "wifusdt", "label": "WIF"}],
                 "metalMarkets": [{"symbol": "xag", "label": "Silver"}, {"symbol": "XAU", "label": "XAU/USD"}]}
                """);
        LegacyMarketConfig config = LegacyMarketConfig.load(file.toFile(), LOGGER);
        // Bounds here: 90000 falls to 60000, 100 rises to 3000, -1 becomes 0, and 5 is kept.
        assertEquals(List.of(60000, 3000, 5, 0), List.of(config.updateIntervalMs, config.metalsStaleAfterMs, config.x, config.y));
        assertEquals("https://localhost:8443", config.apiBaseUrl);
        // A blank metal URL is replaced by the default premium index URL rather than rejected.
        assertEquals("https://fapi.binance.com/fapi/v1/premiumIndex", config.metalsRestUrl);
        assertEquals(List.of("ETHUSDT:ETH", "WIFUSDT:WIF"), entries(config.markets));
        // Metal symbols are upper-cased and their labels replaced by the symbol, so "xag"/"Silver"
        // becomes XAG:XAG.
        assertEquals(List.of("XAG:XAG", "XAU:XAU"), entries(config.metalMarkets));

        // A second load reads the rewritten file, showing that the clamped values were saved.
        LegacyMarketConfig written = LegacyMarketConfig.load(file.toFile(), LOGGER);
        assertEquals(List.of("ETHUSDT:ETH", "WIFUSDT:WIF"), entries(written.markets));
        assertEquals(60000, written.updateIntervalMs);
    }

    @Test
    void badFileFallsBackToDefaultsAndIsLeftAsItWas() throws IOException {
        Path file = dir.resolve("market-hud.json");
        // Each text breaks one rule: a plain http base URL, a plain http metal REST URL, a symbol
        // repeated once upper-cased, 41 markets, and an unknown metal XPT.
        for (String bad : List.of(
                "{\"apiBaseUrl\": \"http://localhost:8443\"}",
                "{\"metalsRestUrl\": \"http://localhost:8443/fapi/v1/premiumIndex\"}",
                "{\"markets\": [{\"symbol\": \"BTCUSDT\", \"label\": \"A\"}, {\"symbol\": \"btcusdt\", \"label\": \"B\"}]}",
                "{\"markets\": " + IntStream.range(0, 41)
                        .mapToObj(index -> "{\"symbol\": \"M" + index + "USDT\", \"label\": \"M\"}")
                        .collect(Collectors.joining(",", "[", "]}")),
                "{\"metalMarkets\": [{\"symbol\": \"XPT\", \"label\": \"XPT\"}]}")) {
            Files.writeString(file, bad);
            LegacyMarketConfig config = LegacyMarketConfig.load(file.toFile(), LOGGER);
            assertEquals("https://api.binance.com", config.apiBaseUrl, bad);
            assertEquals(List.of("BTCUSDT", "ETHUSDT"), symbols(config.markets), bad);
            // The file keeps the user's text instead of being replaced by the defaults that load
            // returned.
            assertEquals(bad, Files.readString(file));
        }
    }

    @Test
    void applySelectionKeepsCatalogOrderAndConfiguredCustomMarkets() {
        LegacyMarketConfig config = new LegacyMarketConfig();
        config.markets = List.of(new LegacyMarketDefinition("WIFUSDT", "WIF"), new LegacyMarketDefinition("BTCUSDT", "BTC"));
        // BTCUSDT and DOGEUSDT come in catalog order and WIFUSDT survives as a configured custom
        // market, giving BTC, DOGE, WIF; NEWUSDT is dropped and XAU becomes the only metal.
        config.applySelection(Set.of("XAU", "WIFUSDT", "DOGEUSDT", "BTCUSDT", "NEWUSDT"));
        assertEquals(List.of("BTCUSDT", "DOGEUSDT", "WIFUSDT"), symbols(config.markets));
        assertEquals(List.of("XAU"), symbols(config.metalMarkets));

        List<LegacyMarketDefinition> custom = new ArrayList<>();
        Set<String> everything = new HashSet<>(Set.of("XAG"));
        // Twelve custom markets plus all catalog crypto symbols exceed what applySelection
        // accepts.
        for (int index = 0; index < 12; index++) {
            custom.add(new LegacyMarketDefinition("C" + index + "USDT", "C" + index));
            everything.add("C" + index + "USDT");
        }
        LegacyMarketCatalog.cryptoMarkets().forEach(market -> everything.add(market.symbol));
        config.markets = List.copyOf(custom);
        List<LegacyMarketDefinition> before = config.markets;
        assertThrows(IllegalArgumentException.class, () -> config.applySelection(everything));
        // The rejected selection leaves the same list object and the earlier metals.
        assertSame(before, config.markets);
        assertEquals(List.of("XAU"), symbols(config.metalMarkets));
    }

    private static List<String> symbols(List<LegacyMarketDefinition> markets) {
        return markets.stream().map(market -> market.symbol).toList();
    }

    private static List<String> entries(List<LegacyMarketDefinition> markets) {
        // "SYMBOL:label" pairs let one assertion check symbols and labels together.
        return markets.stream().map(market -> market.symbol + ":" + market.label).toList();
    }
}
