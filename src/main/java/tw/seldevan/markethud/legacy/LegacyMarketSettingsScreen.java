/*
 * Shows a paged grid of toggle buttons for choosing which markets to track, with select-all,
 * clear-all, paging and done buttons. The constructor seeds selectedSymbols from the configured
 * crypto and metal markets. func_73866_w_ rebuilds every button from the page and selection state,
 * and func_146284_a edits that state and calls func_73866_w_ again so labels and paging follow.
 * Done passes the selection to config.applySelection and runs saveAction.
 */
package tw.seldevan.markethud.legacy;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

final class LegacyMarketSettingsScreen extends GuiScreen {

    private static final int TOGGLE_ID_BASE = 1000;
    private static final int SELECT_ALL_ID = 10;
    private static final int CLEAR_ALL_ID = 11;
    private static final int PREVIOUS_ID = 12;
    private static final int DONE_ID = 13;
    private static final int NEXT_ID = 14;

    private final GuiScreen parent;
    private final LegacyMarketConfig config;
    private final Runnable saveAction;
    private final List<LegacyMarketDefinition> options;
    /**
     * This insertion-ordered set holds the working selection; config changes only when Done is
     * pressed.
     */
    private final Set<String> selectedSymbols = new LinkedHashSet<String>();
    /**
     * Maps the toggle ids on the current page to symbols. Ids restart at 1000 on each page, so
     * this map is cleared and refilled on every rebuild.
     */
    private final Map<Integer, String> toggleSymbols = new LinkedHashMap<Integer, String>();

    private int page;
    private int pageCount = 1;
    private int itemsPerPage = 1;

    LegacyMarketSettingsScreen(GuiScreen parent, LegacyMarketConfig config, Runnable saveAction) {
        this.parent = parent;
        this.config = config;
        this.saveAction = saveAction;
        this.options = LegacyMarketCatalog.displayOptions(config.markets);
        for (LegacyMarketDefinition market : config.markets) {
            selectedSymbols.add(market.symbol);
        }
        for (LegacyMarketDefinition market : config.metalMarkets) {
            selectedSymbols.add(market.symbol);
        }
    }

    @Override
    public void func_73866_w_() {
        this.field_146292_n.clear();
        this.toggleSymbols.clear();
        // Uses three columns once field_146294_l reaches 500, else two, and at least two rows.
        // With 600 and a field_146295_m of 300, rows are (300-90)/24 = 8, giving 24 items a page,
        // and 30 options give (30+23)/24 = 2 pages.
        int columns = this.field_146294_l >= 500 ? 3 : 2;
        int rows = Math.max(2, (this.field_146295_m - 90) / 24);
        this.itemsPerPage = columns * rows;
        this.pageCount = Math.max(1, (this.options.size() + this.itemsPerPage - 1) / this.itemsPerPage);
        // Clamps page into 0..pageCount-1 so a resize or page change never leaves it out of range;
        // page 3 with 2 pages becomes 1.
        this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));

        // Content width is capped at 150 per column plus the 12-pixel gaps. At 600 it is 474,
        // giving columns of 150 that start at 63.
        int contentWidth = Math.min(this.field_146294_l - 48, columns * 150 + (columns - 1) * 12);
        int columnWidth = (contentWidth - (columns - 1) * 12) / columns;
        int left = (this.field_146294_l - contentWidth) / 2;
        int start = this.page * this.itemsPerPage;
        int end = Math.min(this.options.size(), start + this.itemsPerPage);
        for (int index = start; index < end; index++) {
            LegacyMarketDefinition option = this.options.get(index);
            int pageIndex = index - start;
            int column = pageIndex % columns;
            int row = pageIndex / columns;
            // The id is offset by position on the page, not by option index, so clicks resolve
            // through toggleSymbols.
            int id = TOGGLE_ID_BASE + pageIndex;
            this.toggleSymbols.put(id, option.symbol);
            this.field_146292_n.add(new GuiButton(
                id,
                left + column * (columnWidth + 12),
                52 + row * 24,
                columnWidth,
                20,
                toggleLabel(option)
            ));
        }

        int center = this.field_146294_l / 2;
        this.field_146292_n.add(new GuiButton(
            SELECT_ALL_ID,
            center - 126,
            27,
            120,
            20,
            I18n.func_135052_a("screen.market_hud.select_all")
        ));
        this.field_146292_n.add(new GuiButton(
            CLEAR_ALL_ID,
            center + 6,
            27,
            120,
            20,
            I18n.func_135052_a("screen.market_hud.clear_all")
        ));

        GuiButton previous = new GuiButton(
            PREVIOUS_ID,
            center - 156,
            this.field_146295_m - 28,
            76,
            20,
            I18n.func_135052_a("screen.market_hud.previous")
        );
        // field_146124_l is true only when an earlier page exists; Next's flag is set the same way
        // for a later page.
        previous.field_146124_l = this.page > 0;
        // Previous goes first: the host's click loop reads on in the rebuilt list, where a fuller
        // page would put Previous at a later index and press it again.
        this.field_146292_n.add(0, previous);
        this.field_146292_n.add(new GuiButton(
            DONE_ID,
            center - 74,
            this.field_146295_m - 28,
            148,
            20,
            I18n.func_135052_a("gui.done")
        ));
        GuiButton next = new GuiButton(
            NEXT_ID,
            center + 80,
            this.field_146295_m - 28,
            76,
            20,
            I18n.func_135052_a("screen.market_hud.next")
        );
        next.field_146124_l = this.page + 1 < this.pageCount;
        this.field_146292_n.add(next);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        // Toggle ids are looked up first. If remove returns false, the symbol was unselected, so
        // it is added, which flips its state, and the rebuild redraws its [x] label.
        String symbol = this.toggleSymbols.get(button.field_146127_k);
        if (symbol != null) {
            if (!this.selectedSymbols.remove(symbol)) {
                this.selectedSymbols.add(symbol);
            }
            this.func_73866_w_();
            return;
        }
        switch (button.field_146127_k) {
            case SELECT_ALL_ID:
                // Adds every option but leaves other selected symbols in place; Clear all below
                // empties the set, metals included.
                for (LegacyMarketDefinition option : this.options) {
                    this.selectedSymbols.add(option.symbol);
                }
                this.func_73866_w_();
                break;
            case CLEAR_ALL_ID:
                this.selectedSymbols.clear();
                this.func_73866_w_();
                break;
            case PREVIOUS_ID:
                this.page--;
                this.func_73866_w_();
                break;
            case NEXT_ID:
                this.page++;
                this.func_73866_w_();
                break;
            case DONE_ID:
                // The selection is applied before saveAction runs, and only then is func_147108_a
                // called with parent.
                this.config.applySelection(this.selectedSymbols);
                this.saveAction.run();
                this.field_146297_k.func_147108_a(this.parent);
                break;
            default:
                break;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        this.func_73732_a(
            this.field_146289_q,
            I18n.func_135052_a("screen.market_hud.title"),
            this.field_146294_l / 2,
            10,
            0xFFFFFFFF
        );
        // The status arguments are the selected count, the option count, the one-based page number
        // and the page count.
        this.func_73732_a(
            this.field_146289_q,
            I18n.func_135052_a(
                "screen.market_hud.status",
                this.selectedSymbols.size(),
                this.options.size(),
                this.page + 1,
                this.pageCount
            ),
            this.field_146294_l / 2,
            this.field_146295_m - 40,
            0xFFAAAAAA
        );
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private String toggleLabel(LegacyMarketDefinition option) {
        return (this.selectedSymbols.contains(option.symbol) ? "[x] " : "[ ] ") + option.label;
    }
}
