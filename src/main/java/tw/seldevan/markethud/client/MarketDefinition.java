/*
 * Describes one market as a symbol plus display label; the public fields and no-arg constructor
 * let Gson fill it from JSON, and validated returns a normalized copy or throws.
 */
package tw.seldevan.markethud.client;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class MarketDefinition {
    private static final Pattern VALID_SYMBOL = Pattern.compile("[A-Z0-9]{3,24}");

    public String symbol;
    public String label;

    public MarketDefinition() {
    }

    public MarketDefinition(String symbol, String label) {
        this.symbol = symbol;
        this.label = label;
    }

    public MarketDefinition validated() {
        // Null counts as empty; " btcusdt " becomes "BTCUSDT", which must then be 3 to 24
        // uppercase letters or digits.
        String normalizedSymbol = Objects.requireNonNullElse(symbol, "").trim().toUpperCase(Locale.ROOT);
        String normalizedLabel = Objects.requireNonNullElse(label, "").trim();
        if (!VALID_SYMBOL.matcher(normalizedSymbol).matches()) {
            throw new IllegalArgumentException("無效的 Binance 商品代碼: " + symbol);
        }
        if (normalizedLabel.isEmpty() || normalizedLabel.length() > 24) {
            throw new IllegalArgumentException("商品名稱必須是 1 到 24 個字元");
        }
        return new MarketDefinition(normalizedSymbol, normalizedLabel);
    }
}
