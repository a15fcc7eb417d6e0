/*
 * Minecraft screen for choosing which markets the HUD shows, laid out as pages of checkboxes sized
 * to the window, with select-all, clear-all and paging buttons. Choices live in a symbol set
 * separate from the widgets. That way rebuildWidgets, after a page change or bulk action, redraws
 * from the set and keeps selections from other pages. Done passes the set to
 * config.applySelection, runs the save callback and returns to the parent; onClose returns without
 * applying anything.
 */
package tw.seldevan.markethud.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MarketSettingsScreen extends Screen {
	private static final int CHECKBOX_ROW_HEIGHT = 24;
	private static final int LIST_TOP = 52;
	private static final int FOOTER_HEIGHT = 38;
	private static final int COLUMN_GAP = 12;
	private static final int SIDE_MARGIN = 24;

	private final Screen parent;
	private final MarketHudConfig config;
	private final Runnable saveAction;
	private final List<MarketDefinition> options;
	/**
	 * Seeded with both crypto and metal symbols from the config, so metal choices survive saving
	 * even when they are not on screen.
	 */
	private final Set<String> selectedSymbols;
	private int page;
	private int pageCount = 1;
	private int itemsPerPage = 1;

	public MarketSettingsScreen(Screen parent, MarketHudConfig config, Runnable saveAction) {
		super(Component.translatable("screen.market_hud.title"));
		this.parent = parent;
		this.config = config;
		this.saveAction = saveAction;
		this.options = MarketCatalog.displayOptions(config.markets);
		this.selectedSymbols = new LinkedHashSet<>();
		config.markets.forEach(market -> selectedSymbols.add(market.symbol));
		config.metalMarkets.forEach(market -> selectedSymbols.add(market.symbol));
	}

	@Override
	protected void init() {
		// Example at width 427, height 240: 2 columns, rows = (240-52-38)/24 = 6, so 12 per page,
		// and 25 options give (25+11)/12 = 3 pages.
		int columns = width >= 500 ? 3 : 2;
		int rows = Math.max(2, (height - LIST_TOP - FOOTER_HEIGHT) / CHECKBOX_ROW_HEIGHT);
		itemsPerPage = columns * rows;
		pageCount = Math.max(1, (options.size() + itemsPerPage - 1) / itemsPerPage);
		// Clamped because a resize can shrink the page count below the current page.
		page = Math.max(0, Math.min(page, pageCount - 1));

		// Same example: min(427-48, 2·150+12) = 312 wide, columns (312-12)/2 = 150, left edge
		// (427-312)/2 = 57.
		int contentWidth = Math.min(width - SIDE_MARGIN * 2, columns * 150 + (columns - 1) * COLUMN_GAP);
		int columnWidth = (contentWidth - (columns - 1) * COLUMN_GAP) / columns;
		int left = (width - contentWidth) / 2;
		int start = page * itemsPerPage;
		int end = Math.min(options.size(), start + itemsPerPage);

		for (int index = start; index < end; index++) {
			MarketDefinition option = options.get(index);
			int pageIndex = index - start;
			int column = pageIndex % columns;
			int row = pageIndex / columns;
			int x = left + column * (columnWidth + COLUMN_GAP);
			int y = LIST_TOP + row * CHECKBOX_ROW_HEIGHT;

			Checkbox checkbox = Checkbox.builder(Component.literal(option.label), font)
				.pos(x, y)
				.maxWidth(columnWidth)
				.selected(selectedSymbols.contains(option.symbol))
				.onValueChange((widget, selected) -> setSelected(option.symbol, selected))
				.build();
			addRenderableWidget(checkbox);
		}

		int footerY = height - 28;
		int center = width / 2;
		Button previous = Button.builder(Component.translatable("screen.market_hud.previous"), button -> changePage(-1))
			.bounds(center - 156, footerY, 76, 20)
			.build();
		// Previous is disabled on the first page and next on the last, so changePage's clamp is
		// only a fallback.
		previous.active = page > 0;
		addRenderableWidget(previous);

		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
			.bounds(center - 74, footerY, 148, 20)
			.build());

		Button next = Button.builder(Component.translatable("screen.market_hud.next"), button -> changePage(1))
			.bounds(center + 80, footerY, 76, 20)
			.build();
		next.active = page + 1 < pageCount;
		addRenderableWidget(next);

		addRenderableWidget(Button.builder(Component.translatable("screen.market_hud.select_all"), button -> selectAll())
			.bounds(center - 126, 27, 120, 20)
			.build());
		addRenderableWidget(Button.builder(Component.translatable("screen.market_hud.clear_all"), button -> clearAll())
			.bounds(center + 6, 27, 120, 20)
			.build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		drawCentered(graphics, title, 10, 0xFFFFFFFF);
		Component status = Component.translatable(
			"screen.market_hud.status",
			selectedSymbols.size(),
			options.size(),
			page + 1,
			pageCount
		);
		// Placed 12 pixels above the footer buttons; the count shown is the size of the whole
		// selection set, not of this page.
		drawCentered(graphics, status, height - 40, 0xFFAAAAAA);
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// Keeps the game running while the settings are open.
		return false;
	}

	private void setSelected(String symbol, boolean selected) {
		if (selected) {
			selectedSymbols.add(symbol);
		} else {
			selectedSymbols.remove(symbol);
		}
	}

	private void selectAll() {
		for (MarketDefinition option : options) {
			selectedSymbols.add(option.symbol);
		}
		// Rebuilding refreshes the checkboxes on the current page to match the changed set.
		rebuildWidgets();
	}

	private void clearAll() {
		// Clears metal symbols too, not only the listed options.
		selectedSymbols.clear();
		rebuildWidgets();
	}

	private void changePage(int amount) {
		page = Math.max(0, Math.min(page + amount, pageCount - 1));
		rebuildWidgets();
	}

	private void saveAndClose() {
		config.applySelection(selectedSymbols);
		saveAction.run();
		minecraft.setScreen(parent);
	}

	private void drawCentered(GuiGraphicsExtractor graphics, Component text, int y, int color) {
		graphics.text(font, text, (width - font.width(text)) / 2, y, color, true);
	}
}
