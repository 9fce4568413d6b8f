package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.plaf.UIResource;

/**
 * Temporary instance that adapts, examines and adjusts default values for a single Look & Feel.
 */
class UIScaler {
   /**
    * The Look & Feel name.
    */
   final String lookAndFeelName;

   /**
    * Standard Swing user interface defaults that are about to be applied.
    */
   final UIDefaults defaults;

   /**
    * The overall scaling factor that is applied.
    */
   final double scale;

   /**
    * The scaled checkbox width.
    */
   int checkBoxIconSize;

   /**
    * The scaled radiobox width.
    */
   int radioIconSize;

   /**
    * Whether scaling is enabled.
    */
   boolean scalingEnabled = true;

   /**
    * Set when the scaler runs inside a look and feel's own defaults.
    */
   boolean fromLookAndFeel;

   /**
    * The overridden or scaled defaults.
    */
   final HashMap<Object, Object> scaledValues = new HashMap<>();
   double appliedScale;

   /** Key suffixes of numbers that should be scaled. */
   private static final String[] scaledKeySuffixes = {"width", "height", "indent", "size", "gap"};

   /** Key prefixes of dimensions that should be scaled. */
   private static final String[] scaledKeyPrefixes = {"Slider.", "ColorChooser.swatches"};

   /**
    * Creates this temporary instance.
    */
   UIScaler(String lookAndFeelName, UIDefaults defaults, double scale) {
      this.lookAndFeelName = lookAndFeelName;
      this.defaults = defaults;
      this.scale = scale;
   }

   /**
    * Associates the given value for the specified key.
    */
   void putValue(Object key, Object value) {
      storeValue(key, null, value);
   }

   /**
    * Associates the given value for the specified key.
    */
   void storeValue(Object key, Object prevValue, Object newValue) {
      // prevValue is only looked up and never used afterwards; only the new value is recorded.
      assert newValue != null : "changed " + key + " value==null";
      if (prevValue == null && newValue == null) {
         return;
      } else if (prevValue == null) {
         prevValue = defaults.get(key);
      }
      scaledValues.put(key, newValue);
   }

   /**
    * Applies UI scaling as appropriate.
    */
   void applyScaling() {
      if (Plaf.isJavaScalingEnabled()) {
         scaleRowHeight();
         scaleEntries();
         applyOverrides(); // Make UI specific changes to current theme
      }
   }

   /**
    * Scales the font entries only.
    */
   void scaleFonts() {
      for (Map.Entry entry : defaults.entrySet()) {
         Object value = entry.getValue();
         if (value instanceof UIDefaults.ActiveValue) {
            value = ((UIDefaults.ActiveValue)value).createValue(defaults);
         } else if (value instanceof UIDefaults.LazyValue) {
            value = ((UIDefaults.LazyValue)value).createValue(defaults);
         }
         if (value instanceof Font) {
            scaleValue(entry.getKey(), value);
         }
      }
   }

   /**
    * Scales row height of standard UI components.
    */
   void scaleRowHeight() {
      if (scalingEnabled) {
         // 19 is the unscaled tree row height; at scale 1.5 it becomes 29.
         putValue("Tree.rowHeight", Math.round(19.0 * scale));
      }
   }

