/*
 * Holds user settings that Gson reads from and writes to a JSON file, with load as the entry
 * point. A missing file is created from defaults; an existing one is parsed, normalized by
 * validated and written back. validated clamps numbers, checks URL schemes and rebuilds both
 * market lists, dropping or relabelling old default entries. applySelection later replaces both
 * lists, and it shares the object's lock with save so a save never sees one list replaced without
 * the other.
 */
package tw.seldevan.markethud.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public final class MarketHudConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MIN_UPDATE_INTERVAL_MS = 1000;
    private static final int MAX_UPDATE_INTERVAL_MS = 60000;
    private static final int MIN_METALS_STALE_AFTER_MS = 3000;
    private static final int MAX_METALS_STALE_AFTER_MS = 30000;
    private static final int MAX_MARKETS = 40;

    public boolean enabled = true;
    public int updateIntervalMs = 1000;
    public int metalsStaleAfterMs = 5000;
    public int x = 8;
    public int y = 8;
    public boolean background = true;
    public String apiBaseUrl = "https://api.binance.com";
    public String metalsWebSocketUrl = "wss://fstream.binance.com/market/stream?streams="
            + "xauusdt@markPrice@1s/xagusdt@markPrice@1s";
    /**
     * Both lists are replaced whole, never edited in place, and volatile makes each new reference
     * visible to threads that read them without the lock.
     */
    public volatile List<MarketDefinition> markets = defaultMarkets();
    public volatile List<MarketDefinition> metalMarkets = defaultMetalMarkets();

    public static MarketHudConfig load(Path path, Logger logger) {
        if (Files.notExists(path)) {
            MarketHudConfig defaults = new MarketHudConfig();
            defaults.save(path, logger);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file; turning that into a parse error sends it down
            // the same fallback path.
            MarketHudConfig loaded = GSON.fromJson(reader, MarketHudConfig.class);
            if (loaded == null) {
                throw new JsonParseException("設定檔是空的");
            }
            MarketHudConfig validated = loaded.validated();
            // Writing back persists the normalized form, so clamped numbers, trimmed URLs and
            // migrated labels end up in the file.
            validated.save(path, logger);
            return validated;
        } catch (IOException | JsonParseException | IllegalArgumentException exception) {
            logger.error("無法讀取 {}，本次啟動將使用預設設定", path, exception);
            return new MarketHudConfig();
        }
    }

    /**
     * Mutates this instance and returns it; any exception rejects the whole file.
     */
    private MarketHudConfig validated() {
        // Out-of-range values are clamped rather than rejected: 500 becomes 1000 and 90000 becomes
        // 60000.
        updateIntervalMs = Math.max(MIN_UPDATE_INTERVAL_MS,
                Math.min(MAX_UPDATE_INTERVAL_MS, updateIntervalMs));
        metalsStaleAfterMs = Math.max(MIN_METALS_STALE_AFTER_MS,
                Math.min(MAX_METALS_STALE_AFTER_MS, metalsStaleAfterMs));
        x = Math.max(0, x);
        y = Math.max(0, y);
        apiBaseUrl = validatedHttpsUrl(apiBaseUrl, "apiBaseUrl").replaceAll("/+$", "");
        metalsWebSocketUrl = validatedWssUrl(metalsWebSocketUrl, "metalsWebSocketUrl");

        // The 40-entry limit counts raw entries, before any legacy entry is dropped.
        if (markets == null || markets.size() > MAX_MARKETS) {
            throw new IllegalArgumentException("markets 最多可包含 " + MAX_MARKETS + " 個商品");
        }
        List<MarketDefinition> validatedMarkets = new ArrayList<>();
        Set<String> symbols = new LinkedHashSet<>();
        for (MarketDefinition market : markets) {
            // Symbols are normalized before the duplicate check, so "btcusdt" and "BTCUSDT"
            // collide.
            MarketDefinition validated = market == null ? null : market.validated();
            // An old PAXGUSDT entry labelled GOLD/oz is silently dropped; this runs before the
            // null test because isLegacyPaxgDefault accepts null.
            if (isLegacyPaxgDefault(validated)) {
                continue;
            }
            if (validated == null || !symbols.add(validated.symbol)) {
                throw new IllegalArgumentException("markets 內含空值或重複的商品代碼");
            }
            validatedMarkets.add(validated);
        }
        markets = List.copyOf(validatedMarkets);

        if (metalMarkets == null || metalMarkets.size() > 2) {
            throw new IllegalArgumentException("metalMarkets 最多可包含 XAU 與 XAG");
        }
        List<MarketDefinition> validatedMetals = new ArrayList<>();
        Set<String> metalSymbols = new LinkedHashSet<>();
        for (MarketDefinition market : metalMarkets) {
            MarketDefinition validated = market == null ? null : market.validated();
            validated = migrateDefaultMetalLabel(validated);
            // Only XAU and XAG pass, each at most once, so with the size check the list holds
            // none, one or both.
            if (validated == null || (!"XAU".equals(validated.symbol) && !"XAG".equals(validated.symbol))
                    || !metalSymbols.add(validated.symbol)) {
                throw new IllegalArgumentException("metalMarkets 只能各包含一個 XAU 與 XAG");
            }
            validatedMetals.add(validated);
        }
        metalMarkets = List.copyOf(validatedMetals);
        return this;
    }

    /**
     * Rebuilds both lists from the chosen symbols: catalog crypto in catalog order, then custom
     * crypto in its current configured order, then catalog metals. Catalog entries take catalog
     * labels, and a selected symbol found in neither source is dropped.
     */
    public synchronized void applySelection(Set<String> selectedSymbols) {
        // Set.copyOf throws on a null set or a null element.
        Set<String> selected = Set.copyOf(selectedSymbols);

        List<MarketDefinition> selectedCrypto = new ArrayList<>();
        for (MarketDefinition market : MarketCatalog.cryptoMarkets()) {
            if (selected.contains(market.symbol)) {
                selectedCrypto.add(new MarketDefinition(market.symbol, market.label));
            }
        }
        for (MarketDefinition market : markets) {
            if (!MarketCatalog.isCatalogCrypto(market.symbol) && selected.contains(market.symbol)) {
                selectedCrypto.add(new MarketDefinition(market.symbol, market.label));
            }
        }
        // Checked before either field is assigned, so a rejected selection leaves the config
        // unchanged.
        if (selectedCrypto.size() > MAX_MARKETS) {
            throw new IllegalArgumentException("選取的加密貨幣超過 " + MAX_MARKETS + " 個");
        }

        List<MarketDefinition> selectedMetals = new ArrayList<>();
        for (MarketDefinition market : MarketCatalog.metalMarkets()) {
            if (selected.contains(market.symbol)) {
                selectedMetals.add(new MarketDefinition(market.symbol, market.label));
            }
        }

        markets = List.copyOf(selectedCrypto);
        metalMarkets = List.copyOf(selectedMetals);
    }

    private static String validatedHttpsUrl(String value, String fieldName) {
        // URI.create throws IllegalArgumentException on malformed syntax, which load catches; an
        // empty value has no scheme or host and fails the check.
        URI endpoint = URI.create(value == null ? "" : value.trim());
        if (!"https".equalsIgnoreCase(endpoint.getScheme()) || endpoint.getHost() == null) {
            throw new IllegalArgumentException(fieldName + " 必須是有效的 HTTPS 網址");
        }
        return endpoint.toString();
    }

    private static String validatedWssUrl(String value, String fieldName) {
        URI endpoint = URI.create(value == null ? "" : value.trim());
        if (!"wss".equalsIgnoreCase(endpoint.getScheme()) || endpoint.getHost() == null) {
            throw new IllegalArgumentException(fieldName + " 必須是有效的 WSS 網址");
        }
        return endpoint.toString();
    }

    private static boolean isLegacyPaxgDefault(MarketDefinition market) {
        return market != null
                && "PAXGUSDT".equals(market.symbol)
                && "GOLD/oz".equalsIgnoreCase(market.label);
    }

    private static MarketDefinition migrateDefaultMetalLabel(MarketDefinition market) {
        if (market == null) {
            return null;
        }
        if ("XAU".equals(market.symbol) && ("XAU/USD".equalsIgnoreCase(market.label)
                || "XAU/USDT".equalsIgnoreCase(market.label))) {
            return new MarketDefinition("XAU", "XAU");
        }
        if ("XAG".equals(market.symbol) && ("XAG/USD".equalsIgnoreCase(market.label)
                || "XAG/USDT".equalsIgnoreCase(market.label))) {
            return new MarketDefinition("XAG", "XAG");
        }
        return market;
    }

    /**
     * Write failures are logged and swallowed, so callers carry on with the in-memory config.
     */
    public synchronized void save(Path path, Logger logger) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            logger.error("無法建立預設設定檔 {}", path, exception);
        }
    }

    /**
     * Field initializers, so a JSON file that omits these keys keeps these markets after Gson
     * fills the object.
     */
    private static List<MarketDefinition> defaultMarkets() {
        return new ArrayList<>(List.of(
                new MarketDefinition("BTCUSDT", "BTC"),
                new MarketDefinition("ETHUSDT", "ETH")
        ));
    }

    private static List<MarketDefinition> defaultMetalMarkets() {
        return new ArrayList<>(List.of(
                new MarketDefinition("XAU", "XAU"),
                new MarketDefinition("XAG", "XAG")
        ));
    }
}
