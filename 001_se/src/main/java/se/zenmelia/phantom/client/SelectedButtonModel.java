/*
 * Wraps a ButtonModel so that a selected button reports itself as armed and pressed, which
 * look-and-feel painters draw as a pushed-in button. Every other query, setter and listener
 * registration is passed straight to the wrapped model, which holds all the state.
 */
package se.zenmelia.phantom.client;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeListener;

/**
 * A button model that delegates to another model, but reports a selected
 * button as armed and pressed so that it is rendered as a pushed button.
 */
class SelectedButtonModel implements ButtonModel {
  /**
   * Every method dereferences this, so a null delegate fails on the first call rather than at
   * construction.
   */
  private ButtonModel delegate;

  SelectedButtonModel(final ButtonModel delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean isArmed() {
    // Selection forces true even when the delegate is not armed. For example, a selected toggle
    // that the mouse has left still reports armed.
    return delegate.isArmed() || delegate.isSelected();
  }

  @Override
  public boolean isPressed() {
    // Calling setPressed(false) does not clear this while the button stays selected. Only
    // setSelected(false) lets the delegate's own pressed state show again.
    return delegate.isPressed() || delegate.isSelected();
  }

  @Override
  public void addActionListener(final ActionListener listener) {
    delegate.addActionListener(listener);
  }

  @Override
  public void addChangeListener(final ChangeListener listener) {
    delegate.addChangeListener(listener);
  }

  @Override
  public void addItemListener(final ItemListener listener) {
    delegate.addItemListener(listener);
  }

  @Override
  public String getActionCommand() {
    return delegate.getActionCommand();
  }

  @Override
  public int getMnemonic() {
    return delegate.getMnemonic();
  }

  @Override
  public boolean isEnabled() {
    return delegate.isEnabled();
  }

  @Override
  public boolean isSelected() {
    return delegate.isSelected();
  }

  @Override
  public boolean isRollover() {
    return delegate.isRollover();
  }

  @Override
  public void removeActionListener(final ActionListener listener) {
    delegate.removeActionListener(listener);
  }

  @Override
  public void removeChangeListener(final ChangeListener listener) {
    delegate.removeChangeListener(listener);
  }

  @Override
  public void removeItemListener(final ItemListener listener) {
    delegate.removeItemListener(listener);
  }

  @Override
  public void setActionCommand(final String command) {
    delegate.setActionCommand(command);
  }

  @Override
  public void setArmed(final boolean flag) {
    // The delegate records the flag, but isArmed still answers true while the button is selected.
    delegate.setArmed(flag);
  }

  @Override
  public void setEnabled(final boolean flag) {
    delegate.setEnabled(flag);
  }

  @Override
  public void setGroup(final ButtonGroup group) {
    delegate.setGroup(group);
  }

  @Override
  public void setMnemonic(final int keyCode) {
    delegate.setMnemonic(keyCode);
  }

  @Override
  public void setPressed(final boolean flag) {
    delegate.setPressed(flag);
  }

  @Override
  public void setRollover(final boolean flag) {
    delegate.setRollover(flag);
  }

  @Override
  public void setSelected(final boolean flag) {
    delegate.setSelected(flag);
  }

  @Override
  public Object[] getSelectedObjects() {
      return delegate.getSelectedObjects();
  }
}
