/*
 * Runs MarketPriceService against LocalMarket, a local market serving a copy of the stub prices
 * file. Each test gets a new market and a config loaded from settings that point at it. start
 * replaces the market lists, then creates and starts the service, and every check polls
 * currentState through await for up to 20 seconds. Tests edit the prices file to move a price,
 * remove a symbol to cause errors, or restart the server to force the metal stream to reconnect.
 * stop closes the service, if one was made, before the market.
 */
package tw.seldevan.markethud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.seldevan.markethud.LocalMarket.await;

import example.FabricExample;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import tw.seldevan.markethud.LocalMarket;
import tw.seldevan.markethud.TypedGame;

/** Fabric prices from the market replacement: crypto over HTTPS, metals over the WSS stream. */
class MarketPriceServiceTest {
    @TempDir
    Path dir;

    private LocalMarket market;
    private MarketPriceService service;
    private MarketHudConfig config;

    @BeforeEach
    void startMarket() throws Exception {
        market = new LocalMarket(dir);
        // Loading through the settings file applies load's rules to the local URLs, just as for a
        // real game directory.
        config = MarketHudConfig.load(TypedGame.config(dir, "{" + market.settings() + "}"), LoggerFactory.getLogger("test"));
    }

    @AfterEach
    void stop() {
        // The HUD test builds its own host and never calls start, so service can still be null
        // here.
        if (service != null) {
            service.close();
        }
        market.close();
    }

    private void start(List<MarketDefinition> markets, List<MarketDefinition> metals) {
        config.markets = markets;
        config.metalMarkets = metals;
        service = new MarketPriceService(config, LoggerFactory.getLogger("test"));
        service.start();
    }

    private List<String> rows() {
        // Each row is label, price string and direction, e.g. "BTC 64250.50 FLAT".
        return service.currentState().quotes().stream()
                .map(quote -> quote.label() + " " + quote.price() + " " + quote.direction()).toList();
    }

    @Test
    void cryptoQuotesArriveInConfigOrderAndARaisedPriceTurnsUp() throws Exception {
        start(List.of(new MarketDefinition("ETHUSDT", "ETH"), new MarketDefinition("BTCUSDT", "BTC")), List.of());
        // Rows follow config order, ETH before BTC, and a first quote has no previous price, so it
        // is FLAT.
        await("crypto quotes", () -> rows().equals(List.of("ETH 3120.25 FLAT", "BTC 64250.50 FLAT")));
        market.edit("BTCUSDT", "64300.00");
        // 64250.50 to 64300.00 is a rise, so BTC turns UP while ETH stays FLAT.
        await("BTC up", () -> rows().equals(List.of("ETH 3120.25 FLAT", "BTC 64300.00 UP")));
    }

    @Test
    void metalsArriveFromTheStreamAndAgainAfterItIsDropped() throws Exception {
        start(List.of(), MarketCatalog.metalMarkets());
        // The metal stream delivers XAG with three decimals, 28.412.
        await("metal quotes", () -> rows().equals(List.of("XAU 2385.60 FLAT", "XAG 28.412 FLAT")));
        // restartWith drops every connection, so the new XAU price 2390.10 is seen only after the
        // service reconnects; it is above 2385.60, hence UP.
        market.restartWith("XAUUSDT", "2390.10");
        await("metal quotes after a reconnect", () -> rows().equals(List.of("XAU 2390.10 UP", "XAG 28.412 FLAT")));
    }

    @Test
    void silentStreamIsDroppedByTheWatchdogAndReconnected() throws Exception {
        // A 3000 ms limit lets the silence check fire quickly once both metals are gone from the
        // file.
        config.metalsStaleAfterMs = 3000;
        start(List.of(), MarketCatalog.metalMarkets());
        await("metal quotes", () -> rows().size() == 2);
        market.edit("XAUUSDT", null);
        market.edit("XAGUSDT", null);
        await("the silence error", () -> String.valueOf(service.currentState().metalsError()).endsWith("毫秒未收到資料"));
        market.edit("XAUUSDT", "2380.00");
        // 2380.00 is below the last 2385.60, so XAU reads DOWN, and the silence error is cleared
        // after the reconnect.
        await("metal quotes after a reconnect", () -> rows().equals(List.of("XAU 2380.00 DOWN", "XAG 28.412 FLAT")));
        assertNull(service.currentState().metalsError());
    }

    @Test
    void unknownSymbolKeepsTheOldQuotesWithTheHttpError() throws Exception {
        start(List.of(new MarketDefinition("BTCUSDT", "BTC"), new MarketDefinition("ETHUSDT", "ETH")), List.of());
        await("crypto quotes", () -> rows().size() == 2);
        List<MarketPriceService.Quote> quotes = service.currentState().quotes();
        market.edit("ETHUSDT", null);
        await("the crypto error", () -> service.currentState().cryptoError() != null);
        // Removing ETH makes the crypto request fail with HTTP 400, yet the last good quotes stay
        // unchanged.
        assertTrue(service.currentState().cryptoError().endsWith("HTTP 400"), service.currentState().cryptoError());
        assertEquals(quotes, service.currentState().quotes());
    }

    @Test
    void hudReadsLiveWithItsRowsThenStaleOnAnError() throws Exception {
        TypedGame game = new TypedGame();
        game.host = new FabricExample(dir, game.display)::run;
        // The HUD is driven through the Fabric host, which reads the same settings directory.
        market.hudReadsLiveThenStale(game);
    }
}
