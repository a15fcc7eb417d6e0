/*
 * Fetches crypto and metal prices over HTTPS on two scheduled background tasks and keeps the
 * latest quote per symbol for display. start() schedules refreshCrypto and refreshMetals. Each of
 * them parses a JSON array, stores quotes through putQuote into its own concurrent map, and sets a
 * volatile success time or error message. Callers read selectedQuotes snapshots and use the ready,
 * error and sourceIsStale checks to decide how to show them.
 */
package tw.seldevan.markethud.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.Logger;

final class LegacyMarketPriceService {

    enum Source {
        CRYPTO,
        METALS
    }

    /**
     * Copies one Quote's fields together with its configured label, so callers get a fresh value
     * without touching the maps.
     */
    static final class QuoteView {
        final String label;
        final BigDecimal price;
        final int direction;
        final long updatedAt;
        final Source source;

        private QuoteView(String label, Quote quote, Source source) {
            this.label = label;
            this.price = quote.price;
            this.direction = quote.direction;
            this.updatedAt = quote.updatedAt;
            this.source = source;
        }

        /**
         * Uses two decimals from 1.0 upward and six below, with US grouping: 64250.5 gives
         * "64,250.50" and 0.0123 gives "0.012300".
         */
        String formattedPrice() {
            double value = price.doubleValue();
            return value >= 1.0
                ? String.format(Locale.US, "%,.2f", value)
                : String.format(Locale.US, "%,.6f", value);
        }
    }

    private static final class Quote {
        private final BigDecimal price;
        private final int direction;
        private final long updatedAt;

        private Quote(BigDecimal price, int direction, long updatedAt) {
            this.price = price;
            this.direction = direction;
            this.updatedAt = updatedAt;
        }
    }

    private static final int MAX_RESPONSE_CHARACTERS = 2_000_000;

    private final LegacyMarketConfig config;
    private final Logger logger;
    /**
     * Each map is written by one task only: refreshCrypto fills this one by exchange symbol, and
     * refreshMetals fills metalQuotes with XAU and XAG.
     */
    private final ConcurrentMap<String, Quote> cryptoQuotes = new ConcurrentHashMap<String, Quote>();
    private final ConcurrentMap<String, Quote> metalQuotes = new ConcurrentHashMap<String, Quote>();
    private final ScheduledExecutorService scheduler;

    /**
     * These stay zero until the first full success. Each error string is set by a failed refresh
     * and cleared by the next successful one.
     */
    private volatile long cryptoLastSuccess;
    private volatile long metalsLastSuccess;
    private volatile String cryptoError;
    private volatile String metalsError;

