/*
 * Sets up the mod at client start: loads the config from the Fabric config directory, builds the
 * price service and HUD renderer around that one shared config object, registers the HUD layer and
 * two key bindings, then starts price fetching. The settings screen edits the same config, and its
 * close callback saves the file and tells the price service the selection changed.
 */
package tw.seldevan.markethud.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MarketHudClient implements ClientModInitializer {
    public static final String MOD_ID = "market_hud";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private MarketPriceService priceService;

    @Override
    public void onInitializeClient() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve("market-hud.json");
        MarketHudConfig config = MarketHudConfig.load(configPath, LOGGER);
        priceService = new MarketPriceService(config, LOGGER);
        MarketHudRenderer renderer = new MarketHudRenderer(config, priceService);

        // Attached before the vanilla chat element, so chat is drawn over the panel.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "prices"),
                (graphics, deltaTracker) -> renderer.render(graphics)
        );

        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "controls"));
        KeyMapping toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.market_hud.toggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, category));
        KeyMapping settingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.market_hud.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, category));

        // Each loop drains every press queued since the last tick, so none fires late; H flips
        // panel visibility and B opens the settings screen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (toggleKey.consumeClick()) {
                renderer.toggle();
            }
            while (settingsKey.consumeClick()) {
                // Settings open only when no other screen is showing, so B does nothing while a
                // menu or chat is open.
                if (client.screen == null) {
                    client.setScreen(new MarketSettingsScreen(null, config, () -> {
                        config.save(configPath, LOGGER);
                        priceService.selectionChanged();
                    }));
                }
            }
        });

        // Started only after the renderer, HUD layer and key handlers that use it are registered.
        priceService.start();
        LOGGER.info("MarketPulse HUD 已啟動；加密貨幣每 {} 毫秒更新，XAU/XAG 使用每秒即時串流",
                config.updateIntervalMs);
    }
}
