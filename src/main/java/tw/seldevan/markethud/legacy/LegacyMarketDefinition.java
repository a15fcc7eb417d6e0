/*
 * Describes one market as a Binance symbol plus a display label, with a normalized copy made when
 * the config is checked.
 */
package tw.seldevan.markethud.legacy;

import java.util.Locale;
import java.util.regex.Pattern;

final class LegacyMarketDefinition {
    private static final Pattern VALID_SYMBOL = Pattern.compile("[A-Z0-9]{3,24}");

    String symbol;
    String label;

    LegacyMarketDefinition() {
    }

    LegacyMarketDefinition(String symbol, String label) {
        this.symbol = symbol;
        this.label = label;
    }

    /**
     * Returns a new normalized instance and leaves this one unchanged: " btcusdt " becomes
     * "BTCUSDT", and the label is trimmed and must be 1 to 24 characters. A null field becomes ""
     * and is rejected.
     */
    LegacyMarketDefinition validated() {
        String normalizedSymbol = symbol == null ? "" : symbol.trim().toUpperCase(Locale.ROOT);
        String normalizedLabel = label == null ? "" : label.trim();
        if (!VALID_SYMBOL.matcher(normalizedSymbol).matches()) {
            throw new IllegalArgumentException("Invalid Binance market symbol: " + symbol);
        }
        if (normalizedLabel.length() < 1 || normalizedLabel.length() > 24) {
            throw new IllegalArgumentException("Market label must contain 1 to 24 characters");
        }
        return new LegacyMarketDefinition(normalizedSymbol, normalizedLabel);
    }
}
