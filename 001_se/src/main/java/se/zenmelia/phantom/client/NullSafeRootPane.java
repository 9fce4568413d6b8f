package se.zenmelia.phantom.client;

/**
 * Root pane that ignores attempts to set the default button to null.
 */
class NullSafeRootPane extends javax.swing.JRootPane {

   /**
    * A null argument leaves the current default button in place.
    */
   public void setDefaultButton(javax.swing.JButton button) {
      if(button != null) {
         super.setDefaultButton(button);
      }
   }

}
