/*
 * A scrolling multi-line text editor: a LimitedTextArea, built from the phantom, the initial text
 * and maxChars, sits in this scroll pane's viewport, and the pane passes font, colour, enabled
 * state, focus and text calls on to it. A ComboKeyHandler listens to keys typed in the area. When
 * this pane receives focusLost, the same handler's filter trims the whole text and any change is
 * written back. The caller's background is kept in backgroundColor so that setEnabled can reapply
 * it, with a grey in place of white or null while disabled.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentListener;

import se.zenmelia.phantom.common.Utilities;

public class PJMLE extends JScrollPane implements FocusListener {

   private LimitedTextArea textArea;
   private ComboKeyHandler keyHandler;

   private DocumentListener documentListener;

   /**
    * Reentry guards: while a getter is reading the colour from the text area, a nested call to the
    * same getter on this pane returns the pane's own stored colour instead of recursing.
    */
   private volatile boolean readingForeground, readingBackground;
   /**
    * The background exactly as last requested, possibly null, before applyBackground substitutes
    * grey or white.
    */
   private Color backgroundColor;

   public PJMLE( Phantom phantom, String text, int scrollPolicyHoriz, int scrollPolicyVert,
         boolean lineWrap, int keyChars, int maxChars, boolean bordered ) {

      textArea = new LimitedTextArea( phantom, text, maxChars );
      setViewportView( textArea );

      // With a border, only Windows 7 with the Windows XP look and feel gets an etched border;
      // otherwise the scroll pane keeps its default border.
      if ( bordered ) {
         // normal, sunken border
         if ( Plaf.isWin7 && Plaf.isWindowsXPLF() ) {
            setBorder( new EtchedBorder( ColorMapper.createColor( 31 ), ColorMapper.createColor( 32 ) ) );
         }
      } else {
         // indicate focus, and text at insets instead of edge.
         setBorder( Plaf.isNimbusLF() ? new FocusRingBorder() : new EmptyBorder( 0, 0, 0, 0 ) );
      }
      // Under Nimbus a one-pixel empty border keeps the text off the text area's edge.
      if ( Plaf.isNimbusLF() ) {

         textArea.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
      }

      // 1 = always, 0 = never, otherwise as needed
      setHorizontalScrollBarPolicy( scrollPolicyHoriz == 1 ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
            : scrollPolicyHoriz == 0 ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                  : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

      setVerticalScrollBarPolicy( scrollPolicyVert == 1 ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
            : scrollPolicyVert == 0 ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );

      // Scroll 16 pixels per arrow click or wheel unit on both bars.
      getHorizontalScrollBar().setUnitIncrement( 16 );
      getVerticalScrollBar().setUnitIncrement( 16 );

      // Word-style wrapping breaks lines between words rather than inside them.
      if ( lineWrap ) {
         textArea.setLineWrap( true );
         textArea.setWrapStyleWord( true );
      }

      // The handler receives both limits, and its filter is reused on focus loss to trim text that
      // got in by other routes.
      keyHandler = new ComboKeyHandler( textArea, keyChars, maxChars );
      textArea.addKeyListener( keyHandler );
   }

   @Override
   public boolean isFocusTraversable() {
      return true;
   }

   void attachFocusListener( FocusListener focusListener ) {
      textArea.addFocusListener( focusListener );
   }

   /**
    * At most one document listener may be attached; a second call throws InternalError, and the
    * first listener stays attached.
    */
   void attachDocumentListener( DocumentListener documentListener ) {
      if ( this.documentListener != null ) {
         throw new InternalError( "Shouldn't be!" );
      }
      this.documentListener = documentListener;
      textArea.getDocument().addDocumentListener( documentListener );
   }

   JTextArea getTextArea() {
      return textArea;
   }

   /**
    * Look-and-feel setup during the superclass constructor can call this before textArea exists,
    * hence the null check; the pane itself keeps no font.
    */
   @Override
   public void setFont( Font font ) {
      if ( textArea != null ) {
         textArea.setFont( font );
      }
   }

   public void setText( String text ) {
      textArea.setText( text );
      // The caret is reinstalled after every text replacement.
      WideCaret.installOn( textArea );
   }

   String getText() {
      return textArea.getText();
   }

   @Override
   public void setForeground( Color foreground ) {
      if ( textArea != null ) {
         textArea.setForeground( foreground );
      }
   }

   @Override
   public void setBackground( Color background ) {
      applyBackground( background );
   }

   @Override
   public Color getForeground() {
      // Returns the text area's colour, or black before the text area is created.
      if ( readingForeground ) {
         return super.getForeground();
      }
      readingForeground = true;
      Color color = textArea != null ? textArea.getForeground() : Color.black;
      readingForeground = false;
      return color;
   }

   @Override
   public Color getBackground() {
      if ( readingBackground ) {
         return super.getBackground();
      }
      readingBackground = true;
      Color color = textArea != null ? textArea.getBackground() : Color.white;
      readingBackground = false;
      return color;
   }

   private void applyBackground( Color background ) {
      backgroundColor = background;

      // Examples: disabled with null or white gives colour 29; disabled with red stays red;
      // enabled with null gives white. The raw value is stored first, so re-enabling restores what
      // the caller asked for.
      if ( !isEnabled() ) {
         if ( background == null || background.equals( Color.white ) ) {
            // disabled use a grayish background.
            background = ColorMapper.createColor( 29 );
         }
      } else if ( background == null ) {
         background = Color.white;
      }

      if ( textArea != null ) {
         textArea.setBackground( background );
      }
   }

   @Override
   public void setEnabled( boolean enabled ) {
      super.setEnabled( enabled );
      textArea.setEnabled( enabled );
      // Reapplying the stored raw background swaps the disabled grey in or out to match the new
      // state.
      applyBackground( backgroundColor );
   }

   @Override
   public void grabFocus() {
      textArea.grabFocus();
   }

   @Override
   public void focusLost( FocusEvent event ) {
      // The text is written back only when filtering changed it, so an unchanged text fires no
      // document events; any exception from the filter goes to handleInvalidInput along with the
      // area.
      try {
         String text = textArea.getText();
         String trimmed = keyHandler.filter( text );
         if ( !text.equals( trimmed ) ) {
            // invalid text removed.
            textArea.setText( trimmed );
         }
      } catch ( Exception e ) {
         ComboKeyHandler.handleInvalidInput( e, textArea );
      }
   }

   @Override
   public void focusGained( FocusEvent event ) {
      // Repaint the pane so its focus appearance is updated.
      repaint();
   }

   @Override
   public void setToolTipText( String text ) {
      super.setToolTipText( text );
      // The tip is also passed to Utilities.setToolTipText for this pane.
      Utilities.setToolTipText( this, text );
   }

}
