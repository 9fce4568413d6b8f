package se.zenmelia.phantom.client;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import se.zenmelia.phantom.common.Transaction;

/* Takes care of buttons with icons on the toolbar or the help line */

class PJBarIconButton extends BarControl implements ActionListener {
  private PJButton button;

  PJBarIconButton(PJBar bar, Transaction txn, boolean returnState) {
    super(bar, txn, false);
    String tooltip = txn.readString();
    ImageIcon icon;

    String theme;
    // The button kind selects the icon set: 1 is right, 2 is help, and every other value falls
    // back to left.
    switch (kind) {
      case 1:
        theme = "right";
        break;
      case 2:
        theme = "help";
        break;
      default:
        theme = "left";
        break;
    }

    icon = loadIcon("bar/" + theme);
    button = new PJButton(null, icon, true);

    // An empty tooltip string leaves the tooltip unset.
    if (tooltip.length() > 0) {
      button.setToolTipText(tooltip);
    }
    // Windows XP gets a 2 pixel margin scaled like the icons; at a scale of 1.5 this is 3 pixels.
    int margin = Plaf.isWindowsXPLF()
                 ? (int) (2 * bar.imageManager.getScaleX())
                 : 0;
    button.setMargin(new Insets(margin, margin, margin, margin));

    button.addActionListener(this);
    // The control identifier is read only when the caller asks for state, so the transaction must
    // hold it in exactly that case.
    if (returnState) {
      bindControl(button, txn.readShort(), icon);
    }
  }

  @Override
  void addTo(PJBarVisualComponent pane) {
    pane.add(button);
  }

  @Override
  void readState(Transaction txn) {
    int opcode;

    // Reads opcodes until 254 ends the state block; unknown opcodes are logged and skipped without
    // reading their data.
    do {
      switch (opcode = txn.readByte()) {
        case 3:
          handleCommand(txn.readByte());
          break;

        case 9:
          button.setToolTipText(txn.readString());
          break;

        case 254:
          return;

        default:
          logMessage("PJBarStdButton state? " + opcode);
          break;
      }
    } while (true);
  }

  @Override
  void setEnabled(boolean status) {
    button.setEnabled(status);
  }

  @Override
  void setVisible(boolean status) {
    button.setVisible(status);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    bar.issueActionEvent(this);
  }

  @Override
  int getHeight() {
    // The icon is 16 pixels square, scaled by the image manager; a scale of 1.25 gives 20.
    return (int) (16 * bar.imageManager.getScaleY());
  }

  @Override
  int getWidth() {
    return (int) (16 * bar.imageManager.getScaleX());
  }

  @Override
  void layout(int x, int middle, int w, int h, int internalSpacing) {
    /*
    ** What we really want to do here is layout the button with the standard
    ** space around it, but we get the area that contains the lines around the
    ** button which doesn't look all that good. Instead, fudge it a little on
    ** Nimbus.
    */
    if (Plaf.isNimbusLF()) {
      // Growing 2 pixels on every side keeps the button centred while covering the surrounding
      // lines.
      x -= 2;
      middle -= 2;
      w += 4;
      h += 4;
    }

    button.setBounds(x, middle, w, h);
  }
}
