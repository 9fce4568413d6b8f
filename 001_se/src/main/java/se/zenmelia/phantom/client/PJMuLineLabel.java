/*
 * A painted multi-line label. setText splits the text into Segments (words, single spaces and
 * pieces ending a line) under the segments lock, and font, alignment, mnemonic and enabled changes
 * mark the layout dirty and repaint. layoutLines places segments into lines at a given width. It
 * wraps after a line break or when a non-space segment would overflow, and it works out a vertical
 * offset for bottom or centre alignment. paintComponent lays out again if dirty, draws a dashed
 * outline around each line when focused, then paints every segment. getLineStrings runs the same
 * layout at any width to return the lines as plain strings.
 */
package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class PJMuLineLabel extends JComponent {

   private String text;
   /**
    * Also the lock for text, layout positions and font metrics; setText, setFont, layout and
    * painting all synchronize on it.
    */
   private final ArrayList<Segment> segments = new ArrayList<Segment>();
   private int horizontalAlignment = SwingConstants.LEFT;
   private int verticalAlignment = SwingConstants.TOP;

   private boolean showMnemonic;
   /**
    * Index into text of the character to underline, -1 for none; used only when showMnemonic is
    * set.
    */
   private int mnemonicIndex = -1;

   /**
    * Set by setFont and used by Segment.measureWidth, so setFont must have run before any layout.
    */
   private FontMetrics fontMetrics;
   private int lineHeight;
   private double ascent;

   private boolean wordWrap;

   /**
    * Vertical shift added at paint time for BOTTOM or CENTER alignment, computed by layoutLines.
    */
   private double textOffsetY;

   private boolean layoutDirty;

   /**
    * Mirrors setFocusable; it controls click-to-focus and focus traversal.
    */
   private boolean focusable;

   public PJMuLineLabel( String text ) {
      // Defaults to word wrapping and no mnemonic.
      this( text, true, false );
   }

   public PJMuLineLabel( String text, boolean wordWrap, boolean mnemonic ) {
      // Enabling these events makes processFocusEvent and processEvent receive them without any
      // listener being registered.
      enableEvents( AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK );

      showMnemonic = mnemonic;
      this.wordWrap = wordWrap;
      setLayout( null );
      // The text is split first and the font set after it; setFont resets the cached widths of the
      // segments already created.
      setText( text );
      setOpaque( true );
      setFont( FontManager.getInstance().DEFAULT );
   }

   @Override
   protected void processFocusEvent( FocusEvent e ) {
      super.processFocusEvent( e );
      repaint();
   }

   @Override
   protected void processEvent( AWTEvent event ) {
      super.processEvent( event );
      // A mouse press takes focus only when the label was made focusable.
      if ( focusable && event.getID() == MouseEvent.MOUSE_PRESSED ) {
         requestFocus();
      }
   }

   private void markLayoutDirty() {
      synchronized ( segments ) {
         layoutDirty = true;
      }
      repaint();
   }

   @Override
   public void setFocusable( boolean focusable ) {
      this.focusable = focusable;
      super.setFocusable( focusable );
   }

   @Override
   public boolean isFocusTraversable() {
      return focusable;
   }


   @Override
   public void setFont( Font font ) {
      super.setFont( font );

      synchronized ( segments ) {
         // A scratch Graphics, needed for line metrics, is disposed once the metrics are read.
         Graphics g = Plaf.getGraphics( this );
         // FontMetrics.getLineMetrics() requires g != null
         g.setFont( font );

         fontMetrics = g.getFontMetrics();
         LineMetrics lineMetrics = fontMetrics.getLineMetrics( "X", g );
         g.dispose();

         // Rounded up, for example a height of 14.2 gives 15 pixel lines.
         lineHeight = (int) Math.ceil( lineMetrics.getHeight() );
         ascent = lineMetrics.getAscent();

         // Cached widths were measured with the old font; -1 makes each one remeasure.
         for ( Segment segment : segments ) {
            segment.width = -1;
         }
      }
      markLayoutDirty();
   }

   public void setText( String text ) {

      // Null is treated as empty, and identical text returns before any relayout.
      if ( text == null ) {
         text = "";
      }

      synchronized ( segments ) {
         if ( this.text != null && this.text.equals( text ) ) {
            return; // no change
         }
         this.text = text;
         segments.clear();
         if ( !text.isEmpty() ) {
            // Without wrapping the whole text is one segment, so line breaks are not split there
            // either.
            if ( !wordWrap ) {
               segments.add( new Segment( text, 0 ) );
            } else {
               int start = 0;
               // Example: "ab cd\r\nef" gives "ab" at 0, a space at -1, "cd" at 3 ending its line,
               // then "ef" at 7 after the \n is skipped. Consecutive breaks such as "\n\n" give
               // one empty line-ending segment each.
               for ( int i = 0, len = text.length(); i < len; i++ ) {
                  char c = text.charAt( i );
                  if ( c == ' ' ) {
                     if ( start < i ) {
                        segments.add( new Segment( text.substring( start, i ), start ) );
                     }
                     segments.add( new Segment( " ", -1 ) );
                     start = i + 1;
                  } else if ( c == '\n' || c == '\r' ) {
                     if ( start <= i ) {
                        Segment segment = new Segment( text.substring( start, i ), start );
                        segments.add( segment );
                        segment.endsLine = true;
                        // skip the second char of a \r\n or \n\r pair
                        start = i + 1;
                        if ( start < len ) {
                           char next = text.charAt( start );
                           if ( next != c && ( next == '\r' || next == '\n' ) ) {
                              start++;
                           }
                        }
                     }
                  }
               }
               if ( start < text.length() ) {
                  segments.add( new Segment( text.substring( start ), start ) );
               }
            }
         }
      }
      markLayoutDirty();
   }

   @Override
   public boolean isOpaque() {
      return true;
   }

   public String getText() {
      return text;
   }

   public void setDisplayedMnemonicIndex( int mnemonicIndex ) {
      this.mnemonicIndex = mnemonicIndex;
      markLayoutDirty();
   }

   public void setHorizontalAlignment( int alignment ) {
      horizontalAlignment = alignment;
      markLayoutDirty();
   }

   public void setVerticalAlignment( int alignment ) {
      verticalAlignment = alignment;
      markLayoutDirty();
   }

   public int getHorizontalAlignment() {
      return horizontalAlignment;
   }

   public int getVerticalAlignment() {
      return verticalAlignment;
   }

   @Override
   public void setEnabled( boolean enabled ) {
      // Relayout and repaint happen only on a real state change.
      if ( enabled != super.isEnabled() ) {
         super.setEnabled( enabled );
         markLayoutDirty();
      }
   }

   @Override
   public void paintComponent( Graphics g ) {
      // The previous anti-alias setting is restored at the end of painting.
      boolean antiAliasOn = Plaf.setTextAntiAlias( g, true );

      int width = getWidth();
      int height = getHeight();

      // The flag is read outside the lock, and the layout itself runs inside it.
      if ( layoutDirty ) {
         synchronized ( segments ) {
            layoutLines( g, width, height );
         }
      }

      Color bg = getBackground();
      g.setColor( bg );
      g.fillRect( 0, 0, width, height );
      g.setFont( getFont() );

      boolean hasFocus = hasFocus();

      synchronized ( segments ) {
         if ( !segments.isEmpty() ) {
            // Focused: one rectangle per line, from the first segment's x to the last segment's
            // right edge; segments at x 0 with widths 20, 5 and 30 give width 55. Rectangles are
            // cropped at the component width.
            if ( hasFocus ) {
               // draw segmented border for all chars
               int segmentSize = segments.size();
               String text = this.text;
               if ( segmentSize <= 0 || text == null || text.isEmpty() ) {
                  g.setColor( Color.black );
                  BasicGraphicsUtils.drawDashedRect( g, 0, 0, width, height );
               } else {
                  // draw everything

                  double startx = 0;
                  double liney = -1;
                  int count = 0;
                  Rectangle[] rects = new Rectangle[segmentSize];
                  for ( Segment segment : segments ) {
                     if ( segment.y != liney ) {
                        startx = segment.x;
                        liney = segment.y;
                        rects[count++] = new Rectangle( (int) startx, (int) liney, 0, 0 );
                     }
                     rects[count - 1].width = (int) Math.ceil( segment.x + segment.measureWidth( g ) - startx );
                  }

                  g.setColor( Color.black );
                  for ( int i = 0; i < count; i++ ) {
                     Rectangle rect = rects[i];
                     if ( rect.width + rect.x > width ) {
                        rect.width = width - rect.x; // crop line ends
                     }
                     BasicGraphicsUtils.drawDashedRect( g, rect.x, rect.y, rect.width, lineHeight );
                  }
                  // Clears the two-pixel edge shared by adjacent lines over their shorter width,
                  // so the stacked dashed boxes read as one outline.
                  for ( int i = 0; i < count - 1; i++ ) {
                     Rectangle rect0 = rects[i];
                     Rectangle rect1 = rects[i + 1];
                     int shortestWidth = Math.min( rect0.width, rect1.width ) - 2;
                     if ( shortestWidth > 0 ) {
                        g.setColor( bg );
                        g.fillRect( Math.max( rect0.x, rect1.x ) + 1, rect1.y - 1, shortestWidth, 2 );
                     }
                  }
               }
            }

            boolean enabled = isEnabled();

            // When enabled the foreground is set once for all segments; when disabled each segment
            // sets its own colours.
            if ( enabled ) {
               g.setColor( getForeground() );
            }
            boolean disabled = !enabled;
            Color baseColor = disabled ? ColorMapper.createColor( 24 ) : null;

            for ( Segment segment : segments ) {
               segment.paintSegment( g, disabled, baseColor );
            }
         }
      }

      Plaf.setTextAntiAlias( g, antiAliasOn );
   }

   /**
    * Returns the text lines at {@code width} pixels line wrap width
    */
   public String[] getLineStrings( int width ) {
      // Lays out at the given width and height 0, joins the segments of each line, trims each line
      // and turns empty lines into a single space. When a 31st line would start, ". . . . ." is
      // stored instead and the rest is dropped, hence the array of MAX_LINES + 1.
      synchronized ( segments ) {
      Graphics g = Plaf.getGraphics( this );
      g.setFont( getFont() );
      layoutLines( g, width, 0 );
      g.dispose();

      int lineIndex = 0;
      final int MAX_LINES = 30;
      String[] lines = new String[MAX_LINES + 1];
      double lineY = -1;
      for ( Segment segment : segments ) {
         if ( segment.y != lineY ) {
            // new line

            if ( lineIndex == MAX_LINES ) {
               // prevent too many rows
               lines[lineIndex++] = ". . . . .";
               break;
            }

            lineY = segment.y;
            lineIndex++;
         }

         String segmentText = segment.text;
         int i = lineIndex - 1;
         lines[i] = lines[i] == null ? segmentText : ( lines[i] + segmentText );
      }
      // This layout used a foreign width, so the next paint must lay out again at the component's
      // size.
      layoutDirty = true;

      String[] textLines = new String[lineIndex];
      for ( int i = 0; i < lineIndex; i++ ) {
         String s = lines[i];
         if ( s == null ) {
            textLines[i] = " ";
         } else {
            s = s.trim();
            textLines[i] = s.isEmpty() ? " " : s; // don't allow empty lines
         }
      }

      return textLines;
      }
   }

   @Override
   public void doLayout() {
      synchronized ( segments ) {
         Graphics g = Plaf.getGraphics( this );
         g.setFont( getFont() );
         // Lays out again at the current size and insets.
         layoutLines( g, getWidth(), getHeight() );
         g.dispose();
      }
   }

   private void layoutLines( Graphics g, int width, int height ) {
      // Cleared first; getLineStrings sets it again after laying out at its own width, so the
      // next paint lays out at the component width.
      layoutDirty = false;

      Insets insets = getInsets();
      double leftx = insets.left;
      // Usable width inside the left and right insets.
      double w = width - ( insets.left + insets.right );

      double rightWidth = 0;
      double lastY = insets.top;
      double lineHeight = 0;

      boolean prevLineEnded = false;

      int lineStart = 0;
      int underlineIndex = showMnemonic ? mnemonicIndex : -1;
      int count = segments.size();
      for ( int i = 0; i < count; i++ ) {
         Segment segment = segments.get( i );
         double width2 = segment.measureWidth( g );

         if ( underlineIndex >= 0 ) {
            segment.updateUnderlineIndex( underlineIndex );
         }

         // Wrap rule: a new line starts after a line-ending segment, or when the line is non-empty
         // and this segment would overflow. A single space never wraps, and a segment wider than
         // the line still stays on it. Example with w 100 and widths "hello" 60, space 5, "world"
         // 50: 65 + 50 > 100, so "world" starts line two.
         if ( prevLineEnded || ( rightWidth != 0 && ( rightWidth + width2 ) > w && !segment.text.equals( " " ) ) ) {
            // line wrap
            layoutLine( g, leftx, lastY, w - rightWidth, lineHeight, lineStart, i );

            rightWidth = width2;
            lastY += lineHeight;

            lineStart = i;
         } else {
            // continue line
            rightWidth += width2;
            lineHeight = Math.max( lineHeight, this.lineHeight );
         }
         prevLineEnded = segment.endsLine;
      }
      layoutLine( g, leftx, lastY, w - rightWidth, lineHeight, lineStart, count );

      textOffsetY = 0.0;
      // lastHeight is one line height plus the y of the last non-space segment, the bottom of the
      // text block. Example: height 100, lines of 15, last line at y 15 gives 30, so CENTER shifts
      // by 35 and BOTTOM by 70.
      if ( verticalAlignment != SwingConstants.TOP && count > 0 ) {
         double lastHeight = this.lineHeight;

         for ( int i = count; --i >= 0; ) {
            Segment segment = segments.get( i );
            if ( !segment.text.equals( " " ) ) {
               lastHeight += segment.y;
               break;
            }
         }

         if ( verticalAlignment == SwingConstants.BOTTOM ) {
            textOffsetY = ( height - lastHeight );
         } else if ( verticalAlignment == SwingConstants.CENTER ) {
            textOffsetY = ( height - lastHeight ) / 2.;
         }
      }
   }

   private void layoutLine( Graphics g, double leftx, double lastY, double w, double lineHeight, int start, int end ) {
      double offsetX = leftx;
      // CENTER starts the line half the free width in and RIGHT the whole free width in; free
      // width 35 starts CENTER at leftx + 17.5.
      if ( horizontalAlignment == SwingConstants.CENTER ) {
         offsetX = leftx + ( w / 2 );
      } else if ( horizontalAlignment == SwingConstants.RIGHT ) {
         offsetX = leftx + ( w );
      }

      // lay on left hand side
      for ( int j = start; j < end; j++ ) {
         Segment s = segments.get( j );
         s.x = offsetX;
         s.y = lastY;
         offsetX += s.measureWidth( g );
      }
   }

   public void copy() {
      Plaf.setClipboard( getText() );
   }

   /**
    * One piece of the split text with its start index in text (-1 for inserted spaces), its cached
    * width and the position given by layout.
    */
   private class Segment {

      private final String text;

      /**
       * False for empty or spaces-only segments; they take part in layout but are never drawn.
       */
      private final boolean hasVisibleChars;
      private final int startIndex;
      private final int length;
      private boolean endsLine;
      /**
       * -1 marks the width as not yet measured with the current font.
       */
      private double width = -1;
      private double x, y;
      private int underlineIndex = -1;

      private Segment( String text, int startIndex ) {
         this.text = text;
         this.length = text.length();
         this.startIndex = startIndex;

         boolean visibleChars = false;
         for ( int i = length; --i >= 0; ) {
            if ( text.charAt( i ) != ' ' ) {
               visibleChars = true;
               break;
            }
         }
         hasVisibleChars = visibleChars;
      }

      private double measureWidth( Graphics g ) {
         if ( width < 0 ) {
            // Empty segments measure 0 without a call to the font metrics.
            width = length > 0 ? ( fontMetrics.getStringBounds( text, g ).getWidth() ) : 0;
         }
         return width;
      }

      private void updateUnderlineIndex( int mnemonicIndex ) {
         // Turns the text-wide mnemonic index into a segment-relative one; index 4 in a segment
         // starting at 3 with length 2 gives 1. Spaces start at -1, so no index of 0 or more can
         // fall on them.
         int diff = mnemonicIndex - startIndex;
         underlineIndex = diff >= 0 && diff < length ? diff : -1;
      }

      private void paintSegment( Graphics g, boolean disabled, Color disabledTextColor ) {
         if ( hasVisibleChars ) {

            // Baseline is the segment top plus font ascent plus the alignment offset.
            int yi = (int) ( y + ascent + textOffsetY );
            int xi = (int) ( x );

            // Disabled text is drawn twice: a white copy one pixel down and to the right, then the
            // disabled colour on top.
            if ( disabled ) {
               g.setColor( Color.white );
               Plaf.drawStringUnderlineCharAt2( g, text, underlineIndex, xi + 1, yi + 1 );
               g.setColor( disabledTextColor );
            }
            Plaf.drawStringUnderlineCharAt2( g, text, underlineIndex, xi, yi );
         }
      }
   }
}
