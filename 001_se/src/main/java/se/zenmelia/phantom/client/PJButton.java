/*
 * A Swing button that installs a UI or client property suited to the current look and feel each
 * time updateUI runs, including once more at the end of construction. Buttons built as
 * non-focusable stop requesting focus, drop out of focus traversal and may get their model
 * wrapped. setTextAndMnemonic keeps its own copy of the text, which getText2 returns ahead of the
 * JButton text, and the static getText2 uses that copy only under Nimbus.
 */
package se.zenmelia.phantom.client;

import java.awt.Insets;
import java.lang.reflect.Constructor;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;

/**
 * Button that picks a fitting UI for the installed LookAndFeel: Nimbus overrides, a custom UI for Metal,
 * bevel buttons on Mac and a custom UI loaded by reflection for Windows.
 */
public class PJButton extends JButton {

  /**
   * Resolved by reflection on first use under Windows and then shared by every button.
   */
  private static Constructor<?> windowsUiConstructor;
  private final FontManager fontManager;
  private final boolean nonFocusable;
  private String text; // if set overrides text set from JButton.setText

  /**
   * One static map shared by all instances and passed to Nimbus as per-component overrides.
   */
  private static final UIDefaults nimbusOverrides = new UIDefaults();
  static {
    nimbusOverrides.put("Button.contentMargins", new Insets(5, 3, 5, 3));
  }

  public PJButton() {
    this(FontManager.getInstance(), null, null, false);
  }

  public PJButton(FontManager fontManager) {
    this(fontManager, null, null, false);
  }

  PJButton(String text, Icon icon, boolean nonFocusable) {
    this(FontManager.getInstance(), text, icon, nonFocusable);
  }

  PJButton(FontManager fontManager, String text, Icon icon, boolean nonFocusable) {
    // The JButton constructor already runs updateUI, before fontManager and nonFocusable are
    // assigned, so the call below repeats it with both fields set.
    super(text, icon);
    this.fontManager = fontManager;
    this.nonFocusable = nonFocusable;
    updateUI();
  }

  @Override
  public void updateUI() {
    super.updateUI();
    final boolean lookAndFeelWindows = Plaf.isWindowsLF();
    if (nonFocusable) {
      // removes focus only from button, not dialog
      setRequestFocusEnabled(false);
      Plaf.setControlBGColor(this);

      if (lookAndFeelWindows && !Plaf.isWindowsXPLF()) {
        ButtonModel bm = getModel();
        // The type check stops repeated updateUI calls from wrapping an already wrapped model.
        if (bm instanceof SelectedButtonModel == false) {
          setModel(new SelectedButtonModel(bm));
        }
      }
    }

    // PLAF buttons
    //
    if (Plaf.isNimbusLF()) {
      putClientProperty("Nimbus.Overrides", nimbusOverrides);

    } else if (Plaf.isMetalLF()) {
      setUI(new PhantomButtonUI(fontManager));

    } else if (Plaf.isMacLF()) {
      putClientProperty("JButton.buttonType", "bevel");

    } else if (lookAndFeelWindows) {
      try {
        if (windowsUiConstructor == null) {

          windowsUiConstructor = Class.forName("se.zenmelia.phantom.client.PButtonUIWindows").getDeclaredConstructor(FontManager.class);
        }
        setUI((ButtonUI)windowsUiConstructor.newInstance(fontManager));
      } catch (Throwable nsme) {
        if (Plaf.javaVer < 16) {
          System.out.println("\nFailed creation of PButtonUIWindows for ButtonUI: " + getUI());
          nsme.printStackTrace();
        }
      }
    }
  }

  @Override
  public boolean isFocusTraversable() {
    return !nonFocusable;
  }

  @Override
  public boolean isManagingFocus() {
    // A non-focusable button always reports false; otherwise the JButton answer is kept.
    return nonFocusable ? false : super.isManagingFocus();
  }

  // keeps the disabled icons in step with the icon
  @Override
  public void setIcon(Icon icon) {
    super.setIcon(icon);
    // The look and feel derives the disabled image, and the same image serves both disabled and
    // disabled-selected.
    final Icon disabledIcon = UIManager.getLookAndFeel().getDisabledIcon(this, icon);
    setDisabledIcon(disabledIcon);
    setDisabledSelectedIcon(disabledIcon); // to provide ok disabled icon when select
  }

  public void setTextAndMnemonic(String text, final char mnemonic) {
    // Empty text becomes null, so getText2 falls back to the JButton text and no mnemonic index is
    // searched.
    if ("".equals(text)) {
      text = null;
    }
    this.text = text;
    super.setText(text);

    int indexOfMnemonic = -1;
    if (text != null) {
      // indexOf is case-sensitive and finds the first match: text "Save" with 'S' gives 0, with
      // 'x' gives -1, which shows no underline.
      indexOfMnemonic = text.indexOf(mnemonic);
    }
    super.setDisplayedMnemonicIndex(indexOfMnemonic);
  }

  public String getText2() {
    String txt = this.text;
    if (txt == null) {
      txt = super.getText();
    }
    return txt;
  }

  public static String getText2(AbstractButton button) {
    // Other buttons and other look and feels use plain getText.
    if (button instanceof PJButton && Plaf.isNimbusLF()) {
      return ((PJButton)button).getText2();
    }
    return button.getText();
  }
}
