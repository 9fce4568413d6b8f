package se.zenmelia.phantom.client;

/**
 * Text area backed by a LimitedDocument, truncating texts longer than
 * the maximum length.
 */
class LimitedTextArea extends javax.swing.JTextArea {

   private final int maxLength;

   final javax.swing.undo.UndoManager undoManager;


   /**
    * A maxLength of zero or less means no truncation in setText.
    */
   LimitedTextArea(Phantom phantom, String value, int maxLength) {
      super(new LimitedDocument(maxLength));
      this.maxLength = maxLength;
      WideCaret.installOn(this);
      setText(value);

      javax.swing.undo.UndoManager manager = null;
      if (phantom != null) {
         // Undo is tracked only when editMode is 2; otherwise undoManager stays null.
         if( phantom.editMode == 2 ) {
            manager = new javax.swing.undo.UndoManager();
            getDocument().addUndoableEditListener(manager);
         }
         setDragEnabled(phantom.isDragDropEnabled());
      }
      undoManager = manager;
   }


   /**
    * Shorten the text if it is longer than the max length.
    *
    * @param text the text that is about to be set.
    */
   public void setText(String text) {
      // Throws on a null text when maxLength is above zero.
      if ( maxLength > 0 && text.length() > maxLength) {
         text = text.substring(0, maxLength);
      }
      // Edits are discarded before and after, so replacing the whole text can never be undone.
      if (undoManager != null) {
         undoManager.discardAllEdits();
      }
      super.setText(text);
      if (undoManager != null) {
         undoManager.discardAllEdits();
      }
   }

}
