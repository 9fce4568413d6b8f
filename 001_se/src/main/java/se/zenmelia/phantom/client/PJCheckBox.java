/*
 * A check box with three states kept in an int, where 0 is unselected, 1 is selected and 2 is
 * indeterminate. State 2 is drawn as a gray square over the check box icon. The selection itself
 * lives in a GuardedToggleModel, which is set from state with only state 1 counting as selected.
 * Once setUserEventListener is called, the box listens to its own item, mouse and focus events and
 * forwards numeric event codes to that listener. With enabledFromModel set, the enabled flag is
 * read from and written to the model's guard instead of the component.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * Check box that accepts 3 states, including the indeterminate state, and notifies a {@link UserEventListener}
 * of user events.
 */
public class PJCheckBox extends JCheckBox implements FocusListener, ItemListener, MouseListener, IThirdState {

  private GuardedToggleModel model;
  /**
   * Only 2 is checked directly; for 0 and 1 the current answer comes from isSelected.
   */
  private int state; // 0, 1, 2

  private boolean enabledFromModel;
  private UserEventListener userEventListener;
  /**
   * True only while setState pushes a selection into the model, so itemStateChanged forwards
   * nothing for that change.
   */
  private boolean updatingModel;

  public PJCheckBox(String text, int state, boolean initialSelectedState, boolean enabledFromModel) {
    super(text);
    this.enabledFromModel = enabledFromModel;
    setMargin(SelectableRadioButton.NO_MARGIN);
    this.state = state;

    model = new GuardedToggleModel(initialSelectedState);
    // The guard check box is set only when the box starts indeterminate.
    if (isIndeterminate()) {
      model.setGuardCheckBox(this);
    }

    setModel(model);
    model.setSelectedRaw(state == 1);

    init(text, null);
  }

  void setUserEventListener(UserEventListener userEventListener) {
    // Each call adds the three listeners again, so calling it twice doubles every notification.
    this.userEventListener = userEventListener;
    addItemListener(this);
    addMouseListener(this);
    addFocusListener(this);
  }

  // ============ *Paint* ===============

  /**
   * Paints the indeterminate state over the check box icon.
   */
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (isIndeterminate() && !Plaf.isWindowsXPLF()) {
      Object obj = UIManager.get("CheckBox.icon");
      if (obj instanceof Icon) {
        Icon checkBoxIcon = (Icon)obj;
        final int boxSize = checkBoxIcon.getIconWidth();
        int offsetX = 1;
        // The zero clamp keeps the square inside when the component is shorter than the icon.
        final int upperLeftY = Math.max(0, (getHeight() - boxSize) / 2);
        int inset = boxSize / 4;
        if (Plaf.isNimbusLF()) {
          inset = 4;
          offsetX = 0;
        }
        // Worked example for a 13-pixel icon outside Nimbus in a 20-pixel-high box: inset 3, size
        // 7, x = 1 + 3 + 1 = 5, y = 3 + 3 = 6.
        final int size = boxSize - inset * 2;
        int x = offsetX + inset;
        int y = upperLeftY + inset;
        if (!Plaf.isNimbusLF()) {
          x += 1;
        }
        g.setColor(Color.GRAY);
        g.fillRect(x, y, size, size);
        // The two raised rectangles, one pixel apart, frame the filled square.
        g.draw3DRect(x, y, size - 1, size - 1, true);
        g.draw3DRect(x + 1, y + 1, size - 3, size - 3, true);
      }
    }
  }

  // =============== internal methods ======================

  // leaves the indeterminate state for the current selection
  boolean syncStateFromSelection() {
    if (isIndeterminate()) {
      // Returns true only when it actually left state 2, taking the state from the current
      // selection.
      state = isSelected() ? 1 : 0;
      invalidate();
      if (userEventListener != null) {
        userEventListener.notifyUserEvent(4);
      }
      return true;
    }
    return false;
  }

  boolean isIndeterminate() {
    if (state == 2) {
      return true;
    }
    return false;
  }

  // ============== public methods ====================

  /** 0, 1 or 2 */
  @Override
  public int getSelectionState() {
    if (isIndeterminate()) {
      return 2;
    }
    return isSelected() ? 1 : 0;
  }

  /**
   * @param state 0, 1 or 2
   */
  void setState(int state) {
    this.state = state;
    // While the model is still null, only the int is stored and no listener is told.
    if (model != null) {
      if (isIndeterminate()) {
        model.setGuardCheckBox(this);
      }
      updatingModel = true;
      model.setSelectedRaw(state == 1);
      updatingModel = false;
      // Clears any armed or pressed flag so a programmatic change does not leave the box looking
      // held down.
      clearPressedState();
      if (userEventListener != null) {
        userEventListener.notifyUserEvent(4);
      }
    }
  }

  @Override
  public void setEnabled(boolean allowUserInputSet) {
    // With enabledFromModel the component's own flag is left alone; the model guard is updated in
    // every case once the model exists.
    if (!enabledFromModel) {
      super.setEnabled(allowUserInputSet);
    }
    if (model != null) {
      model.setGuarded(allowUserInputSet);
    }
  }

  @Override
  public boolean isEnabled() {
    if (enabledFromModel && model != null) {
      return model.isGuarded();
    }
    return super.isEnabled();
  }

  // =======================================

  // ItemListener
  @Override
  public void itemStateChanged(ItemEvent ie) {
    // Each user-driven change sends code 4 and then code 1.
    if (!updatingModel && userEventListener != null) {
      userEventListener.notifyUserEvent(4);
      userEventListener.notifyUserEvent(1);
    }
  }

  // MouseListener

  @Override
  public void mouseClicked(MouseEvent me) {
    // Only an exact click count of 2 is reported; a triple click reports nothing.
    if (me.getClickCount() == 2 && userEventListener != null) {
      userEventListener.notifyUserEvent(5);
    }
  }

  @Override
  public void mousePressed(MouseEvent me) {
  }

  @Override
  public void mouseReleased(MouseEvent me) {
  }

  @Override
  public void mouseEntered(MouseEvent me) {
  }

  @Override
  public void mouseExited(MouseEvent me) {
  }

  // FocusListener

  @Override
  public void focusGained(FocusEvent fe) {
  }

  @Override
  public void focusLost(FocusEvent fe) {
    clearPressedState();
  }

  private void clearPressedState() {
    if (model != null) {
      model.setArmed(false);
      model.setPressed(false);
    }
  }

  @Override
  public boolean isFocusTraversable() {
    // Always true, unlike PJButton, which can opt out.
    return true;
  }
}
