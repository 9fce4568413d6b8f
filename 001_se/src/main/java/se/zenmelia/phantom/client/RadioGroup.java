package se.zenmelia.phantom.client;

/**
 * Special button group that supports the use of a default button, so that
 * this use of radio buttons is distinct from that of swing.
 * <p>
 * A hidden dummy button is selected when no other button should be.
 */
class RadioGroup extends javax.swing.ButtonGroup {

   private SelectableRadioButton defaultButton;
   private SelectableRadioButton dummyButton;


   RadioGroup() {
      // The dummy button has a locked enabled state and is never shown.
      dummyButton = new SelectableRadioButton("dummy", false, true, true);
      dummyButton.setSelected(true);
      super.add(dummyButton);
   }


   /**
    * Selects the button and possibly lets the button also become the default.
    */
   void selectButton(SelectableRadioButton button,
                     boolean               select,
                     boolean               becomeDefault) {
      // Claim the default button.
      if (becomeDefault && defaultButton == null) {
         defaultButton = button;
      }

      if (select) {
         // Select the button without reporting user events.
         button.setSelected(true);
      } else if (button.isSelected()) {
         // The button is selected but would like to be de-selected.
         if (defaultButton != null) {
            // Select the default button.
            defaultButton.setSelected(true);
         } else {
            // Make sure that the currently selected item is the dummy button.
            dummyButton.setSelected(true);
         }
      }
   }


   void selectIfNoneSelected(SelectableRadioButton button) {
      for (java.util.Enumeration e = super.getElements(); e.hasMoreElements();) {
         javax.swing.AbstractButton candidate = (javax.swing.AbstractButton)e.nextElement();
         // A selected dummy button counts as nothing selected.
         if (candidate != dummyButton && candidate.isSelected()) {
            return;
         }
      }

      // Silent is true, so this selection may be reported to the user event listener.
      button.setSelectedInternal(true, true);
   }


}
