/*
 * Describes a painter that reports the input fields on a host screen as position and length
 * records, and that drives their repaint, popups and active state. Fields is the Vector returned
 * by getFields, and probe returns the Field found for a given row. The other methods toggle
 * whether fields and popups are active and set the component and area being painted.
 */
package se.zenmelia.phantom.common;

import java.awt.Component;
import java.util.Vector;

public interface FieldPaintInterface extends PaintInterface
{

  public static class Field
  {
      
    public int position;
    
    public int length;
    
    public int type;
    
    public int justification;
    
    public int screenWidth; 
    
    public Field( int position, int length, int type, int justification, int screenWidth )
    {
    
      this.position = position;
    
      this.length = length;
      
      this.type = type;
    
      this.justification = justification;
      
      this.screenWidth = screenWidth;
    
    }
  
    public boolean equals( Object obj )
    {
   
      if( obj instanceof Field )
      {
        
        // The cast selects the Field overload below, so comparing against an Object uses the same
        // rule.
        return equals( (Field)obj );
      
      }
      else
      {
      
        return false;
      
      }
      
    }
    
    /**
     * Two fields are equal when position and length match, and type, justification and screenWidth
     * are ignored. For example, (5,10,...) equals (5,10,...) whatever the other values, and null
     * never matches.
     */
    public boolean equals( Field field )
    {
        
      return ( field != null && position == field.position && length == field.length );
      
    }
  
  }

  public static class Fields extends Vector<Field>
  {
  }


  public Fields getFields( boolean visibleOnly );

  public Object getHostScreen();
  
  public void repaintWindow();

  public void showPopup( int index );

  public void selectPopup( int index );

  public void setFieldsActive( boolean active );

  public boolean getFieldsActive();

  public void setPopupsActive( boolean active );

  public void setPopupConstrained( boolean active );

  public void setComponent( Component comp );

  public void setDimensions( int x, int y, int w, int h );

  public Field probe( int row );

}
