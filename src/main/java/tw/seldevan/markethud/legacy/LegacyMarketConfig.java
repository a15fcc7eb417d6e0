/*
 * Holds the HUD settings that Gson reads from and writes to a pretty-printed JSON file, with the
 * field initializers acting as defaults. load creates the file when it is absent; otherwise it
 * parses, validates and rewrites the file in normalized form, and falls back to in-memory defaults
 * on any failure. applySelection replaces both market lists from a set of chosen symbols, and save
 * writes the whole object back; both are synchronized. This class's methods reassign the two
 * volatile list fields with new unmodifiable lists instead of editing them in place.
 */
package tw.seldevan.markethud.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

final class LegacyMarketConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_MARKETS = 40;

    /**
     * Gson's reflective reading runs the implicit no-arg constructor, so keys missing from the
     * JSON keep these defaults.
     */
    boolean enabled = true;
    int updateIntervalMs = 1000;
    int metalsStaleAfterMs = 5000;
    int x = 8;
    int y = 8;
    boolean background = true;
    String apiBaseUrl = "https://api.binance.com";
    String metalsRestUrl = "https://fapi.binance.com/fapi/v1/premiumIndex";
    volatile List<LegacyMarketDefinition> markets = defaultMarkets();
    volatile List<LegacyMarketDefinition> metalMarkets = defaultMetalMarkets();

    /**
     * On a read, parse or validation failure the defaults are returned and the broken file is left
     * untouched, because save runs only after validate succeeds. An empty file makes Gson return
     * null, which leads to the same fallback.
     */
    static LegacyMarketConfig load(File file, Logger logger) {
        if (!file.isFile()) {
            LegacyMarketConfig defaults = new LegacyMarketConfig();
            defaults.save(file, logger);
            return defaults;
        }

        try {
            Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            try {
                LegacyMarketConfig loaded = GSON.fromJson(reader, LegacyMarketConfig.class);
                if (loaded == null) {
                    throw new IllegalArgumentException("Empty config");
                }
                loaded.validate();
                loaded.save(file, logger);
                return loaded;
            } finally {
                reader.close();
            }
        } catch (Exception exception) {
            logger.error("Unable to read {}; using defaults", file, exception);
            return new LegacyMarketConfig();
        }
    }

    private void validate() throws Exception {
        // Out-of-range numbers are clamped instead of rejected. An interval of 500 becomes 1000
        // and 90000 becomes 60000; a stale timeout of 2000 becomes 3000.
        updateIntervalMs = Math.max(1000, Math.min(60000, updateIntervalMs));
        metalsStaleAfterMs = Math.max(3000, Math.min(30000, metalsStaleAfterMs));
        x = Math.max(0, x);
        y = Math.max(0, y);
        apiBaseUrl = validateUrl(apiBaseUrl, "https", "apiBaseUrl").replaceAll("/+$", "");
        if (metalsRestUrl == null || metalsRestUrl.trim().isEmpty()) {
            metalsRestUrl = "https://fapi.binance.com/fapi/v1/premiumIndex";
        }
        metalsRestUrl = validateUrl(metalsRestUrl, "https", "metalsRestUrl");

        if (markets == null || markets.size() > MAX_MARKETS) {
            throw new IllegalArgumentException("Too many crypto markets");
        }
        List<LegacyMarketDefinition> checkedCrypto = new ArrayList<LegacyMarketDefinition>();
        Set<String> symbols = new LinkedHashSet<String>();
        // Duplicates are detected on the normalized symbol, so "btcusdt" and "BTCUSDT" together
        // reject the whole config. A null entry, or one that fails validated(), does the same.
        for (LegacyMarketDefinition market : markets) {
            LegacyMarketDefinition checked = market == null ? null : market.validated();
            if (checked == null || !symbols.add(checked.symbol)) {
                throw new IllegalArgumentException("Duplicate or invalid crypto market");
            }
            // A PAXG entry labelled as gold is dropped from the crypto list
            if ("PAXGUSDT".equals(checked.symbol) && "GOLD/oz".equalsIgnoreCase(checked.label)) {
                continue;
            }
            checkedCrypto.add(checked);
        }
        markets = Collections.unmodifiableList(checkedCrypto);
        if (metalMarkets == null || metalMarkets.size() > 2) {
            throw new IllegalArgumentException("Only XAU and XAG are supported");
        }
        List<LegacyMarketDefinition> checkedMetals = new ArrayList<LegacyMarketDefinition>();
        Set<String> metalSymbols = new LinkedHashSet<String>();
        for (LegacyMarketDefinition market : metalMarkets) {
            LegacyMarketDefinition checked = market == null ? null : market.validated();
            if (checked == null
                    || !("XAU".equals(checked.symbol) || "XAG".equals(checked.symbol))
                    || !metalSymbols.add(checked.symbol)) {
                throw new IllegalArgumentException("Invalid metal market");
            }
            // Metal labels are dropped and replaced by the symbol, so an entry {XAU, Gold} is kept
            // as {XAU, XAU}.
            checkedMetals.add(new LegacyMarketDefinition(checked.symbol, checked.symbol));
        }
        metalMarkets = Collections.unmodifiableList(checkedMetals);
    }

    /**
     * Rebuilds the lists in a fixed order: catalog crypto in catalog order, then configured
     * non-catalog markets that are still selected, then metals in catalog order. Catalog symbols
     * take their labels from the catalog. Symbols found neither in the catalog nor in the current
     * markets are ignored. When more than 40 crypto markets are selected it throws before
     * assigning, leaving both lists unchanged.
     */
    synchronized void applySelection(Set<String> selectedSymbols) {
        List<LegacyMarketDefinition> selectedCrypto = new ArrayList<LegacyMarketDefinition>();
        for (LegacyMarketDefinition market : LegacyMarketCatalog.cryptoMarkets()) {
            if (selectedSymbols.contains(market.symbol)) {
                selectedCrypto.add(new LegacyMarketDefinition(market.symbol, market.label));
            }
        }
        for (LegacyMarketDefinition market : markets) {
            if (!LegacyMarketCatalog.isCatalogCrypto(market.symbol) && selectedSymbols.contains(market.symbol)) {
                selectedCrypto.add(new LegacyMarketDefinition(market.symbol, market.label));
            }
        }
        if (selectedCrypto.size() > MAX_MARKETS) {
            throw new IllegalArgumentException("Too many selected markets");
        }

        List<LegacyMarketDefinition> selectedMetals = new ArrayList<LegacyMarketDefinition>();
        for (LegacyMarketDefinition market : LegacyMarketCatalog.metalMarkets()) {
            if (selectedSymbols.contains(market.symbol)) {
                selectedMetals.add(new LegacyMarketDefinition(market.symbol, market.label));
            }
        }
        markets = Collections.unmodifiableList(selectedCrypto);
        metalMarkets = Collections.unmodifiableList(selectedMetals);
    }

    /**
     * Missing parent directories are created first. Any failure, including a failed mkdirs, is
     * only logged and never reaches the caller.
     */
    synchronized void save(File file, Logger logger) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IllegalStateException("Unable to create config directory");
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                GSON.toJson(this, writer);
            } finally {
                writer.close();
            }
        } catch (Exception exception) {
            logger.error("Unable to save {}", file, exception);
        }
    }

    /**
     * A null or blank value becomes "", which new URL rejects with a MalformedURLException. The
     * host must also be non-empty, and the URL's toString form is returned.
     */
    private static String validateUrl(String value, String scheme, String field) throws Exception {
        URL url = new URL(value == null ? "" : value.trim());
        if (!scheme.equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()) {
            throw new IllegalArgumentException(field + " must use " + scheme);
        }
        return url.toString();
    }

    private static List<LegacyMarketDefinition> defaultMarkets() {
        List<LegacyMarketDefinition> result = new ArrayList<LegacyMarketDefinition>();
        result.add(new LegacyMarketDefinition("BTCUSDT", "BTC"));
        result.add(new LegacyMarketDefinition("ETHUSDT", "ETH"));
        return Collections.unmodifiableList(result);
    }

    private static List<LegacyMarketDefinition> defaultMetalMarkets() {
        List<LegacyMarketDefinition> result = new ArrayList<LegacyMarketDefinition>();
        result.add(new LegacyMarketDefinition("XAU", "XAU"));
        result.add(new LegacyMarketDefinition("XAG", "XAG"));
        return Collections.unmodifiableList(result);
    }
}
