/*
 * Declares what the terminal window needs from the component that handles its mouse events. The
 * same component also manages marks and input-field display, paints over a TerminalWindow, and
 * saves or closes the project. It also holds an integer mode, updates menu items, and performs or
 * undoes actions.
 */
package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public interface MouseInterface
{
    
  public void handleMouseEvent( MouseEvent me );

  public boolean isCloseProjectAllowed();

  public boolean closeProject();

  public void displayInputFields( boolean buttonClick );

  public void deleteAllMarks();

  public void initialize();

  public void paint( Graphics g, TerminalWindow term, int x, int y, int w, int h );

  public Rectangle getMark();

  /**
   * Given the colour a cell would otherwise use, this returns the background to paint for that row
   * and column.
   */
  public Color getBackground( Color color, int row, int column );

  public int getMode();

  public void setDimensions( int cw, int ch, int x, int y, int w, int h );

  public boolean isSaveNeeded();

  public void removeMark();

  public void removeExcludedPopup();

  public void setMainPanel( Object panel );

  public boolean saveHostData();

  public void setMode( int mode );

  public void setTerminalWindow( TerminalWindow term );

  public void updateMenus();

  public boolean performAction();

  public boolean undoAction();

  public void setHostConnected( boolean connected );
  
  public void setMenuItemEnabled( String name, boolean enabled );
  
  public void rematchScreen( boolean force );
  
}
