package se.zenmelia.phantom.client;

/**
 * Toggle model for some buttons (e.g. check box and radio). Unless the
 * model is guarded, only deselection is allowed.
 */
class GuardedToggleModel extends javax.swing.JToggleButton.ToggleButtonModel {

   /**
    * True if the selection state may be changed freely; otherwise only
    * deselection is allowed.
    */
   private boolean guarded;

   /**
    * Check box associated with this model.
    */
   private PJCheckBox guardCheckBox;


   /**
    * Create a guarded toggle button model.
    *
    * @param guarded true if the selection state may be changed freely.
    */
   GuardedToggleModel(boolean guarded) {
      super();
      this.guarded = guarded;
   }

   /**
    * Set the check box associated with this model.
    *
    * @param checkBox the check box associated with this model.
    */
   void setGuardCheckBox(PJCheckBox checkBox) {
      guardCheckBox = checkBox;
   }

   /**
    * Set the selected state/if so allowed.
    *
    * @param selected true if the button should be pressed - or more
    *    precisely, in the case of checkbox button, be/contain a check
    */
   public void setSelected(boolean selected) {
      if (guarded) {
         // When the check box handles the change in syncStateFromSelection, the model is left
         // unchanged.
         if (guardCheckBox == null || !guardCheckBox.syncStateFromSelection()) {
            super.setSelected(selected);
         }
      } else {
         // While not guarded, requests to select are ignored silently.
         if (!selected) super.setSelected(false);
      }
   }

   /**
    * Set the guarded status of this model.
    *
    * @param guarded true if the selection state may be changed freely.
    */
   void setGuarded(boolean guarded) {
      this.guarded = guarded;
   }

   /**
    * Returns the guarded status of this model.
    *
    * @return the guarded status of this model.
    */
   boolean isGuarded() {
      return guarded;
   }

   /**
    * Set the selected state. Invokes super.setSelected(boolean) regardless
    * of the current state of the guarded flag.
    *
    * @param b the selected state.
    */
   void setSelectedRaw(boolean b) {
      // Used during construction and wherever the guard must be bypassed.
      super.setSelected(b);
   }

}
