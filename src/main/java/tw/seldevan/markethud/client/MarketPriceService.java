/*
 * Keeps a live price snapshot for a HUD from two feeds: crypto prices polled over HTTP and XAU/XAG
 * index prices pushed over a WebSocket. start() schedules the crypto poll and a five-second stream
 * watchdog on one daemon thread, then opens the stream, whose listener runs on the HTTP client's
 * threads. Every writer replaces the immutable State through updateAndGet, so currentState()
 * always returns one consistent snapshot: the ordered quotes plus, per source, the last success
 * time and the latest error message. close() aborts the socket and stops the scheduler, and
 * connection attempts check the closed flag.
 */
package tw.seldevan.markethud.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public final class MarketPriceService implements AutoCloseable {
	/**
	 * Used as both the initial delay and the period of the stream watchdog.
	 */
	private static final int METALS_RECONNECT_CHECK_SECONDS = 5;

	private final MarketHudConfig config;
	private final Logger logger;
	private final HttpClient httpClient;
	private final HttpRequest cryptoRequest;
	private final ScheduledExecutorService scheduler;

	/**
	 * Starts as an empty snapshot with no timestamps and no errors; it is only ever replaced,
	 * never mutated.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.connecting());
	/**
	 * Null whenever no stream is usable. close, the watchdog, onClose and onError clear it with
	 * compareAndSet, so only the socket that actually failed is dropped.
	 */
	private final AtomicReference<WebSocket> metalsWebSocket = new AtomicReference<>();
	private final AtomicReference<Instant> metalsConnectedAt = new AtomicReference<>();
	/**
	 * Reset to null on every new connection, so the watchdog measures silence from
	 * metalsConnectedAt until the first message arrives.
	 */
	private final AtomicReference<Instant> metalsLastMessageAt = new AtomicReference<>();
	/**
	 * True while a buildAsync call is pending, so the watchdog cannot start a second, overlapping
	 * connection attempt.
	 */
	private final AtomicBoolean metalsConnecting = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Consecutive failure counts, reset on success; recordFailure uses them to throttle logging.
	 */
	private final AtomicInteger cryptoFailures = new AtomicInteger();
	private final AtomicInteger metalsFailures = new AtomicInteger();

	public MarketPriceService(MarketHudConfig config, Logger logger) {
		this.config = config;
		this.logger = logger;
		this.httpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
		// Built once, so the requested symbol set is fixed for the service's lifetime; it covers
		// every catalog crypto market plus the configured ones.
		this.cryptoRequest = request(buildTickerUri(config));
		// A single daemon thread, so it does not keep the JVM alive. The poll and the watchdog
		// never run at the same time.
		this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "market-hud-price-updater");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void start() {
		// Zero initial delay polls at once. With fixed delay, the interval counts from the end of
		// each poll, including a poll that waits out the 5 s timeout.
		scheduler.scheduleWithFixedDelay(this::refreshCryptoSafely, 0L, config.updateIntervalMs, TimeUnit.MILLISECONDS);
		connectMetalsStream();
		scheduler.scheduleWithFixedDelay(
			this::monitorMetalsStreamSafely,
			METALS_RECONNECT_CHECK_SECONDS,
			METALS_RECONNECT_CHECK_SECONDS,
			TimeUnit.SECONDS
		);
	}

	public State currentState() {
		return state.get();
	}

	public void selectionChanged() {
		// Passes the current quotes through orderedQuotes, so deselected markets vanish at once
		// while timestamps and errors are kept. The queued poll then fills in newly selected
		// crypto markets.
		state.updateAndGet(old -> new State(orderedQuotes(old.quotesByKey()), old.cryptoLastSuccess, old.metalsLastSuccess, old.cryptoError, old.metalsError));
		scheduler.execute(this::refreshCryptoSafely);
	}

	@Override
	public void close() {
		// Makes close idempotent; only the first call aborts and shuts down.
		if (!closed.compareAndSet(false, true)) {
			return;
		}

		WebSocket webSocket = metalsWebSocket.getAndSet(null);
		if (webSocket != null) {
			webSocket.abort();
		}
		scheduler.shutdownNow();
	}

	/**
	 * On success, clears the crypto error and resets the counter. Any failure, including a missing
	 * symbol thrown from mergeQuotes, leaves the previous quotes in place. Interruption restores
	 * the thread flag without counting as a failure.
	 */
	private void refreshCryptoSafely() {
		try {
			HttpResponse<String> response = send(cryptoRequest, "加密貨幣");
			Map<String, BigDecimal> prices = parseBinancePrices(response.body());
			Instant now = Instant.now();
			// Read once outside the lambda, so a retried updateAndGet merges against the same
			// market list.
			List<MarketDefinition> selectedMarkets = config.markets;
			state.updateAndGet(old -> new State(
				mergeQuotes(old, selectedMarkets, prices, Source.CRYPTO, now),
				now,
				old.metalsLastSuccess,
				null,
				old.metalsError
			));
			cryptoFailures.set(0);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		} catch (Exception exception) {
			recordFailure(Source.CRYPTO, exception);
		}
	}

	private void connectMetalsStream() {
		// Returns at once if the service is closed or an attempt is already pending. The flag is
		// cleared in the completion callback on both success and failure.
		if (closed.get() || !metalsConnecting.compareAndSet(false, true)) {
			return;
		}

		try {
			httpClient.newWebSocketBuilder()
				.connectTimeout(Duration.ofSeconds(5))
				.buildAsync(URI.create(config.metalsWebSocketUrl), new MetalsWebSocketListener())
				.whenComplete((webSocket, throwable) -> {
					metalsConnecting.set(false);
					if (throwable != null) {
						recordFailure(Source.METALS, unwrapCompletionException(throwable));
						return;
					}
					// The service was closed while connecting, so the new socket is aborted
					// instead of being stored.
					if (closed.get()) {
						webSocket.abort();
						return;
					}
					metalsLastMessageAt.set(null);
					metalsConnectedAt.set(Instant.now());
					// Swaps in the new socket and aborts any earlier one, so at most one stream
					// stays live.
					WebSocket previous = metalsWebSocket.getAndSet(webSocket);
					if (previous != null && previous != webSocket) {
						previous.abort();
					}
				});
		} catch (Exception exception) {
			metalsConnecting.set(false);
			recordFailure(Source.METALS, exception);
		}
	}

	/**
	 * Reconnects when no socket exists, or when the stream is silent too long. Example:
	 * metalsStaleAfterMs 30000 and last message 31 s ago gives ageMs 31000 ≥ 30000, so the socket
	 * is aborted and reconnected. The compareAndSet avoids a second failure report if onClose or
	 * onError already cleared the socket.
	 */
	private void monitorMetalsStreamSafely() {
		try {
			if (closed.get()) {
				return;
			}
			WebSocket webSocket = metalsWebSocket.get();
			if (webSocket == null) {
				connectMetalsStream();
				return;
			}
			Instant lastMessage = metalsLastMessageAt.get();
			Instant lastActivity = lastMessage != null ? lastMessage : metalsConnectedAt.get();
			if (lastActivity == null) {
				return;
			}
			// Drop and reconnect a stream that has gone silent for too long.
			long ageMs = Math.max(0L, Duration.between(lastActivity, Instant.now()).toMillis());
			if (ageMs >= config.metalsStaleAfterMs) {
				if (metalsWebSocket.compareAndSet(webSocket, null)) {
					webSocket.abort();
					recordFailure(Source.METALS, new IllegalStateException("XAU/XAG 即時串流超過 " + config.metalsStaleAfterMs + " 毫秒未收到資料"));
				}
				connectMetalsStream();
			}
		} catch (Exception exception) {
			recordFailure(Source.METALS, exception);
		}
	}

	private void applyMetalUpdate(MetalUpdate update) {
		// Activity time and the failure reset are recorded before the symbol lookup, so messages
		// for unselected metals still keep the watchdog satisfied.
		Instant receivedAt = Instant.now();
		metalsLastMessageAt.set(receivedAt);
		metalsFailures.set(0);
		MarketDefinition definition = config.metalMarkets.stream()
			.filter(market -> market.symbol.equals(update.symbol))
			.findFirst()
			.orElse(null);
		if (definition == null) {
			return;
		}

		state.updateAndGet(old -> {
			Map<String, Quote> merged = old.quotesByKey();
			Quote previous = merged.get(key(Source.METALS, definition.symbol));
			// The quote carries the message's event time, while metalsLastSuccess records the
			// local receive time.
			merged.put(key(Source.METALS, definition.symbol), new Quote(
				definition.symbol,
				definition.label,
				update.price,
				direction(previous, update.price),
				Source.METALS,
				update.updatedAt
			));
			return new State(orderedQuotes(merged), old.cryptoLastSuccess, receivedAt, old.cryptoError, null);
		});
	}

	private HttpResponse<String> send(HttpRequest request, String sourceName) throws Exception {
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any non-2xx status becomes an exception, so it is reported through recordFailure like a
		// network error.
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IllegalStateException(sourceName + "行情伺服器回傳 HTTP " + response.statusCode());
		}
		return response;
	}

	private List<Quote> mergeQuotes(
		State old,
		List<MarketDefinition> definitions,
		Map<String, BigDecimal> prices,
		Source source,
		Instant updatedAt
	) {
		// Starts from all existing quotes so metal quotes survive a crypto merge. If one selected
		// symbol is missing, the throw aborts the whole updateAndGet and the state stays
		// unchanged.
		Map<String, Quote> merged = old.quotesByKey();
		for (var market : definitions) {
			BigDecimal price = prices.get(market.symbol);
			if (price == null) {
				throw new IllegalStateException("行情回應缺少 " + market.symbol);
			}
			Quote previous = merged.get(key(source, market.symbol));
			merged.put(key(source, market.symbol), new Quote(
				market.symbol,
				market.label,
				price,
				direction(previous, price),
				source,
				updatedAt
			));
		}
		return orderedQuotes(merged);
	}

	/**
	 * Emits crypto quotes in config.markets order, then metals in config.metalMarkets order.
	 * Quotes for markets no longer configured are dropped, and the result is immutable.
	 */
	private List<Quote> orderedQuotes(Map<String, Quote> quotes) {
		List<Quote> ordered = new ArrayList<>(config.markets.size() + config.metalMarkets.size());
		appendOrdered(ordered, quotes, config.markets, Source.CRYPTO);
		appendOrdered(ordered, quotes, config.metalMarkets, Source.METALS);
		return List.copyOf(ordered);
	}

	private static void appendOrdered(
		List<Quote> target,
		Map<String, Quote> quotes,
		List<MarketDefinition> definitions,
		Source source
	) {
		for (var definition : definitions) {
			Quote quote = quotes.get(key(source, definition.symbol));
			if (quote != null) {
				target.add(quote);
			}
		}
	}

	private void recordFailure(Source source, Throwable throwable) {
		AtomicInteger counter = source == Source.CRYPTO ? cryptoFailures : metalsFailures;
		int failureCount = counter.incrementAndGet();
		String message = shortMessage(throwable);
		// Sets only the failing source's error and keeps quotes and last-success times, so the HUD
		// can show stale prices next to the error.
		state.updateAndGet(old -> source == Source.CRYPTO
			? new State(old.quotes, old.cryptoLastSuccess, old.metalsLastSuccess, message, old.metalsError)
			: new State(old.quotes, old.cryptoLastSuccess, old.metalsLastSuccess, old.cryptoError, message));

		// Log the first failure and then every 30th to avoid flooding the log.
		if (failureCount == 1 || failureCount % 30 == 0) {
			logger.warn("{} 行情更新失敗（第 {} 次）：{}",
				source == Source.CRYPTO ? "加密貨幣" : "XAU/XAG",
				failureCount,
				message);
		}
	}

	/**
	 * Expects a JSON array of objects with symbol and price fields. Other elements are skipped, so
	 * a missing symbol shows up later in mergeQuotes. BigDecimal keeps the decimal text exact, and
	 * a malformed price throws NumberFormatException.
	 */
	static Map<String, BigDecimal> parseBinancePrices(String body) {
		JsonElement root = JsonParser.parseString(body);
		if (!root.isJsonArray()) {
			throw new InvalidMarketResponse("Binance 行情回應不是 JSON 陣列");
		}
		JsonArray array = root.getAsJsonArray();
		Map<String, BigDecimal> prices = new HashMap<>();
		for (JsonElement element : array) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject object = element.getAsJsonObject();
			if (!object.has("symbol") || !object.has("price")) {
				continue;
			}
			prices.put(object.get("symbol").getAsString(), new BigDecimal(object.get("price").getAsString()));
		}
		return prices;
	}

	static MetalUpdate parseMetalStreamMessage(String body) {
		JsonElement root = JsonParser.parseString(body);
		if (!root.isJsonObject()) {
			throw new InvalidMarketResponse("XAU/XAG 串流訊息不是 JSON 物件");
		}
		JsonObject envelope = root.getAsJsonObject();
		// Accepts either a message wrapped in a data object or the bare payload.
		JsonObject data = envelope.has("data") && envelope.get("data").isJsonObject()
			? envelope.getAsJsonObject("data")
			: envelope;
		// s is the stream symbol, i the index price and E the event time in epoch milliseconds.
		if (!data.has("s") || !data.has("i") || !data.has("E")) {
			throw new InvalidMarketResponse("XAU/XAG 串流訊息缺少 symbol、index price 或時間");
		}
		String symbol = switch (data.get("s").getAsString()) {
			case "XAUUSDT" -> "XAU";
			case "XAGUSDT" -> "XAG";
			default -> throw new InvalidMarketResponse("不支援的金屬串流商品: " + data.get("s").getAsString());
		};
		BigDecimal price = new BigDecimal(data.get("i").getAsString());
		Instant updatedAt = Instant.ofEpochMilli(data.get("E").getAsLong());
		return new MetalUpdate(symbol, price, updatedAt);
	}

	/**
	 * The first quote is FLAT. An unchanged price keeps the previous direction, so an indicator
	 * persists until the price moves: 100 to 101 gives UP, then 101 to 101 stays UP.
	 */
	private static Direction direction(Quote previous, BigDecimal current) {
		if (previous == null) {
			return Direction.FLAT;
		}
		int comparison = current.compareTo(previous.price);
		if (comparison > 0) {
			return Direction.UP;
		}
		if (comparison < 0) {
			return Direction.DOWN;
		}
		return previous.direction;
	}

	private static HttpRequest request(URI uri) {
		return HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(5))
			.header("Accept", "application/json")
			.header("User-Agent", "MarketPulse-HUD/1.3")
			.GET()
			.build();
	}

	private static URI buildTickerUri(MarketHudConfig config) {
		// LinkedHashMap keeps catalog order and removes duplicates. Configured symbols missing
		// from the catalog are appended after it.
		Map<String, MarketDefinition> requestedMarkets = new LinkedHashMap<>();
		for (MarketDefinition market : MarketCatalog.cryptoMarkets()) {
			requestedMarkets.put(market.symbol, market);
		}
		for (MarketDefinition market : config.markets) {
			requestedMarkets.putIfAbsent(market.symbol, market);
		}
		// Produces a JSON array such as ["A","B"], which is URL-encoded into the query. With no
		// markets at all, orElseThrow fails the constructor.
		String symbolsJson = requestedMarkets.values().stream()
			.map(market -> "\"" + market.symbol + "\"")
			.reduce((left, right) -> left + "," + right)
			.map(value -> "[" + value + "]")
			.orElseThrow();
		String encodedSymbols = URLEncoder.encode(symbolsJson, StandardCharsets.UTF_8);
		return URI.create(config.apiBaseUrl + "/api/v3/ticker/price?symbols=" + encodedSymbols);
	}

	/**
	 * Prefixing the source keeps a symbol used by both feeds from colliding in the quote map.
	 */
	private static String key(Source source, String symbol) {
		return source.name() + ":" + symbol;
	}

	private static String shortMessage(Throwable throwable) {
		String message = throwable.getMessage();
		return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
	}

	/**
	 * buildAsync failures arrive wrapped in a CompletionException; the cause carries the useful
	 * message.
	 */
	private static Throwable unwrapCompletionException(Throwable throwable) {
		return throwable.getCause() == null ? throwable : throwable.getCause();
	}

	public enum Direction {
		UP,
		DOWN,
		FLAT
	}

	public enum Source {
		CRYPTO,
		METALS
	}

	public record Quote(String symbol, String label, BigDecimal price, Direction direction, Source source, Instant updatedAt) {
		/**
		 * Every component is required, so a Quote always has a price, direction and time to
		 * display.
		 */
		public Quote {
			Objects.requireNonNull(symbol);
			Objects.requireNonNull(label);
			Objects.requireNonNull(price);
			Objects.requireNonNull(direction);
			Objects.requireNonNull(source);
			Objects.requireNonNull(updatedAt);
		}
	}

	/**
	 * Last-success times stay null until that source first succeeds. An error is cleared to null
	 * by that source's next success.
	 */
	public record State(
		List<Quote> quotes,
		Instant cryptoLastSuccess,
		Instant metalsLastSuccess,
		String cryptoError,
		String metalsError
	) {
		private static State connecting() {
			return new State(List.of(), null, null, null, null);
		}

		/**
		 * Returns a fresh mutable map, so merges can edit it without touching the published
		 * snapshot.
		 */
		private Map<String, Quote> quotesByKey() {
			Map<String, Quote> result = new HashMap<>();
			for (Quote quote : quotes) {
				result.put(key(quote.source, quote.symbol), quote);
			}
			return result;
		}
	}

	record MetalUpdate(String symbol, BigDecimal price, Instant updatedAt) {
	}

	private static final class InvalidMarketResponse extends IllegalArgumentException {
		private InvalidMarketResponse(String message) {
			super(message);
		}
	}

	private final class MetalsWebSocketListener implements WebSocket.Listener {
		/**
		 * Holds text fragments until a frame marked last arrives. One listener is created per
		 * connection, so fragments never mix across sockets.
		 */
		private final StringBuilder messageBuffer = new StringBuilder();

		@Override
		public void onOpen(WebSocket webSocket) {
			// Each callback requests exactly one more message; if one omitted request(1), the
			// stream would stall.
			webSocket.request(1);
		}

		@Override
		public CompletableFuture<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			String completeMessage = null;
			synchronized (messageBuffer) {
				messageBuffer.append(data);
				if (last) {
					completeMessage = messageBuffer.toString();
					messageBuffer.setLength(0);
				}
			}
			if (completeMessage != null) {
				try {
					// A bad message records a metals error but keeps the connection open.
					applyMetalUpdate(parseMetalStreamMessage(completeMessage));
				} catch (Exception exception) {
					recordFailure(Source.METALS, exception);
				}
			}
			webSocket.request(1);
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public CompletableFuture<?> onPing(WebSocket webSocket, ByteBuffer message) {
			webSocket.request(1);
			// The pong echoes the ping payload.
			return webSocket.sendPong(message);
		}

		@Override
		public CompletableFuture<?> onPong(WebSocket webSocket, ByteBuffer message) {
			webSocket.request(1);
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public CompletableFuture<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Reports only while the service is open and this socket is still current. The cleared
			// field makes the next watchdog run reconnect.
			if (!closed.get() && metalsWebSocket.compareAndSet(webSocket, null)) {
				recordFailure(Source.METALS, new IllegalStateException("XAU/XAG 即時串流已中斷（" + statusCode + "）" + reason));
			}
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			if (!closed.get() && metalsWebSocket.compareAndSet(webSocket, null)) {
				recordFailure(Source.METALS, error);
			}
		}
	}
}
