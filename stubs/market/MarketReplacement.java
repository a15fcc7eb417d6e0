// Stand-in for the exchange's public market data servers, run on this machine. One HTTPS and WSS
// port on localhost serves what the mods request: GET /api/v3/ticker/price?symbols=[...],
// GET /fapi/v1/premiumIndex, and the stream /market/stream?streams=a/b with one mark price message
// a second per stream. Prices come from a JSON file of symbol to price, read again when it changes.
// Its key is the JSSE default key store (javax.net.ssl.keyStore), as stubs/run and the tests set.
package market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class MarketReplacement implements AutoCloseable {
    /** The futures symbols that premiumIndex answers, when the prices file holds them. */
    private static final List<String> FUTURES = List.of("XAUUSDT", "XAGUSDT");

    private final Path pricesFile;
    private final Undertow server;
    private final ScheduledExecutorService streamTimer = Executors.newSingleThreadScheduledExecutor();
    /** Each open stream connection with the stream names it asked for. */
    private final Map<WebSocketChannel, String[]> streams = new ConcurrentHashMap<>();
    private Map<String, String> prices = Map.of();
    private FileTime pricesTime;

    public MarketReplacement(int port, Path pricesFile) throws Exception {
        this.pricesFile = pricesFile;
        prices();
        server = Undertow.builder()
                .addHttpsListener(port, "localhost", SSLContext.getDefault())
                .setHandler(Handlers.path()
                        .addExactPath("/api/v3/ticker/price", this::tickerPrice)
                        .addExactPath("/fapi/v1/premiumIndex", this::premiumIndex)
                        .addExactPath("/market/stream", Handlers.websocket((exchange, channel) -> {
                            List<String> names = exchange.getRequestParameters().getOrDefault("streams", List.of(""));
                            streams.put(channel, names.get(0).split("/"));
                            channel.getReceiveSetter().set(new AbstractReceiveListener() { });
                            channel.resumeReceives();
                        })))
                .build();
        server.start();
        streamTimer.scheduleAtFixedRate(this::sendMarkPrices, 1, 1, TimeUnit.SECONDS);
    }

    /** The prices file as it is now; a file that can't be read keeps the prices read before. */
    private synchronized Map<String, String> prices() {
        try {
            FileTime modified = Files.getLastModifiedTime(pricesFile);
            if (!modified.equals(pricesTime)) {
                Map<String, String> read = new LinkedHashMap<>();
                try (Reader reader = Files.newBufferedReader(pricesFile, StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                            .forEach(entry -> read.put(entry.getKey(), entry.getValue().getAsString()));
                }
                prices = read;
                pricesTime = modified;
            }
        } catch (IOException | JsonParseException | IllegalStateException exception) {
            System.err.println("Keeping the earlier prices: " + pricesFile + ": " + exception);
        }
        return prices;
    }

    /** Every requested symbol with its price; HTTP 400 for an unknown symbol or a malformed list. */
    private void tickerPrice(HttpServerExchange exchange) {
        Map<String, String> prices = prices();
        Deque<String> symbols = exchange.getQueryParameters().get("symbols");
        JsonArray answer = new JsonArray();
        try {
            for (JsonElement symbol : JsonParser.parseString(symbols == null ? "" : symbols.getFirst()).getAsJsonArray()) {
                String price = prices.get(symbol.getAsString());
                if (price == null) {
                    send(exchange, 400, error("Unknown symbol " + symbol.getAsString()));
                    return;
                }
                JsonObject quote = new JsonObject();
                quote.addProperty("symbol", symbol.getAsString());
                quote.addProperty("price", price);
                answer.add(quote);
            }
        } catch (RuntimeException malformed) {
            send(exchange, 400, error("The symbols parameter must be a JSON array of symbols"));
            return;
        }
        send(exchange, 200, answer);
    }

    private void premiumIndex(HttpServerExchange exchange) {
        Map<String, String> prices = prices();
        JsonArray answer = new JsonArray();
        for (String symbol : FUTURES) {
            if (prices.containsKey(symbol)) {
                JsonObject index = new JsonObject();
                index.addProperty("symbol", symbol);
                index.addProperty("markPrice", prices.get(symbol));
                index.addProperty("indexPrice", prices.get(symbol));
                index.addProperty("time", System.currentTimeMillis());
                answer.add(index);
            }
        }
        send(exchange, 200, answer);
    }

    /** One markPriceUpdate per named stream whose symbol has a price, to every open connection. */
    private void sendMarkPrices() {
        Map<String, String> prices = prices();
        streams.forEach((channel, names) -> {
            if (!channel.isOpen()) {
                streams.remove(channel);
                return;
            }
            for (String name : names) {
                String symbol = name.split("@")[0].toUpperCase(Locale.ROOT);
                if (prices.containsKey(symbol)) {
                    JsonObject data = new JsonObject();
                    data.addProperty("e", "markPriceUpdate");
                    data.addProperty("E", System.currentTimeMillis());
                    data.addProperty("s", symbol);
                    data.addProperty("p", prices.get(symbol));
                    data.addProperty("i", prices.get(symbol));
                    JsonObject message = new JsonObject();
                    message.addProperty("stream", name);
                    message.add("data", data);
                    WebSockets.sendText(message.toString(), channel, null);
                }
            }
        });
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("msg", message);
        return error;
    }

    private static void send(HttpServerExchange exchange, int status, JsonElement body) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        exchange.getResponseSender().send(body.toString());
    }

    /** Stops serving and drops every open stream. */
    @Override
    public void close() {
        streamTimer.shutdownNow();
        server.stop();
    }

    /** Arguments: the port, and the prices file. */
    public static void main(String[] args) throws Exception {
        new MarketReplacement(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Market replacement on https://localhost:" + args[0] + " and wss://localhost:" + args[0]
                + ", prices from " + args[1]);
    }
}
