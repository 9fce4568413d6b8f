package se.zenmelia.phantom.client;

import javax.swing.ImageIcon;

/**
 * Interface to obtaining and dealing with images
 */
public interface IImageManager
{
   /**
    *  Gets an image from the cache if it has has been loaded previously
    */
   public ImageIcon getCachedImage(String name);

   /**
    * Fetches an image and caches it, the same as asking for caching explicitly.
    */
   public ImageIcon getImage(String name);

   /**
    * Passing false for cacheResult loads the image without storing it in the cache.
    */
   public ImageIcon getImage(String name, boolean cacheResult);

   public double getScaleX();

   public double getScaleY();

}
