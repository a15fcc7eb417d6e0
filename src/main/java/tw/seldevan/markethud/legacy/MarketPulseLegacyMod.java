/*
 * Declares the client-side-only Forge mod for Minecraft 1.12.1, accepting any remote version, and
 * starts LegacyMarketClient during Forge initialization.
 */
package tw.seldevan.markethud.legacy;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;

@Mod(
    modid = MarketPulseLegacyMod.MOD_ID,
    name = MarketPulseLegacyMod.NAME,
    version = MarketPulseLegacyMod.VERSION,
    clientSideOnly = true,
    acceptableRemoteVersions = "*",
    acceptedMinecraftVersions = "[1.12.1]"
)
public final class MarketPulseLegacyMod {

    public static final String MOD_ID = "market_hud";
    public static final String NAME = "MarketPulse HUD";
    public static final String VERSION = "1.4.0+mc1.12.1";

    @Mod.EventHandler
    public void initialize(FMLInitializationEvent event) {
        // Initialization runs only when the event reports the client side.
        if (event.getSide().isClient()) {
            LegacyMarketClient.initialize();
        }
    }
}
