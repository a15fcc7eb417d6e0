/*
 * Runs the on-screen market panel. It loads market-hud.json from the loader's config directory,
 * starts the price service, and registers two key bindings (H and B by default) plus itself on the
 * Forge event bus. At the end of each client tick it toggles visibility or opens the settings
 * screen, whose callback saves the config. On each text-overlay render it turns the price
 * service's selected quotes into coloured rows and a status word, sizes the panel from the widest
 * line and draws it at the configured position.
 */
package tw.seldevan.markethud.legacy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;

final class LegacyMarketClient {
    private static final Logger LOGGER = LogManager.getLogger("market_hud");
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

    private final File configFile;
    private final LegacyMarketConfig config;
    private final LegacyMarketPriceService priceService;
    private final KeyBinding toggleKey;
    private final KeyBinding settingsKey;
    /**
     * Starts from config.enabled, but the toggle key flips it only in memory; the new value is
     * never written back to the config.
     */
    private boolean visible;

    private LegacyMarketClient() {
        this.configFile = new File(Loader.instance().getConfigDir(), "market-hud.json");
        this.config = LegacyMarketConfig.load(configFile, LOGGER);
        this.priceService = new LegacyMarketPriceService(config, LOGGER);
        this.visible = config.enabled;
        this.toggleKey = new KeyBinding("key.market_hud.toggle", Keyboard.KEY_H, "key.category.market_hud.controls");
        this.settingsKey = new KeyBinding("key.market_hud.settings", Keyboard.KEY_B, "key.category.market_hud.controls");
    }

