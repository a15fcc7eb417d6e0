/*
 * Holds the fixed crypto pairs and metal markets that can be offered for display, plus symbol sets
 * built from them for quick membership checks. displayOptions merges the catalog with the user's
 * configured crypto markets so custom pairs stay selectable. isCatalogCrypto and isMetal let other
 * code tell catalog entries from custom ones. Every list and set here is immutable and shared.
 */
package tw.seldevan.markethud.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Built-in crypto and metal markets. */
public final class MarketCatalog {
    /**
     * Catalog order is the order crypto options appear in displayOptions, and the order
     * applySelection stores selected catalog crypto in the config.
     */
    private static final List<MarketDefinition> CRYPTO_MARKETS = List.of(
            new MarketDefinition("BTCUSDT", "BTC"),
            new MarketDefinition("ETHUSDT", "ETH"),
            new MarketDefinition("BNBUSDT", "BNB"),
            new MarketDefinition("SOLUSDT", "SOL"),
            new MarketDefinition("XRPUSDT", "XRP"),
            new MarketDefinition("DOGEUSDT", "DOGE"),
            new MarketDefinition("ADAUSDT", "ADA"),
            new MarketDefinition("TRXUSDT", "TRX"),
            new MarketDefinition("AVAXUSDT", "AVAX"),
            new MarketDefinition("LINKUSDT", "LINK"),
            new MarketDefinition("DOTUSDT", "DOT"),
            new MarketDefinition("BCHUSDT", "BCH"),
            new MarketDefinition("LTCUSDT", "LTC"),
            new MarketDefinition("SUIUSDT", "SUI"),
            new MarketDefinition("TONUSDT", "TON"),
            new MarketDefinition("HBARUSDT", "HBAR"),
            new MarketDefinition("XLMUSDT", "XLM"),
            new MarketDefinition("SHIBUSDT", "SHIB"),
            new MarketDefinition("UNIUSDT", "UNI"),
            new MarketDefinition("NEARUSDT", "NEAR"),
            new MarketDefinition("AAVEUSDT", "AAVE"),
            new MarketDefinition("ETCUSDT", "ETC"),
            new MarketDefinition("ICPUSDT", "ICP"),
            new MarketDefinition("APTUSDT", "APT"),
            new MarketDefinition("ARBUSDT", "ARB"),
            new MarketDefinition("OPUSDT", "OP"),
            new MarketDefinition("FILUSDT", "FIL"),
            new MarketDefinition("ATOMUSDT", "ATOM"),
            new MarketDefinition("PEPEUSDT", "PEPE")
    );

    /**
     * Metal symbols carry no quote suffix, unlike the crypto pairs above.
     */
    private static final List<MarketDefinition> METAL_MARKETS = List.of(
            new MarketDefinition("XAU", "XAU"),
            new MarketDefinition("XAG", "XAG")
    );

    /**
     * These must stay below the lists they read, because static fields initialize in source order
     * and moving them up would pass null to symbolsOf.
     */
    private static final Set<String> CRYPTO_SYMBOLS = symbolsOf(CRYPTO_MARKETS);
    private static final Set<String> METAL_SYMBOLS = symbolsOf(METAL_MARKETS);

    private MarketCatalog() {
    }

    public static List<MarketDefinition> cryptoMarkets() {
        return CRYPTO_MARKETS;
    }

    public static List<MarketDefinition> metalMarkets() {
        return METAL_MARKETS;
    }

    /**
     * Catalog crypto markets, then configured crypto markets outside the catalog,
     * then the metal markets.
     */
    public static List<MarketDefinition> displayOptions(List<MarketDefinition> configuredCryptoMarkets) {
        List<MarketDefinition> options = new ArrayList<>(CRYPTO_MARKETS.size() + METAL_MARKETS.size());
        options.addAll(CRYPTO_MARKETS);
        // Only custom symbols are appended, since a configured catalog pair is already listed.
        // With configured [BTCUSDT, FOOUSDT] the result is the 29 catalog pairs, then FOOUSDT,
        // then XAU and XAG: 32 entries.
        for (MarketDefinition market : configuredCryptoMarkets) {
            if (!CRYPTO_SYMBOLS.contains(market.symbol)) {
                options.add(market);
            }
        }
        options.addAll(METAL_MARKETS);
        // Returned as an immutable copy so callers cannot alter the option list.
        return List.copyOf(options);
    }

    public static boolean isCatalogCrypto(String symbol) {
        return CRYPTO_SYMBOLS.contains(symbol);
    }

    public static boolean isMetal(String symbol) {
        return METAL_SYMBOLS.contains(symbol);
    }

    private static Set<String> symbolsOf(List<MarketDefinition> markets) {
        Set<String> symbols = new HashSet<>();
        for (MarketDefinition market : markets) {
            symbols.add(market.symbol);
        }
        // Set.copyOf yields an immutable set, so the shared static sets cannot be changed after
        // class initialization.
        return Set.copyOf(symbols);
    }
}
