/*
 * Runs LegacyMarketPriceService against LocalMarket, which serves a copy of the stub prices file,
 * with crypto and metals both fetched over HTTPS. Each test gets a new market and a config loaded
 * from settings that point at it. start replaces the market lists, then creates and starts the
 * service. Checks poll selectedQuotes through await for up to 20 seconds while the tests edit the
 * prices file.
 */
package tw.seldevan.markethud.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.seldevan.markethud.LocalMarket.await;

import example.ForgeExample;

import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.seldevan.markethud.LocalMarket;
import tw.seldevan.markethud.TypedGame;

/** Forge prices from the market replacement: crypto and metals both over HTTPS. */
class LegacyMarketPriceServiceTest {
    @TempDir
    Path dir;

    private LocalMarket market;
    private LegacyMarketPriceService service;
    private LegacyMarketConfig config;

    @BeforeEach
    void startMarket() throws Exception {
        market = new LocalMarket(dir);
        // The config goes through load, as a game would read it, so the local URLs pass the same
        // rules.
        config = LegacyMarketConfig.load(TypedGame.config(dir, "{" + market.settings() + "}").toFile(), LogManager.getLogger("test"));
    }

    @AfterEach
    void stop() {
        market.close();
    }

    private void start(List<LegacyMarketDefinition> markets, List<LegacyMarketDefinition> metals) {
        config.markets = markets;
        config.metalMarkets = metals;
        service = new LegacyMarketPriceService(config, LogManager.getLogger("test"));
        service.start();
    }

    private List<String> rows() {
        // Direction is a number: 0 flat, 1 up and -1 down, as the assertions below show.
        return service.selectedQuotes().stream()
                .map(quote -> quote.label + " " + quote.price + " " + quote.direction).toList();
    }

    @Test
    void cryptoQuotesArriveInConfigOrderAndARaisedPriceTurnsUp() throws Exception {
        start(List.of(new LegacyMarketDefinition("ETHUSDT", "ETH"), new LegacyMarketDefinition("BTCUSDT", "BTC")), List.of());
        // Config order is kept, ETH before BTC, and first quotes have no earlier price, so both
        // read 0.
        await("crypto quotes", () -> rows().equals(List.of("ETH 3120.25 0", "BTC 64250.50 0")));
        market.edit("BTCUSDT", "64300.00");
        await("BTC up", () -> rows().equals(List.of("ETH 3120.25 0", "BTC 64300.00 1")));
    }

    @Test
    void metalQuotesArriveFromThePremiumIndex() throws Exception {
        start(List.of(), LegacyMarketCatalog.metalMarkets());
        // Metal prices come from the premium index endpoint, with XAG at three decimals, 28.412.
        await("metal quotes", () -> rows().equals(List.of("XAU 2385.60 0", "XAG 28.412 0")));
        // 28.001 is below 28.412, so XAG reads -1 while XAU stays 0.
        market.edit("XAGUSDT", "28.001");
        await("XAG down", () -> rows().equals(List.of("XAU 2385.60 0", "XAG 28.001 -1")));
    }

    @Test
    void unknownSymbolKeepsTheOldQuotesWithTheError() throws Exception {
        start(List.of(new LegacyMarketDefinition("BTCUSDT", "BTC"), new LegacyMarketDefinition("ETHUSDT", "ETH")), List.of());
        await("crypto quotes", () -> rows().size() == 2);
        List<String> quotes = rows();
        market.edit("ETHUSDT", null);
        // This service offers only a flag for the crypto error, so the test waits on that flag and
        // not on a message.
        await("the crypto error", service::hasCryptoError);
        // After the failed request the rows are unchanged from before the edit.
        assertEquals(quotes, rows());
    }

    @Test
    void hudReadsLiveWithItsRowsThenStaleOnAnError() throws Exception {
        TypedGame game = new TypedGame();
        game.host = new ForgeExample(dir, game.display)::run;
        // The HUD is driven through the Forge host on the same directory, sharing the one local
        // market.
        market.hudReadsLiveThenStale(game);
    }
}