    /**
     * Creates the single client, which loads the config file or writes a new one. It then
     * registers both keys, subscribes the handlers below and starts price polling.
     */
    static void initialize() {
        LegacyMarketClient client = new LegacyMarketClient();
        ClientRegistry.registerKeyBinding(client.toggleKey);
        ClientRegistry.registerKeyBinding(client.settingsKey);
        MinecraftForge.EVENT_BUS.register(client);
        client.priceService.start();
        LOGGER.info("MarketPulse HUD 1.12.1 started; prices refresh every second");
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases; acting only on END handles the
        // keys once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        while (toggleKey.func_151468_f()) {
            visible = !visible;
        }
        while (settingsKey.func_151468_f()) {
            // The settings screen opens only while minecraft.field_71462_r is null. It gets a null
            // parent and a callback that writes the edited config back to configFile.
            if (minecraft.field_71462_r == null) {
                minecraft.func_147108_a(new LegacyMarketSettingsScreen(null, config, new Runnable() {
                    @Override
                    public void run() {
                        config.save(configFile, LOGGER);
                    }
                }));
            }
        }
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGameOverlayEvent.Text event) {
        if (!visible) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        FontRenderer font = minecraft.field_71466_p;
        List<DisplayRow> rows = rows();
        Status status = status();
        String title = "MARKETS";
        // The header width covers the title, two spaces and the status word, because the status is
        // drawn on the same line right after "MARKETS  ". The panel is as wide as the widest of
        // that header and every row.
        int contentWidth = font.func_78256_a(title + "  " + status.text);
        for (DisplayRow row : rows) {
            contentWidth = Math.max(contentWidth, font.func_78256_a(row.text));
        }
        int panelWidth = contentWidth + PADDING * 2;
        // One line for the header plus one per row. Example: three quote rows give 6*2 + 11*4 = 56
        // pixels.
        int panelHeight = PADDING * 2 + LINE_HEIGHT * (rows.size() + 1);
        int x = config.x;
        int y = config.y;

        if (config.background) {
            Gui.func_73734_a(x, y, x + panelWidth, y + panelHeight, BACKGROUND_COLOR);
            Gui.func_73734_a(x, y, x + panelWidth, y + 1, BORDER_COLOR);
            Gui.func_73734_a(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, BORDER_COLOR);
            Gui.func_73734_a(x, y, x + 1, y + panelHeight, BORDER_COLOR);
            Gui.func_73734_a(x + panelWidth - 1, y, x + panelWidth, y + panelHeight, BORDER_COLOR);
        }

        int textX = x + PADDING;
        int textY = y + PADDING;
        font.func_175063_a(title, textX, textY, TEXT_COLOR);
        font.func_175063_a(status.text, textX + font.func_78256_a(title + "  "), textY, status.color);
        for (int index = 0; index < rows.size(); index++) {
            DisplayRow row = rows.get(index);
            // Row index 0 sits one LINE_HEIGHT below the header, so the first row starts at textY
            // + 11.
            font.func_175063_a(row.text, textX, textY + LINE_HEIGHT * (index + 1), row.color);
        }
    }

    private List<DisplayRow> rows() {
        List<LegacyMarketPriceService.QuoteView> quotes = priceService.selectedQuotes();
        List<DisplayRow> result = new ArrayList<DisplayRow>();
        // Placeholder rows: with no markets selected at all, a hint is shown. With markets
        // selected but no quotes yet, the row shows a retry notice if either source reports an
        // error, otherwise a loading message.
        if (config.markets.isEmpty() && config.metalMarkets.isEmpty()) {
            result.add(new DisplayRow("Press B to choose markets", MUTED_COLOR));
            return result;
        }
        if (quotes.isEmpty()) {
            result.add(new DisplayRow(priceService.hasCryptoError() || priceService.hasMetalsError() ? "Connection failed; retrying" : "Loading market prices...", MUTED_COLOR));
            return result;
        }
        for (LegacyMarketPriceService.QuoteView quote : quotes) {
            // A positive direction appends an up arrow, a negative one a down arrow, and zero
            // appends nothing. A stale source overrides the up/down colour with the muted one.
            String arrow = quote.direction > 0 ? " ▲" : quote.direction < 0 ? " ▼" : "";
            int color;
            if (priceService.sourceIsStale(quote.source, quote.updatedAt)) {
                color = MUTED_COLOR;
            } else if (quote.direction > 0) {
                color = UP_COLOR;
            } else if (quote.direction < 0) {
                color = DOWN_COLOR;
            } else {
                color = TEXT_COLOR;
            }
            // The label is left-aligned and padded to 8 columns, so "BTC" becomes "BTC" plus five
            // spaces, followed by " $", the formatted price and the arrow.
            result.add(new DisplayRow(String.format(Locale.US, "%-8s $%s%s", quote.label, quote.formattedPrice(), arrow), color));
        }
        return result;
    }

    /**
     * Picks the header word. With nothing selected it is CONFIG. Once every expected source is
     * ready, it is STALE if any selected quote's source is stale, otherwise LIVE. While an
     * expected source is not ready, it is OFFLINE if an expected source has an error, else
     * CONNECTING. A source with no selected markets counts as ready, and its errors are ignored.
     */
    private Status status() {
        boolean cryptoExpected = !config.markets.isEmpty();
        boolean metalsExpected = !config.metalMarkets.isEmpty();
        if (!cryptoExpected && !metalsExpected) {
            return new Status("CONFIG", STALE_COLOR);
        }
        boolean cryptoReady = !cryptoExpected || priceService.cryptoReady();
        boolean metalsReady = !metalsExpected || priceService.metalsReady();
        boolean anyError = cryptoExpected && priceService.hasCryptoError()
                || metalsExpected && priceService.hasMetalsError();
        if (cryptoReady && metalsReady) {
            for (LegacyMarketPriceService.QuoteView quote : priceService.selectedQuotes()) {
                if (priceService.sourceIsStale(quote.source, quote.updatedAt)) {
                    return new Status("STALE", STALE_COLOR);
                }
            }
            return new Status("LIVE", LIVE_COLOR);
        }
        return anyError ? new Status("OFFLINE", OFFLINE_COLOR) : new Status("CONNECTING", STALE_COLOR);
    }

    private static final class DisplayRow {
        private final String text;
        private final int color;

        private DisplayRow(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    private static final class Status {
        private final String text;
        private final int color;

        private Status(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
