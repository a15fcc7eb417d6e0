/*
 * Holds the fixed lists of crypto and metal markets the HUD offers, and builds the ordered option
 * list shown for selection. Both lists are wrapped read-only when the class loads. A symbol set
 * built from the crypto list answers membership checks for isCatalogCrypto and displayOptions.
 * displayOptions puts catalog crypto first, then extra configured crypto, then metals.
 */
package tw.seldevan.markethud.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LegacyMarketCatalog {
    private static final List<LegacyMarketDefinition> CRYPTO_MARKETS = immutable(
            new LegacyMarketDefinition("BTCUSDT", "BTC"),
            new LegacyMarketDefinition("ETHUSDT", "ETH"),
            new LegacyMarketDefinition("BNBUSDT", "BNB"),
            new LegacyMarketDefinition("SOLUSDT", "SOL"),
            new LegacyMarketDefinition("XRPUSDT", "XRP"),
            new LegacyMarketDefinition("DOGEUSDT", "DOGE"),
            new LegacyMarketDefinition("ADAUSDT", "ADA"),
            new LegacyMarketDefinition("TRXUSDT", "TRX"),
            new LegacyMarketDefinition("AVAXUSDT", "AVAX"),
            new LegacyMarketDefinition("LINKUSDT", "LINK"),
            new LegacyMarketDefinition("DOTUSDT", "DOT"),
            new LegacyMarketDefinition("BCHUSDT", "BCH"),
            new LegacyMarketDefinition("LTCUSDT", "LTC"),
            new LegacyMarketDefinition("SUIUSDT", "SUI"),
            new LegacyMarketDefinition("TONUSDT", "TON"),
            new LegacyMarketDefinition("HBARUSDT", "HBAR"),
            new LegacyMarketDefinition("XLMUSDT", "XLM"),
            new LegacyMarketDefinition("SHIBUSDT", "SHIB"),
            new LegacyMarketDefinition("UNIUSDT", "UNI"),
            new LegacyMarketDefinition("NEARUSDT", "NEAR"),
            new LegacyMarketDefinition("AAVEUSDT", "AAVE"),
            new LegacyMarketDefinition("ETCUSDT", "ETC"),
            new LegacyMarketDefinition("ICPUSDT", "ICP"),
            new LegacyMarketDefinition("APTUSDT", "APT"),
            new LegacyMarketDefinition("ARBUSDT", "ARB"),
            new LegacyMarketDefinition("OPUSDT", "OP"),
            new LegacyMarketDefinition("FILUSDT", "FIL"),
            new LegacyMarketDefinition("ATOMUSDT", "ATOM"),
            new LegacyMarketDefinition("PEPEUSDT", "PEPE")
    );

    private static final List<LegacyMarketDefinition> METAL_MARKETS = immutable(
            new LegacyMarketDefinition("XAU", "XAU"),
            new LegacyMarketDefinition("XAG", "XAG")
    );

    /**
     * Must stay declared after CRYPTO_MARKETS. Static fields initialize in textual order, so
     * moving it above would pass null to symbolsOf and fail class loading with a
     * NullPointerException.
     */
    private static final Set<String> CRYPTO_SYMBOLS = symbolsOf(CRYPTO_MARKETS);

    private LegacyMarketCatalog() {
    }

    static List<LegacyMarketDefinition> cryptoMarkets() {
        return CRYPTO_MARKETS;
    }

    static List<LegacyMarketDefinition> metalMarkets() {
        return METAL_MARKETS;
    }

    static boolean isCatalogCrypto(String symbol) {
        return CRYPTO_SYMBOLS.contains(symbol);
    }

    /**
     * Builds a fresh unmodifiable list on every call: the 29 catalog crypto markets, then any
     * configured crypto whose symbol is not in the catalog, in configured order, then the two
     * metals. With an empty configuredCrypto the result has 31 entries. Configured entries that
     * repeat the same non-catalog symbol are all appended.
     */
    static List<LegacyMarketDefinition> displayOptions(List<LegacyMarketDefinition> configuredCrypto) {
        List<LegacyMarketDefinition> result = new ArrayList<LegacyMarketDefinition>();
        result.addAll(CRYPTO_MARKETS);
        for (LegacyMarketDefinition market : configuredCrypto) {
            if (!CRYPTO_SYMBOLS.contains(market.symbol)) {
                result.add(market);
            }
        }
        result.addAll(METAL_MARKETS);
        return Collections.unmodifiableList(result);
    }

    /**
     * Arrays.asList wraps the varargs array and the result is made read-only, so callers of
     * cryptoMarkets and metalMarkets share one list they cannot change.
     */
    private static List<LegacyMarketDefinition> immutable(LegacyMarketDefinition... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private static Set<String> symbolsOf(List<LegacyMarketDefinition> markets) {
        Set<String> result = new HashSet<String>();
        for (LegacyMarketDefinition market : markets) {
            result.add(market.symbol);
        }
        return Collections.unmodifiableSet(result);
    }
}