    LegacyMarketPriceService(LegacyMarketConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
        // Two daemon threads let both tasks run side by side without keeping the JVM alive.
        // newThread is synchronized because sequence is a plain counter.
        this.scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            private int sequence;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "market-hud-legacy-" + (++sequence));
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Both tasks run at once, then again updateIntervalMs after each run ends, so a task never
     * overlaps itself. The refresh methods catch Exception, so a failed fetch does not end its
     * schedule.
     */
    void start() {
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refreshCrypto();
            }
        }, 0L, config.updateIntervalMs, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refreshMetals();
            }
        }, 0L, config.updateIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Crypto entries come first, and each group keeps its configured order. Symbols without a
     * quote yet are skipped, so the list is empty before any success.
     */
    List<QuoteView> selectedQuotes() {
        List<QuoteView> result = new ArrayList<QuoteView>();
        for (LegacyMarketDefinition market : config.markets) {
            Quote quote = cryptoQuotes.get(market.symbol);
            if (quote != null) {
                result.add(new QuoteView(market.label, quote, Source.CRYPTO));
            }
        }
        for (LegacyMarketDefinition market : config.metalMarkets) {
            Quote quote = metalQuotes.get(market.symbol);
            if (quote != null) {
                result.add(new QuoteView(market.label, quote, Source.METALS));
            }
        }
        return result;
    }

    boolean hasCryptoError() {
        return cryptoError != null;
    }

    boolean hasMetalsError() {
        return metalsError != null;
    }

    boolean cryptoReady() {
        return cryptoLastSuccess > 0L;
    }

    boolean metalsReady() {
        return metalsLastSuccess > 0L;
    }

    /**
     * Crypto goes stale after three update intervals (10000 ms gives 30000 ms) and metals after
     * metalsStaleAfterMs. A current error on the source, or an updatedAt of zero or less, also
     * counts as stale.
     */
    boolean sourceIsStale(Source source, long updatedAt) {
        long staleAfter = source == Source.CRYPTO ? config.updateIntervalMs * 3L : config.metalsStaleAfterMs;
        boolean hasError = source == Source.CRYPTO ? cryptoError != null : metalsError != null;
        return hasError || updatedAt <= 0L || System.currentTimeMillis() - updatedAt >= staleAfter;
    }

    private void refreshCrypto() {
        try {
            String response = readUrl(buildCryptoUrl());
            JsonArray prices = new JsonParser().parse(response).getAsJsonArray();
            long now = System.currentTimeMillis();
            for (JsonElement element : prices) {
                JsonObject object = element.getAsJsonObject();
                String symbol = object.get("symbol").getAsString();
                BigDecimal price = new BigDecimal(object.get("price").getAsString());
                putQuote(cryptoQuotes, symbol, price, now);
            }
            // This is reached only when every element parsed. A bad element sends the whole
            // refresh to the catch, though quotes put before it stay.
            cryptoLastSuccess = now;
            cryptoError = null;
        } catch (Exception exception) {
            cryptoError = shortMessage(exception);
            logger.debug("Crypto price refresh failed: {}", cryptoError);
        }
    }

    private void refreshMetals() {
        try {
            String response = readUrl(config.metalsRestUrl);
            JsonArray prices = new JsonParser().parse(response).getAsJsonArray();
            long now = System.currentTimeMillis();
            Set<String> received = new HashSet<String>();
            for (JsonElement element : prices) {
                JsonObject object = element.getAsJsonObject();
                String exchangeSymbol = object.get("symbol").getAsString();
                String symbol;
                if ("XAUUSDT".equals(exchangeSymbol)) {
                    symbol = "XAU";
                } else if ("XAGUSDT".equals(exchangeSymbol)) {
                    symbol = "XAG";
                } else {
                    continue;
                }
                BigDecimal price = new BigDecimal(object.get("indexPrice").getAsString());
                // The entry's own time, when present, becomes updatedAt, so staleness is measured
                // from the exchange's time rather than from the fetch.
                long timestamp = object.has("time") ? object.get("time").getAsLong() : now;
                putQuote(metalQuotes, symbol, price, timestamp);
                received.add(symbol);
            }
            // If only one metal arrives, its quote is still stored, but metalsError is set, so
            // sourceIsStale reports both metals as stale.
            if (!received.contains("XAU") || !received.contains("XAG")) {
                throw new IllegalStateException("Binance response did not include XAU/XAG");
            }
            metalsLastSuccess = now;
            metalsError = null;
        } catch (Exception exception) {
            metalsError = shortMessage(exception);
            logger.debug("Metal price refresh failed: {}", metalsError);
        }
    }

    /**
     * Catalog markets come first, configured markets the catalog lacks follow, and duplicates are
     * dropped. Symbols A and B become ["A","B"], which is URL-encoded as the symbols value.
     */
    private String buildCryptoUrl() throws Exception {
        Map<String, LegacyMarketDefinition> requested = new LinkedHashMap<String, LegacyMarketDefinition>();
        for (LegacyMarketDefinition market : LegacyMarketCatalog.cryptoMarkets()) {
            requested.put(market.symbol, market);
        }
        for (LegacyMarketDefinition market : config.markets) {
            if (!requested.containsKey(market.symbol)) {
                requested.put(market.symbol, market);
            }
        }
        StringBuilder symbols = new StringBuilder("[");
        boolean first = true;
        for (String symbol : requested.keySet()) {
            if (!first) {
                symbols.append(',');
            }
            symbols.append('"').append(symbol).append('"');
            first = false;
        }
        symbols.append(']');
        return config.apiBaseUrl + "/api/v3/ticker/price?symbols=" + URLEncoder.encode(symbols.toString(), "UTF-8");
    }

    // An unchanged price keeps the previous movement direction.
    private static void putQuote(ConcurrentMap<String, Quote> target, String symbol, BigDecimal price, long updatedAt) {
        Quote previous = target.get(symbol);
        // compareTo yields -1, 0 or 1 and ignores scale. For example, 10 then 12 gives 1, a later
        // 12.00 keeps that 1, and a first sighting gets 0.
        int direction = previous == null ? 0 : price.compareTo(previous.price);
        if (direction == 0 && previous != null) {
            direction = previous.direction;
        }
        target.put(symbol, new Quote(price, direction, updatedAt));
    }

    /**
     * Allows 5 s to connect and 5 s per read. A non-https address fails the cast with
     * ClassCastException, which the refresh catch records.
     */
    private static String readUrl(String address) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "MarketPulse-HUD/1.4-mc1.12.1");
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            // A non-2xx status still reads the error stream, so its body can go into the exception
            // message.
            InputStream input = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            if (input == null) {
                throw new IllegalStateException("HTTP " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    body.append(buffer, 0, count);
                    // This is checked after each chunk of up to 8192 chars, so the buffer can pass
                    // the limit by less than one chunk before it throws.
                    if (body.length() > MAX_RESPONSE_CHARACTERS) {
                        throw new IllegalStateException("Market response was too large");
                    }
                }
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("HTTP " + status + ": " + body);
                }
                return body.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Falls back to the class name for a null or blank message, so a failure never leaves the
     * error field null, which would read as no error.
     */
    private static String shortMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty() ? exception.getClass().getSimpleName() : message;
    }
}
