package se.zenmelia.phantom.client;

/**
 * Radio button whose toggle model may refuse selection changes. The
 * selection can still be changed through setSelectedInternal(...) while
 * the button is disabled.
 * <p>
 * User changes of the selection and double clicks are reported to the
 * listener given to setUserEventListener(...).
 */
class SelectableRadioButton extends
      javax.swing.JRadioButton
      implements java.awt.event.FocusListener,
               java.awt.event.ItemListener,
               java.awt.event.MouseListener {

   static final java.awt.Insets NO_MARGIN = new java.awt.Insets(0,0,0,0);

   private boolean lockEnabled;
   private GuardedToggleModel guardModel;
   private UserEventListener eventListener;
   private int suppressDepth;
   private boolean uiInitialized;


   SelectableRadioButton(String       text,
                         boolean      selected,
                         boolean      enabled,
                         boolean      lockEnabled) {
      super(text, selected);
      setMargin(NO_MARGIN);
      this.lockEnabled = lockEnabled;
      guardModel = new GuardedToggleModel(enabled);
      setModel(guardModel);
      // The model is swapped in after the super constructor, so the initial selection is copied in
      // raw, bypassing the guard.
      guardModel.setSelectedRaw(selected);
      // Re-runs init so that the text and UI are bound to the replaced model.
      super.init(text, null);
   }

   public void updateUI() {
      // Only the first call, which comes from the super constructor, gives the button a size
      // before the UI is installed.
      if (!uiInitialized) {
         uiInitialized = true;
         setSize(100, 100);
      }
      super.updateUI();
   }


   public void setUI(javax.swing.plaf.ButtonUI ui) {
      super.setUI(ui);
   }


   /**
    * The listeners are registered only here, so without a listener the button reports no user
    * events.
    */
   void setUserEventListener(UserEventListener listener) {
      eventListener = listener;
      addItemListener(this);
      addMouseListener(this);
      addFocusListener(this);
   }


   /**
    * Set the enabled state. Inform the guarded toggle model of the
    * current state. Pass the state on to the super class unless the
    * enabled state is locked.
    */
   public void setEnabled(boolean b) {
      // Null while the super constructor calls setEnabled before the model field is assigned.
      if (guardModel != null) {
         guardModel.setGuarded(b);
      }

      // With lockEnabled the component keeps its enabled look, while the model still follows the
      // requested state.
      if (!lockEnabled){
         super.setEnabled(b);
      }
   }


   /**
    * Pass to the setSelectedInternal method.
    */
   public void setSelected(boolean b) {
      setSelectedInternal(b, false);
   }


   /**
    * Sets the selection state of this button. If the button is disabled
    * the model is temporarily unguarded so that the change takes effect.
    *
    * @param b the selection state of this button
    * @param silent if false, item events caused by this change are not
    *       reported to the user event listener.
    */
   public void setSelectedInternal(boolean b, boolean silent) {

      // The counter, not a flag, keeps nested programmatic changes suppressed until the outermost
      // call returns.
      if (!silent) {
         suppressDepth++;
      }

      // A disabled button has an unguarded model that only allows deselection, so the guard is
      // lifted just for this call.
      if (!guardModel.isGuarded()) {
         guardModel.setGuarded(true);
         super.setSelected(b);
         guardModel.setGuarded(false);
      } else {
         super.setSelected(b);
      }

      if (!silent) {
         suppressDepth--;
      }

      // Leaves no stale armed or pressed state behind after a programmatic change.
      clearArmedAndPressed();
   }


   /**
    * Reports a selection change to the user event listener unless the
    * change was made programmatically.
    *
    * @param e the actual event.
    */
   public void itemStateChanged(java.awt.event.ItemEvent e) {
      // Changes made while suppressDepth is above zero come from setSelectedInternal and are not
      // reported.
      if (suppressDepth != 0 || eventListener == null) {
         return;
      }

      // Event 4 is always sent before event 1 for each reported item change.
      eventListener.notifyUserEvent(4);
      eventListener.notifyUserEvent(1);

   }


   /**
    * Not used by this component.
    *
    * @param e the actual event.
    */
   public void mousePressed(java.awt.event.MouseEvent e) {
   }


   public void mouseClicked(java.awt.event.MouseEvent e){
      //Transfer a possible double click event to the application.
      if((e.getClickCount() == 2) && eventListener != null) {
         eventListener.notifyUserEvent(5);
      }
   }

   public void mouseReleased(java.awt.event.MouseEvent e){}
   public void mouseEntered(java.awt.event.MouseEvent e){}
   public void mouseExited(java.awt.event.MouseEvent e){}


   public void focusGained(java.awt.event.FocusEvent e){}


   public void focusLost(java.awt.event.FocusEvent e) {
     // Clears any press that was interrupted when focus moved away.
     clearArmedAndPressed();
   }

   private void clearArmedAndPressed() {
      if (guardModel != null) { //Not yet set while the super constructor runs.
         guardModel.setArmed(false);
         guardModel.setPressed(false);
      }
   }


   /**
    * Specialised method overriding it super to specify that the button
    * can gain focus through its use of TraversalKeys.
    *
    * @return always true.
    */
   public boolean isFocusTraversable() {
      return true;
   }

}
