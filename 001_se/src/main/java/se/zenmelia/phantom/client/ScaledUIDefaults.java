/*
 * Adds this application's rules on top of the UIScaler defaults pass: menu margins, option-pane
 * icons, themed check and radio icons, font substitution and an accent color. Three factors are in
 * play: the base scale, the effective scale from Plaf, and a font scale that is 0 when unused.
 * applyScaling and applyOverrides run the base passes before adjusting. scaleFont, scaleNumber and
 * scaleIcon pick a factor per key and hand some keys to the base class.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

class ScaledUIDefaults extends UIScaler {
    private static final String[] SCALED_PREFIXES =
            {"ScrollBar.", "InternalFrame.", "Menu.", "MenuBar.", "MenuItem.", "CheckBoxMenuItem.", "RadioButtonMenuItem."};

    private static final String[] ICON_NAMES = {"error", "warning", "question", "information"};
    private static HashSet<String> FONT_KEYS = new HashSet<>(Arrays.asList(
            new String[] {"CheckBox.font", "CheckBoxMenuItem.acceleratorFont", "CheckBoxMenuItem.font", "InternalFrame.titleFont", "Menu.font",
                    "Menu.acceleratorFont", "MenuBar.font", "MenuItem.acceleratorFont", "MenuItem.font", "Menu.acceleratorFont", "PasswordField.font",
                    "PopupMenu.font", "ProgressBar.font", "RadioButton.font", "RadioButtonMenuItem.acceleratorFont", "RadioButtonMenuItem.font",
                    "ScrollPane.font", "Slider.font", "Spinner.font", "TableHeader.font"}));
    /**
     * The cache is static, so scaled option-pane icons are shared by all instances and keyed by
     * name plus pixel size.
     */
    private static final HashMap<String, ImageIcon> iconCache = new HashMap<>();

    static Color accentColor;

    private final double effectiveScale;
    private final double fontScale;
    private final HashMap<Font, Font> derivedFonts;
    private final boolean useNativeIcons;
    private final Font optionPaneFont;
    private final Color controlColor;

    ScaledUIDefaults(String lookAndFeel, UIDefaults defs, double userScale, boolean keepIcons) {
        super(lookAndFeel, defs, userScale);

        this.derivedFonts = new HashMap<>();
        this.useNativeIcons = keepIcons;

        effectiveScale = Plaf.getEffectiveScaling();
        // The font scale is 0 when the Java 9 flag is set or system scaling is at most 1;
        // otherwise it is the user scale divided by system scaling, so user 2.0 on system 1.25
        // gives 1.6. A value of 0 means later code falls back to effectiveScale.
        fontScale = Plaf.isJava_9 || Plaf.getSystemScaling() <= 1 ? 0 : userScale / Plaf.getSystemScaling();

        optionPaneFont = defs.getFont("OptionPane.font");
        controlColor = defs.getColor("control");
    }

    @Override
    void applyScaling() {
        super.applyScaling();
        // Every default whose color equals the control color is set to the accent color, wrapped
        // as a ColorUIResource. Nothing changes if either color is missing or the two are equal.
        if (accentColor != null && controlColor != null && !accentColor.equals(controlColor)) {
            ColorUIResource value = new ColorUIResource(accentColor);
            for (Object key : defaults.keySet()) {
                Color v = defaults.getColor(key);
                if (controlColor.equals(v)) {
                    storeValue(key, v, value);
                }
            }
        }
    }

    @Override
    void applyOverrides() {
        super.applyOverrides();

        if (scalingEnabled) {
            // Margins are added only if the base pass stored none; scale 1.5 gives 2-pixel item
            // margins and 3-pixel menu margins.
            if (!scaledValues.containsKey("MenuItem.margin")) {
                int space = (int) Math.round(scale);
                Insets margins = new Insets(space, space, space, space);
                putValue("MenuItem.margin", margins);
            }

            if (!scaledValues.containsKey("Menu.margin")) {
                int space = (int) Math.round(2 * scale);
                Insets margins = new Insets(space, space, space, space);
                putValue("Menu.margin", margins);
            }
        }

        // When Java does not scale itself, the dashed focus-rectangle width and height are stored
        // as twice the X and Y gaps. Any exception skips the rest of this step.
        if (!Plaf.isJavaScalingEnabled()) {
            try {
                int m = UIManager.getInt("Button.dashedRectGapX");
                storeValue("Button.dashedRectGapWidth", m, m * 2);
                m = UIManager.getInt("Button.dashedRectGapY");
                storeValue("Button.dashedRectGapHeight", m, m * 2);
            } catch (Throwable ex) {
            }
        }

        if (useNativeIcons && scale != 1) {
            // Make the title buttons square
            Object height = scaledValues.get("InternalFrame.titleButtonHeight");
            scaledValues.put("InternalFrame.titleButtonWidth", height);
        }

        // Icons are never smaller than 32 pixels: scale 1.25 gives ceil(40) = 40, and scale 0.8
        // stays at 32.
        int iconSize = Math.max(32, (int) Math.ceil(32 * scale));
        ClassLoader cl = this.getClass().getClassLoader();
        for (String name : ICON_NAMES) {
            String key = "OptionPane." + name + "Icon";
            String iconKey = name + iconSize;
            ImageIcon img = iconCache.get(iconKey);
            // On a cache miss the PNG is loaded from the classpath, scaled smoothly and cached. A
            // missing or empty image is reported, and that key keeps its old value.
            if (img == null) {
                URL url = cl.getResource(name + ".png");
                if (url == null || (img = new ImageIcon(url)).getIconWidth() <= 0) {
                    System.err.println("Failed loading system icon " + name);
                    continue;
                }
                Image scaledImg = img.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_SMOOTH);

                img.setImage(scaledImg);
                iconCache.put(iconKey, img);
            }
            putValue(key, img);
            defaults.put(key, img);
        }
    }

    @Override
    Font scaleFont(Object key, Font f) {
        String name = key.toString();
        Font font = tahomaFallbackFont(name, f);

        // With a font scale set, FONT_KEYS wins over the accelerator test, so
        // CheckBoxMenuItem.acceleratorFont follows fontScale. Without a font scale, that key goes
        // to the base class, and keys matching neither test follow effectiveScale.
        if (fontScale != 0 && FONT_KEYS.contains(name)) {
            return isUnitScale(fontScale) ? f : deriveScaledFont(font, fontScale);
        } else {
            if (isAcceleratorFontKey(name)) {
                return super.scaleFont(key, font);
            }
            return isUnitScale(effectiveScale) ? font : deriveScaledFont(font, effectiveScale);
        }
    }

    private Font tahomaFallbackFont(String key, Font f) {
        // Tahoma fonts, except Panel.font, are replaced by the option-pane font at the same size.
        // The result is cached per source font, so repeated keys share one FontUIResource. This
        // applies only while scaling is on and native icons are off.
        if (useTahomaFallback() && "Tahoma".equals(f.getFamily()) && !key.equals("Panel.font")) {
            Font rv = derivedFonts.get(f);
            if (rv == null) {
                rv = new FontUIResource(optionPaneFont.deriveFont((float) f.getSize()));
                derivedFonts.put(f, rv);
            }
            return rv;
        }
        return f;
    }

    private static boolean isAcceleratorFontKey(String name) {
        return (!name.startsWith("MenuItem.") && name.endsWith(".acceleratorFont")) ||
                name.equals("ColorChooser.font") || name.equals("TextArea.font");
    }

    @Override
    Number scaleNumber(Object key, Number prop) {
        String name = key.toString();
        // For example, a gap of 2 at scale 2 gives round(2 * 3 * 0.5) = 3.
        if (name.startsWith("Button.dashedRectGap")) {
            // Halfway between the unscaled and the scaled value
            return (int) Math.round(prop.intValue() * (1 + scale) * 0.5);
        }

        for (String pfx : SCALED_PREFIXES) {
            if (name.startsWith(pfx)) {
                return scaleNumberTo(key, prop, fontScale != 0 ? fontScale : effectiveScale).intValue();
            }
        }

        return super.scaleNumber(key, prop);
    }

    @Override
    Icon scaleIcon(Object key, Icon orig) {
        String name = key.toString();
        // The checks run in order. Internal-frame icons, and arrow icons when native icons are
        // kept, stay as they are. Windows icon-factory icons are scaled or wrapped by name.
        // UIResource and ImageIcon icons that are not skin icons go to the base class, except Tree
        // icons under a font scale. Any other icon is scaled directly.
        if (name.startsWith("InternalFrame.")) {
            return orig;
        }
        if (useNativeIcons && name.endsWith(".arrowIcon")) {
            return orig;
        }

        double ds = fontScale == 0 ? effectiveScale : fontScale;
        String className = orig.getClass().getName();
        if (className.contains("WindowsIconFactory")) {
            if(className.endsWith("VistaMenuItemCheckIcon")) {
                return orig;
            }
            // Native Windows icons use ds, except check box and radio icons, which use the plain
            // scale. Otherwise the icon is wrapped by name, and arrow and radio icons use the
            // plain scale under the Java 9 flag.
            return useNativeIcons ? scaleIconTo(key, orig, !name.equals("CheckBox.icon") && !name.equals("RadioButton.icon") ? ds : scale) :
                    wrapNamedIcon(name, orig, Plaf.isJava_9 && (name.endsWith(".arrowIcon") || name.equals("RadioButton.icon")) ? scale : ds);
        }

        if ((orig instanceof UIResource || orig instanceof ImageIcon) && !className.contains("SkinIcon")) {
            return name.startsWith("Tree.") && fontScale != 0 ? scaleIconTo(key, orig, scale) : super.scaleIcon(key, orig);
        }

        // Tree icons use the font scale only when native icons are off; every other icon here uses
        // the effective scale.
        return !useNativeIcons && name.startsWith("Tree.") && fontScale != 0 ? scaleIconTo(key, orig, fontScale) : scaleIconTo(key, orig, effectiveScale);
    }

    @Override
    Icon scaleIconTo(Object key, Icon orig, double ds) {
        String name = key.toString();
        int type = ThemedCheckIcon.iconTypeOf(name, useNativeIcons);
        // Themed kinds always use the full scale. CheckBox.icon is wrapped even at unit scale, and
        // appliedScale records the factor actually used.
        if (type != 0) {
            ds = scale;
        }

        if (isUnitScale(ds) && !name.equals("CheckBox.icon")) {
            return orig;
        }
        appliedScale = ds;
        return type != 0 ? new ThemedCheckIcon(useNativeIcons, type, orig, ds) : new ScaledIcon(orig, ds);
    }

    private Icon wrapNamedIcon(String name, Icon orig, double scale) {
        int type = ThemedCheckIcon.iconTypeOf(name, useNativeIcons);
        if (type != 0) {
            // Here the parameter shadows the field, and themed kinds switch to the field's full
            // scale.
            scale = this.scale;
        }

        if (isUnitScale(scale) && !name.equals("CheckBox.icon")) {
            return orig;
        }
        appliedScale = scale;

        return type != 0 ? new NamedCheckScaledIcon(useNativeIcons, name, type, orig, scale) :
                       new LookAndFeelIcon(name, orig, scale);
    }

    private boolean useTahomaFallback() {
        return scalingEnabled && !useNativeIcons;
    }
}
