package se.zenmelia.phantom.client;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;

/**
 * A static factory for {@link UITweaks}. The tweaks are stored in the look and feel's
 * {@link UIDefaults} together with a key made of the look and feel name, the scale and the accent
 * color. If the stored key matches the requested one, the stored tweaks are reused; otherwise a
 * scaler is created, the defaults are scaled and new tweaks are stored and applied.
 */
class LafTweakFactory {

	final UIDefaults defaults;
	final String key;

    private UIScaler tweaker;
    final double scale;
    private boolean windows;
    
    /**
     * Fetch the already stored instance of {@link UITweaks} for the look and feel and scale, or
     * create, store and apply a new one.
     * 
     * @param laf The current look and feel
     * @param currentScale Scaling factor for the look and feel
     * @param isRestartIgnored Passed on to the created scaler
     * 
     * @return The tweaks for the look and feel and scale
     */
    static synchronized UITweaks getTweaks(LookAndFeel laf, double currentScale, boolean isRestartIgnored) {

        UIDefaults defaults = laf.getDefaults();
        // For Metal at scale 1.5, the key is "metal (scale 150.0)". An accent color, if set, is
        // appended after a tab.
        String requestedUiPlaf = (laf.getName() + " (scale " + (currentScale*100d) + ')').toLowerCase();
        if (ScaledUIDefaults.accentColor != null) {
        	requestedUiPlaf = requestedUiPlaf + '\t' + ScaledUIDefaults.accentColor;
        }
        
        UITweaks uiTweaks;
        
        // When the key matches, the stored tweaks are reused and the defaults are not scaled
        // again. Synchronization keeps two callers from building at once.
        if (requestedUiPlaf.equals(defaults.get("np.ui"))) {
            uiTweaks = (UITweaks) defaults.get("np.tweaks");
        } else {
            LafTweakFactory factory = new LafTweakFactory(defaults, currentScale, isRestartIgnored, requestedUiPlaf);
            uiTweaks = factory.build();
        }
        
    	return uiTweaks;
}

	
	/**
	 * Stores the key in the <i>defaults</i> and creates the scaler that fits the look and feel named
	 * in the key.
	 * 
	 * @param defaults The defaults of the look and feel used
	 * @param scale The scaling factor to apply, later
	 * @param isRestartIgnored Passed on to the scaler
	 * @param requestedUiPlaf The key describing look and feel and scale
	 */
    private LafTweakFactory(UIDefaults defaults, double scale, boolean isRestartIgnored, String requestedUiPlaf) {
		this.defaults = defaults;
		this.key = requestedUiPlaf;
		this.scale = scale;
        // The key is stored before scaling, so later calls with the same key reuse the result.
        defaults.put("np.ui", requestedUiPlaf);
        // The scaler is chosen by substring of the lowercased key. "windows" is checked first, and
        // "classic" picks that variant. Metal and Nimbus get ScaledTheme, everything else gets the
        // plain UIScaler.
        if (requestedUiPlaf.contains("windows")) {
            this.tweaker = new ScaledUIDefaults(requestedUiPlaf, defaults, scale, requestedUiPlaf.contains("classic"));
			windows = true;
        } else {
        	windows = requestedUiPlaf.contains("metal");
            this.tweaker =  windows || requestedUiPlaf.contains("nimbus") 
            												? new ScaledTheme(requestedUiPlaf, defaults, scale)
            												: new UIScaler(requestedUiPlaf, defaults, scale);
        }
        this.tweaker.scalingEnabled = isRestartIgnored;
    }

	/**
	 * Scales the defaults, stores the new {@link UITweaks} in them and applies the tweaks.
	 * 
	 * @return The new tweaks.
	 */
	private UITweaks build() {
        // Order matters: the defaults are scaled before tweaks are created from them, and the
        // tweaks are stored before icons are measured and the tweaks applied. The scaler is not
        // kept.
        tweaker.applyScaling();
        UITweaks tweaks = tweaker.createTweaks();
        defaults.put("np.tweaks", tweaks);
        
        tweaker.measureIcons();
        tweaker = null;
        
        tweaks.apply();
        
        return tweaks;
	}

}
