package tw.seldevan.markethud;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;

import market.MarketReplacement;

/** The market replacement on a free localhost port, serving a copy of stubs/market/prices.json. */
public final class LocalMarket implements AutoCloseable {
    public final Path prices;
    public final int port;
    private MarketReplacement server;

    public LocalMarket(Path dir) throws Exception {
        prices = Files.copy(Path.of("stubs/market/prices.json"), dir.resolve("prices.json"));
        port = TypedGame.closedPort();
        server = new MarketReplacement(port, prices);
    }

    /** The settings that point either mod here, as JSON members. */
    public String settings() {
        String base = "https://localhost:" + port;
        return "\"apiBaseUrl\": \"" + base + "\", \"metalsRestUrl\": \"" + base + "/fapi/v1/premiumIndex\", "
                + "\"metalsWebSocketUrl\": \"wss://localhost:" + port + "/market/stream?streams=xauusdt@markPrice@1s/xagusdt@markPrice@1s\"";
    }

    /** Sets a price in the file, or removes the symbol for a null price. */
    public void edit(String symbol, String price) throws Exception {
        JsonObject all = JsonParser.parseString(Files.readString(prices)).getAsJsonObject();
        all.remove(symbol);
        if (price != null) {
            all.addProperty(symbol, price);
        }
        FileTime before = Files.getLastModifiedTime(prices);
        Files.writeString(prices, all.toString());
        // Two edits within the file system's clock step still read as a change.
        Files.setLastModifiedTime(prices, FileTime.fromMillis(before.toMillis() + 1000));
    }

    /** Drops every connection, edits a price while down, then serves again on the same port. */
    public void restartWith(String symbol, String price) throws Exception {
        server.close();
        edit(symbol, price);
        server = new MarketReplacement(port, prices);
    }

    /** A mod's HUD reads LIVE with the file's prices, shows a fall, then STALE once ETH is unknown. */
    public void hudReadsLiveThenStale(TypedGame game) throws Exception {
        game.waitFor("text 68,14 #FF55E38B LIVE\ntext 14,25 #FFF2F2F2 BTC      $64,250.50\n"
                + "text 14,36 #FFF2F2F2 ETH      $3,120.25\ntext 14,47 #FFF2F2F2 XAU      $2,385.60\n"
                + "text 14,58 #FFF2F2F2 XAG      $28.41\n");
        edit("BTCUSDT", "64100");
        game.waitFor("text 14,25 #FFFF6B6B BTC      $64,100.00 ▼\n");
        edit("ETHUSDT", null);
        game.waitFor("text 68,14 #FFFFC857 STALE\ntext 14,25 #FFAAAAAA BTC      $64,100.00 ▼\n"
                + "text 14,36 #FFAAAAAA ETH      $3,120.25\n");
    }

    @Override
    public void close() {
        server.close();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
