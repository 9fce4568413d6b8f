/*
 * Finds clickable regions in one row of terminal characters and tracks them across repaints. parse
 * splits the row into runs that end at a NUL character, at two spaces in a row, or at the row's
 * end. Each run goes to the subclass's check, which may claim text through addHotSpot and says
 * where scanning resumes. addHotSpot overwrites claimed characters with NUL, so later scanning
 * treats them as separators. The paint hooks colour hotspot cells, and activate performs the
 * subclass action.
 */
package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

public abstract class HotSpot
{

  public int x,width;
  public String text;

  protected boolean active;

  public abstract void initialize( String name, boolean active );

  public boolean equals( Object obj )
  {
    
    if( obj instanceof HotSpot )
    {
    
      HotSpot hs = (HotSpot)obj;
      
      // Equal hotspots need the same start and width and non-null, equal text, so two hotspots
      // without text are never equal.
      return ( hs.x == this.x && hs.width == this.width && text != null && hs.text != null && hs.text.equals( text ) );
    
    }
    else
    {
    
      return false;
      
    }
  
  }
  

  public final List<HotSpot> parse( char array[], List<HotSpot> hotSpots )
  {

    // When inactive, the previous list is returned unchanged and the row is not scanned.
    if( !active )
    {
    
      return hotSpots;
    
    }

    // x is the start index of the current run, or -1 when no run is open.
    int n,i,x = 0;

    List<HotSpot> newHotSpots = new ArrayList<HotSpot>();

    n = array.length;
    for( i=0; i<n; i++ )
    {
      if( array[i] == 0 )
      {

        if( x >= 0 )
        {

          // check returns the index to resume from, and the loop's i++ then moves one past it.
          i = check( array, newHotSpots, x, i );

        }

        x = -1;

      }
      else if( i<n-1 && array[i]==32 && array[i+1]==32 )
      {

        if( x >= 0 )
        {

          // The end passed here is i+2, so the range given to check covers both separating spaces.
          i = check( array, newHotSpots, x, i+2 );

        }

        x = -1;

      }
      else
      {

        if( x < 0 )
        {

          x = i;

        }

      }
    }

    if( x >= 0 )
    {

      check( array, newHotSpots, x, n );

    }

    n = newHotSpots.size();
    // The old list object is kept when the new one has the same size and equal elements, so a
    // caller can detect a change by comparing references.
    if( hotSpots.size() == n )
    {

      for( --n; n>=0; n-- )
      {

        if( !newHotSpots.get(n).equals( hotSpots.get(n) ) )
        {

          hotSpots = newHotSpots;
          break;

        }

      }

    }
    else
    {

      hotSpots = newHotSpots;

    }

    return hotSpots;

  }
  

  public abstract boolean continueChecking( char array[], char c, int p, int n );
  

  public abstract int check( char array[], List<HotSpot> hotSpots, int x, int y );

  
  public void onCreate( HotSpot hotSpot )
  {
  }
  

  protected char[] addHotSpot( HotSpot hotSpot, char array[], List<HotSpot> hotSpots, int x, int w )
  {
        
    try
    {

      hotSpot.x = x;
      hotSpot.width = w;
      
      text = (new String( array )).substring( x, x+w );
      
      hotSpots.add( hotSpot );
      
      StringBuilder ds = new StringBuilder(w);

      for(int i=0; i<w; i++ )
      {
      
        ds.append( array[x+i] );
        
        // Zeroing the claimed characters keeps them from being matched again in this row.
        array[x+i] = 0;
      
      }

      hotSpot.text = ds.toString();
    
    }
    catch( Exception ex )
    {
    
      // Any failure, such as x+w running past the array, is rethrown as InternalError.
      throw new InternalError( ex.toString() );
    
    }
      
    return array;
  
  }
  
  
  public final boolean isInside( int x )
  {
  
    // The range is half-open: with x=4 and width=3, columns 4, 5 and 6 are inside and 7 is not.
    return ( x >= this.x && x < this.x + width );
          
  }

  
  public void fillCharBackground( Graphics g, int row, int column, int x, int y, int w, int h, Color[] colors )
  {

    // Hotspot cells use palette entry 17 for the background and entry 16 for text, so colors needs
    // at least 18 entries.
    g.setColor( colors[17] );

    g.fillRect( x, y, w, h );

  }


  public void setTextColor( Graphics g, int row, int column, int x, int y, int w, int h, Color[] colors )
  {

    g.setColor( colors[16] );

  }


  public void postPaint( Graphics g, int row, int column, int x, int y, int w, int h )
  {
  }


  public abstract void activate( TerminalWindow term );

}
