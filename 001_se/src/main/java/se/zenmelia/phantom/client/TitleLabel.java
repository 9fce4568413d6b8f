package se.zenmelia.phantom.client;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * An opaque label painted with the colors of an active internal frame title.
 */
class TitleLabel extends JLabel {
  TitleLabel(final String text) {
    super(text);
    setOpaque(true);
    setBorder(new EmptyBorder(3, 3, 3, 3));
  }

  /**
   * Colors and font are set here, not in the constructor, so they follow a look-and-feel change,
   * which calls updateUI again.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    setBackground(UIManager.getColor("InternalFrame.activeTitleBackground"));
    setForeground(UIManager.getColor("InternalFrame.activeTitleForeground"));
    setFont(FontManager.getInstance().getFont(20492));
  }
}
