package se.zenmelia.phantom.client;

import java.awt.Window;
import java.util.Set;

/**
 * Callback interface for receiving changes to the UI, such as the tab font
 * and size.
 */
public interface IPhantomFontScaling
{

   /**
    * onUITweaks gets fired when font and or font sizes are changed.
    * @param tweaks - the new UITweaks
    */
   public void onUITweaks(UITweaks tweaks);

   /**
    * @return The collection of known terminal and editor windows.
    */
   public Set<Window> getEditorWindows();

   /**
    * @return The current UITweaks.
    */
   public UITweaks getTweaks();
}
