package se.zenmelia.phantom.client;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import se.zenmelia.phantom.common.Transaction;

/**
 * Label of a button as sent by the server. When enabled by the flags the label starts with an image name, optionally
 * followed by an alignment, and the rest is the text with its mnemonic.
 */
class ButtonLabel {
  // Option bits: bit 0 enables an image name in the label, bits 3-4 hold the image alignment
  private int        flags;
  // Image name parsed from the label, null if none
  private String     imageName;
  // Text and mnemonic of the label
  private Mnemonic   mnemonic;
  // Image alignment: 1 is left, 3 is right
  private int        alignment;
  /**
   * Set once in the constructor; the session manager and image manager are both read from it.
   */
  private Phantom    phantom;

  ButtonLabel(Phantom phantom, Transaction msg) {
    this.phantom = phantom;
    String markedLabel = msg.readString();
    // The flags are read before parsing because parseLabel tests them. The string comes first in
    // the message, so these two reads must keep this order.
    flags = msg.readByte();
    parseLabel(markedLabel);
  }

  // Parses the label. With bit 0 of the flags set, a leading '!' or '%' is dropped and the image name is taken up to
  // the digits following the first '.', with the dots replaced by underscores. A '.' or ' ' after it is skipped.
  void parseLabel(String label) {
    if ((flags & 1) != 0) {
      try {
        // An empty label throws here. The catch below then keeps the whole label as text, and
        // imageName stays null.
        char c = label.charAt(0);
        if (c == '!' || c == '%') {
          label = label.substring(1);
        }
        // Without a '.', indexOf gives -1, so the scan starts at 0. Example: "save.12 Text" gives
        // imageName "save_12" and text "Text".
        int i = label.indexOf('.') + 1;
        int length = label.length();
        while (i < length && (c = label.charAt(i)) >= '0' && c <= '9') {
          ++i;
        }
        imageName = label.substring(0, i).replace('.', '_');
        if (c == '.' || c == ' ') {
          ++i;
        }
        label = label.substring(i);
        // Bits 3-4 give a value from 0 to 3. Flags 0x09 give alignment 1.
        alignment = (flags & 0x18) >> 3;
      }
      catch (Exception e) {
      }
    }
    mnemonic = new Mnemonic(label);
  }

  // Returns the label text
  String getText() {
    return mnemonic.getText();
  }

  // Returns the mnemonic character
  char getMnemonic() {
    return mnemonic.getMnemonic();
  }

  // Sets the mnemonic on the button
  void setMnemonic(AbstractButton button) {
    mnemonic.setMnemonic(button);
  }

  // Aligns a button with an image and text to the left or right, and scales its icon gap and margins
  void applyIconLayout(AbstractButton button) {
    if (imageName != null && !phantom.sessionManager.iconLayoutDisabled) {
      String realLabel = PJButton.getText2(button);
      if (realLabel != null && realLabel.length() > 0) {
        int shift_l = 0;
        int shift_r = 0;
        switch (alignment) {
          case 1:
            button.setHorizontalAlignment(SwingConstants.LEFT);
            shift_l = 4;
            break;
          case 3:
            button.setHorizontalAlignment(SwingConstants.RIGHT);
            shift_r = 4;
            break;
          default:
            // Alignments 0 and 2 leave the button's alignment, gap and margins untouched.
            return;
        }
        int scale = phantom.getSessionManager().baseWidth;
        // baseWidth acts as a percentage. With baseWidth 150 and an image scale of 1, the gap is 6
        // pixels.
        button.setIconTextGap((int)(4 * scale * FontManager.getInstance().getImageScale() / 100.0));
        Insets insets = button.getMargin();
        // Integer division: a shift of 4 at baseWidth 130 gives 5 pixels. Left alignment widens
        // the left margin, and right alignment narrows the right one.
        insets.left += shift_l * scale / 100;
        insets.right -= shift_r * scale / 100;
        button.setMargin(insets);
      }
    }
  }

  // Returns the image of the label, loading it if needed, or null if there is none
  ImageIcon getImage2() {
    // The image is looked up under "Image/<name>.gif".
    return imageName == null ? null
        : phantom.getImageManager().getImage(new StringBuilder("Image/").append(imageName).append(".gif").toString());
  }

  // Returns the image of the label only if it is already cached
  ImageIcon getCachedImage2() {
    return imageName == null ? null
        : phantom.getImageManager().getCachedImage(new StringBuilder("Image/").append(imageName).append(".gif").toString());
  }

  // Returns the image alignment
  int getAlignment() {
    return alignment;
  }
}