   /**
    * Changes all known default entries (dimensions, fonts, icons, etc) to match relative scaling.
    */
   void scaleEntries() {
      for (Map.Entry entry : defaults.entrySet()) {
         scaleValue(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Applies a variety of local Look & Feel-specific modifications.
    */
   void applyOverrides() {
      if (!scalingEnabled) {
         return;
      }
      putValue("Tree.paintLines", false);

      blendColorDefault("Table.gridColor", "Table.background");
   }

   /**
    * Inspects and caches icon measurement data.
    */
   final void measureIcons() {
      checkBoxIconSize = scaledIconWidth("CheckBox.icon");
      radioIconSize = scaledIconWidth("RadioButton.icon");
   }

   /**
    * Returns a new overrides mechanism for current UI defaults.
    */
   final UITweaks createTweaks() {
      return new UITweaks(scaledValues, checkBoxIconSize, radioIconSize);
   }

   /**
    * Changes the default Look & Feel value to match relative scaling.
    */
   void scaleValue(Object key, Object value) {
      if (value instanceof UIDefaults.ActiveValue) {
         // Lazy and active defaults are created first, so their real type can decide how they are
         // scaled.
         value = ((UIDefaults.ActiveValue)value).createValue(defaults);
      } else if (value instanceof UIDefaults.LazyValue) {
         value = ((UIDefaults.LazyValue)value).createValue(defaults);
      }
      // This is reset for each entry. Scaling helpers set it only when they actually change a
      // value.
      appliedScale = 0; // No scaling applied by default
      Object scaledValue;
      if (value instanceof Font) {
         scaledValue = scaleFont(key, (Font)value);
      } else if (value instanceof Icon) {
         scaledValue = scaleIcon(key, (Icon)value);
      } else if (value instanceof Dimension) {
         scaledValue = scaleDimension(key, (Dimension)value);
      } else if (value instanceof Number) {
         scaledValue = scaleNumber(key, (Number)value);
      } else if (value instanceof Insets) {
         scaledValue = scaleInsets(key, (Insets)value);
      } else {
         // Unsupported types get no stored entry at all. Supported types always get one, even when
         // the value is unchanged.
         return; // Cannot scale this value, ignore
      }
      storeValue(key, value, scaledValue);
   }

   /**
    * Scales the given component font if not already scaled.
    */
   Font scaleFont(Object key, Font f) {
      // Fonts are left unchanged at unit scale, when already wrapped, or when not a UIResource, so
      // fonts set by the application are not scaled.
      return isUnitScale(scale) || (f instanceof ScaledFont) || !(f instanceof UIResource) ? f : deriveScaledFont(f, appliedScale = scale);
   }

   /**
    * Scales the given icon if not already scaled.
    */
   Icon scaleIcon(Object key, Icon icon) {
      return isUnitScale(scale) || (icon instanceof NpIcon) || !(icon instanceof UIResource) ? icon : scaleIconTo(key, icon, appliedScale = scale);
   }

   /**
    * Scales the given component dimension if not already scaled.
    */
   Dimension scaleDimension(Object key, Dimension size) {
      if (!isUnitScale(scale)) {
         int targetWidth = (int)Math.round(size.width * scale);
         // Only the arrow button width is scaled here; its height stays as it was.
         if ("Spinner.arrowButtonSize".equals(key)) {
            appliedScale = scale;
            return new Dimension(targetWidth, size.height);
         } else if ((size instanceof UIResource) || startsWithAny(key, scaledKeyPrefixes)) {
            return new ScaledDimension(size, appliedScale = scale);
         }
      }
      return size;
   }

   /**
    * Scales the icon to the indicated factor, but only if needed.
    */
   Icon scaleIconTo(Object key, Icon icon, double factorToApply) {
      return isUnitScale(factorToApply) ? icon : new ScaledIcon(icon, appliedScale = factorToApply);
   }

   /**
    * Wraps the font with an instance that returns the specified scaling.
    */
   Font deriveScaledFont(Font f, double factorToApply) {
      return isUnitScale(factorToApply) ? f : new ScaledFont(f, appliedScale = factorToApply);
   }

   /**
    * Scales the specified default, normally by scaling integer and long values.
    *
    * @param number The component metric to scale
    * @param key Metric key for special cases
    * @return The scaled value
    */
   Number scaleNumber(Object key, Number number) {
      return scaleNumberTo(key, number, scale);
   }

   /**
    * Wraps scalable borders and paddings.
    *
    * @param insets The original value
    * @param key Inset key for special cases
    * @return The new or existing insets
    */
   Insets scaleInsets(Object key, Insets insets) {
      if (isUnitScale(scale) || !(insets instanceof UIResource)) {
         return insets;
      }

      // Spinner arrow insets are left unscaled.
      return "Spinner.arrowButtonInsets".equals(key) ? insets : new ScaledInsets(insets, appliedScale = scale);
   }

   /**
    * Returns a value scaled with the given factor, but only if needed.
    */
   Number scaleNumberTo(Object key, Number value, double factorToApply) {
      if (!(value instanceof Integer) && !(value instanceof Long)) {
         return value;
      } else if (isUnitScale(factorToApply)) {
         return value;
      } else if (endsWithAny(key, scaledKeySuffixes)) {
         return (int)Math.round(value.intValue() * (appliedScale = factorToApply));
      } else {
         return value;
      }
   }

   /**
    * Blends entry key into specified default.
    */
   private void blendColorDefault(String keyTarget, String keyBlend) {
      Color val1 = defaults.getColor(keyTarget);
      Color val2 = defaults.getColor(keyBlend);
      if (val1 != null && val2 != null) {
         // The grid color keeps 25% of its own value, for example red 200 over 40 gives
         // (200*25+40*75)/100 = 80.
         storeValue(keyTarget, val1, blendColor(val1, val2, 25));
      }
   }

   /**
    * Returns the icon width scaled by the larger of the Java 2D and system scaling.
    *
    * @param keyTarget Default icon key
    * @return The scaled width, or -1 if unknown
    */
   int scaledIconWidth(String keyTarget) {
      int size = -1;
      Object o = defaults.get(keyTarget);
      if (o instanceof Icon) {
         Icon icon = (Icon)o;
         // This local scale hides the field. The icon width uses the system or Java 2D scaling
         // instead, for example 13 at 1.5 gives 20.
         double scale = Math.max(Plaf.java2D_UIScale, Plaf.getSystemScaling());
         size = (int)Math.round(icon.getIconWidth() * scale);
      }
      return size;
   }

   /**
    * Returns true if the key name ends with any of these suffixes.
    *
    * @param key The key to examine
    * @param suffixes The acceptable text
    * @return true if matching
    */
   static boolean endsWithAny(Object key, String[] suffixes) {
      String text = key.toString().toLowerCase(); // For example: "Panel.insets" or "ComboBox.ipadx"
      for (String tag : suffixes) {
         if (text.endsWith(tag)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true if the key name starts with any of these prefixes.
    *
    * @param key The key to examine
    * @param prefixes The acceptable text
    * @return true if matching
    */
   static boolean startsWithAny(Object key, String[] prefixes) {
      String text = key.toString(); // For example: "InternalFrame.titleFont" or "ColorChooser.panels"
      for (String tag : prefixes) {
         if (text.startsWith(tag)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns true if the given scale can be considered 1x.
    *
    * @param scale The scale factor
    * @return true if unit scale
    */
   static boolean isUnitScale(double scale) {
      final double epsilon = 0.001; // Example: 1.000764
      // Scales within 0.001 of 1 count as unit scale and are not applied, which avoids wrapping
      // values for rounding noise.
      return Math.abs(scale - 1) < epsilon;
   }

   /**
    * Returns a color mixing the specified colors.
    *
    * @param col1 First color
    * @param col2 Second color
    * @param percent % of first color to use
    * @return The color to use
    */
   static Color blendColor(Color col1, Color col2, int percent) {
      // percent is expected to be 0 to 100, keeping each channel within 0 to 255. Integer division
      // truncates the result.
      int percent2 = 100 - percent;
      return new Color(
         (col1.getRed() * percent + col2.getRed() * percent2) / 100,
         (col1.getGreen() * percent + col2.getGreen() * percent2) / 100,
         (col1.getBlue() * percent + col2.getBlue() * percent2) / 100);
   }
}
