package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Represents a controller of notebooks as used by Phantom.
 */
public interface INotebookController
{
   /**
    * Returns the tab box that describes the location and size of the entire
    * tab area
    * @return A rectangle with the location and size
    */
   public Rectangle getTabBox();

   /**
    * Reapplies the current look to every tab.
    */
   public void updateTabsLook();

   /**
    * Sets the text colour used for the tabs.
    */
   public void setForeground(Color aColour);

   public FontManager getFontManager();
}
