/*
 * Draws the price panel each HUD frame from the price service's current state and the shared
 * config, which supplies position, background and which markets are expected. render sizes the
 * panel to its widest line, then writes a title with an overall status and one row per quote.
 * Staleness is judged per source: crypto after three update intervals, metals after
 * metalsStaleAfterMs, and a recorded error marks its source stale at once.
 */
package tw.seldevan.markethud.client;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class MarketHudRenderer {
    private static final int PADDING = 6;
    private static final int LINE_HEIGHT = 11;
    private static final int BACKGROUND_COLOR = 0xB0101116;
    private static final int BORDER_COLOR = 0x805C6370;
    private static final int TEXT_COLOR = 0xFFF2F2F2;
    private static final int MUTED_COLOR = 0xFFAAAAAA;
    private static final int UP_COLOR = 0xFF55E38B;
    private static final int DOWN_COLOR = 0xFFFF6B6B;
    private static final int LIVE_COLOR = 0xFF55E38B;
    private static final int STALE_COLOR = 0xFFFFC857;
    private static final int OFFLINE_COLOR = 0xFFFF6B6B;

    private final MarketHudConfig config;
    private final MarketPriceService priceService;
    /**
     * Starts from config.enabled; toggling changes only this field and is never written back to
     * the config.
     */
    private boolean visible;

    public MarketHudRenderer(MarketHudConfig config, MarketPriceService priceService) {
        this.config = config;
        this.priceService = priceService;
        this.visible = config.enabled;
    }

    public boolean toggle() {
        visible = !visible;
        return visible;
    }

    public void render(GuiGraphicsExtractor graphics) {
        if (!visible) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        // Fetched once and passed to both helpers, so status and rows of one frame come from the
        // same state object.
        MarketPriceService.State state = priceService.currentState();
        Status status = status(state);
        List<Row> rows = rows(state);
        String title = "MARKETS";
        // Width covers the title line as drawn (title, two spaces, status) and the longest row.
        int contentWidth = font.width(title + "  " + status.text);
        for (Row row : rows) {
            contentWidth = Math.max(contentWidth, font.width(row.text));
        }

        int panelWidth = contentWidth + PADDING * 2;
        // One line for the title plus one per row: two rows give 12 + 11 * 3 = 45 pixels.
        int panelHeight = PADDING * 2 + LINE_HEIGHT * (rows.size() + 1);
        int x = config.x;
        int y = config.y;
        if (config.background) {
            graphics.fill(x, y, x + panelWidth, y + panelHeight, BACKGROUND_COLOR);
            graphics.outline(x, y, panelWidth, panelHeight, BORDER_COLOR);
        }

        int textX = x + PADDING;
        int textY = y + PADDING;
        graphics.text(font, title, textX, textY, TEXT_COLOR, true);
        int statusX = textX + font.width(title + "  ");
        graphics.text(font, status.text, statusX, textY, status.color, true);
        for (int index = 0; index < rows.size(); index++) {
            Row row = rows.get(index);
            graphics.text(font, row.text, textX, textY + LINE_HEIGHT * (index + 1), row.color, true);
        }
    }

    private List<Row> rows(MarketPriceService.State state) {
        // With nothing selected a hint to press B replaces the quotes, checked first so an empty
        // config never shows a connecting message.
        if (config.markets.isEmpty() && config.metalMarkets.isEmpty()) {
            return List.of(new Row("按 B 選擇要顯示的商品", MUTED_COLOR));
        }
        if (state.quotes().isEmpty()) {
            // An error from either source counts here, even one with no markets configured.
            boolean failed = state.cryptoError() != null || state.metalsError() != null;
            return List.of(new Row(failed ? "無法連線，稍後自動重試" : "正在取得行情…", MUTED_COLOR));
        }

        List<Row> rows = new ArrayList<>(state.quotes().size());
        for (MarketPriceService.Quote quote : state.quotes()) {
            String arrow = switch (quote.direction()) {
                case UP -> " ▲";
                case DOWN -> " ▼";
                case FLAT -> "";
            };
            // A stale quote is greyed out but keeps its arrow.
            int color = quoteIsStale(quote, state) ? MUTED_COLOR : switch (quote.direction()) {
                case UP -> UP_COLOR;
                case DOWN -> DOWN_COLOR;
                case FLAT -> TEXT_COLOR;
            };
            // The label is left-aligned in 8 columns, e.g. "BTC" plus five spaces, then "
            // $64,250.50 ▲".
            rows.add(new Row(String.format(Locale.US, "%-8s $%s%s",
                    quote.label(), formatPrice(quote.price()), arrow), color));
        }
        return rows;
    }

    /**
     * Decided in priority order: CONFIG when nothing is selected, CONNECTING or OFFLINE until
     * every expected source has succeeded once, STALE if any source or quote is stale, otherwise
     * LIVE.
     */
    private Status status(MarketPriceService.State state) {
        boolean cryptoExpected = !config.markets.isEmpty();
        boolean metalsExpected = !config.metalMarkets.isEmpty();
        boolean cryptoReady = !cryptoExpected || state.cryptoLastSuccess() != null;
        boolean metalsReady = !metalsExpected || state.metalsLastSuccess() != null;
        boolean anyError = (cryptoExpected && state.cryptoError() != null)
                || (metalsExpected && state.metalsError() != null);
        if (!cryptoExpected && !metalsExpected) {
            return new Status("CONFIG", STALE_COLOR);
        }
        if (!cryptoReady || !metalsReady) {
            // OFFLINE only when there is no quote at all and an expected source reports an error.
            if (state.quotes().isEmpty() && anyError) {
                return new Status("OFFLINE", OFFLINE_COLOR);
            }
            return new Status("CONNECTING", STALE_COLOR);
        }
        boolean cryptoStale = cryptoExpected && sourceIsStale(state.cryptoLastSuccess(),
                state.cryptoError(), config.updateIntervalMs * 3L);
        boolean metalsStale = metalsExpected && sourceIsStale(state.metalsLastSuccess(),
                state.metalsError(), config.metalsStaleAfterMs);
        boolean quoteStale = state.quotes().stream()
                .anyMatch(quote -> quoteIsStale(quote, state));
        if (cryptoStale || metalsStale || quoteStale) {
            return new Status("STALE", STALE_COLOR);
        }
        return new Status("LIVE", LIVE_COLOR);
    }

    /**
     * A quote uses its own source's error and threshold, so a failing metals stream greys only
     * metal rows.
     */
    private boolean quoteIsStale(MarketPriceService.Quote quote, MarketPriceService.State state) {
        String error = quote.source() == MarketPriceService.Source.CRYPTO
                ? state.cryptoError()
                : state.metalsError();
        long staleAfterMs = quote.source() == MarketPriceService.Source.CRYPTO
                ? config.updateIntervalMs * 3L
                : config.metalsStaleAfterMs;
        return sourceIsStale(quote.updatedAt(), error, staleAfterMs);
    }

    private static boolean sourceIsStale(Instant lastUpdate, String error, long staleAfterMs) {
        if (lastUpdate == null || error != null) {
            return true;
        }
        // Clamped at zero so a timestamp slightly in the future counts as fresh.
        long ageMs = Math.max(0L, Duration.between(lastUpdate, Instant.now()).toMillis());
        return ageMs >= staleAfterMs;
    }

    private static String formatPrice(BigDecimal price) {
        // Prices of 1 or more get two decimals with grouping, e.g. 64250.5 gives "64,250.50";
        // smaller ones get six, e.g. 0.0000123 gives "0.000012".
        double value = price.doubleValue();
        if (value >= 1.0) {
            return String.format(Locale.US, "%,.2f", value);
        }
        return String.format(Locale.US, "%,.6f", value);
    }

    private record Row(String text, int color) {
    }

    private record Status(String text, int color) {
    }
}
