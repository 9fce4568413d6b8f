package se.zenmelia.phantom.client;

import com.zendatec.common.NpJarFile;
import com.zendatec.common.npjar.Handler;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

/**
 * <p>
 * Handles fetching and scaling of images, including resolving image names into
 * URL:s for applet mode.
 * <p>
 * Images are searched in the RESJAR files, then in the classpath and finally
 * using the resource URL or base URL.
 */
public class ImageManager implements IImageManager
{
   /**
    * Shared empty icon stored when loading fails, so lookups still return an icon rather than
    * null.
    */
   final static ImageIcon placeholderIcon = new ImageIcon();
   /**
    * Synchronized because images may be requested from more than one thread.
    */
   private final Map<String, CachedImage> imageCache = Collections.synchronizedMap(new HashMap<String, CachedImage>());

   // A temporary resource name resolved against the RESURL or the base URL
   private String temporaryResourceName;
   private URL previousResourceUrl;
   private URL baseUrl;
   private final Phantom phantom;
   // Name, ZipFile, kept in a LinkedHashMap to preserve the sequence;
   // values are null in applet mode
   private final LinkedHashMap<String, ZipFile> resourceJars = new LinkedHashMap<>();
   private boolean searchClasspath;
   private double scaleX = 1.0;
   private double scaleY = 1.0;
   private boolean scaling;
   // The class loader of this class, used as parent for the resource class loader
   private final ClassLoader parentClassLoader;
   private ClassLoader classLoader;
   private String lastClasspath;
   private URL resourceUrl;
   // All client JAR files with flags set to false if read and cache, else true for
   // read and not cache
   private LinkedHashMap<File, Boolean> clientJars;
   private String loggedClasspath;

   /**
    * Constructs the image manager and opens the resource jars.
    */
   ImageManager(Phantom phantom, URL baseUrl)
   {
      this.phantom = phantom;

      // Keeps this class's loader as the fallback for when no URLs are configured.
      classLoader = parentClassLoader = getClass().getClassLoader();

      this.baseUrl = baseUrl;
      // In applet mode the first load is not logged; setBaseUrl loads again later with logging.
      loadResourceJars(!Phantom.isApplet);
   }

   void setBaseUrl(URL baseUrl)
   {
      this.baseUrl = baseUrl;
      // Entries are added to the existing map without clearing it, so names already loaded stay in
      // place.
      loadResourceJars(true);
      rebuildClassLoader();
   }

   /**
    * Analyzed and opens the resource jars and allows the image manager to load images from it.
    * @param log - Whether to log the event
    */
   private void loadResourceJars(boolean log)
   {
      String[] names = phantom.getStringParameterArray("RESJAR");

      // A single RESJAR *CLASSPATH is treated as no RESJAR
      if (names != null && names.length == 1 &&
            names[0].equalsIgnoreCase("*CLASSPATH"))
         names = null;
      // An applet always searches the classpath, since its RESJARs are reached through the class
      // loader.
      searchClasspath = Phantom.isApplet;

      // If no RESJAR is set, use ZendaTecClientImages.jar and
      // always search the classpath
      if (names == null)
      {
         names = new String[] {Phantom.isApplet ? "/ZendaTecClientImages.jar" :
               "ZendaTecClientImages.jar"};
         searchClasspath = true;
      }

      for (String resource : names)
      {
         if (resource.equalsIgnoreCase("*CLASSPATH"))
         {
            // Search also in the classpath for images
            searchClasspath = true;
         }
         else
         {
            String logStr = "RESJAR " + resource;
            if (Phantom.isApplet)
            {
               // In an applet only the name is kept; it is resolved against the base URL in
               // rebuildClassLoader.
               resourceJars.put(resource, null);
            }
            else
            {
               File resJarFile = new File(resource);
               if (!resJarFile.isFile())
                  logStr += " ignored: not found";
               else
               {
                  try
                  {
                     // Convert to canonical form, falling back to the absolute form
                     try
                     {
                        resJarFile = resJarFile.getCanonicalFile();
                     }
                     catch (IOException ioe)
                     {
                        resJarFile = resJarFile.getAbsoluteFile();
                     }

                     // Keyed by canonical path, so the same jar listed twice is opened only once.
                     resourceJars.put(resJarFile.getPath(), new ZipFile(resJarFile));
                  }
                  catch (Throwable e)
                  {
                     logStr += ": " + e;
                  }
               }
            }
            if (log)
               phantom.logConsole(logStr);
         }
      }
   }

   void closeResourceJars()
   {
      for (ZipFile jar : resourceJars.values())
         if (jar != null)
            try
            {
               jar.close();
            }
            catch (IOException ignore)
            {
            }
      resourceJars.clear();
   }

   /**
    * Sets the temporary resource name which is resolved against the RESURL, or the base URL
    * if RESURL is not used, to locate images. A null or empty name reverts to the RESURL.
    * @param name - the new sub name relative to the RESURL
    */
   public void setTemporaryResourceURL(String name)
   {
      if (name != null && name.isEmpty())
         name = null;

      URL useURL = resourceUrl != null ? resourceUrl : baseUrl;
      // Does nothing when there is no URL to resolve against, or when no temporary name is set and
      // none is being reverted.
      if (useURL != null && (name != null || temporaryResourceName != null))
      {
         if (name == null)
         {
            // Revert to the RESURL
            if (resourceUrl == null || !resourceUrl.equals(previousResourceUrl))
            {
               String logStr = "Resetting resource URL " + resourceUrl;
               if (baseUrl != null)
                  logStr += " / " + baseUrl;
               phantom.logConsole(logStr + '\'');
            }
            // previousResourceUrl holds the RESURL that was active before the temporary name was
            // applied.
            resourceUrl = previousResourceUrl;
            temporaryResourceName = null;
            rebuildClassLoader();
         }
         else
         {
            // Revert to RESURL if it is currently a temporary resource
            if (temporaryResourceName != null)
            {
               // Already active?
               if (temporaryResourceName.equals(name))
                  return;

               resourceUrl = previousResourceUrl;
               temporaryResourceName = null;
               rebuildClassLoader();
            }

            // Create new URL
            URL newURL;
            try
            {
               newURL = new URL(resourceUrl != null ? resourceUrl : baseUrl, name);
            }
            catch (Exception ex)
            {
               String logStr = "Resource URL '" + name + "' based on " + resourceUrl;
               if (baseUrl != null)
                  logStr += " / " + baseUrl;
               logStr += " error: " + ex;
               phantom.logEvent(logStr);
               return;
            }
            temporaryResourceName = name;
            // The previous URL must be saved before resourceUrl is replaced, so that a later null
            // name can restore it.
            previousResourceUrl = resourceUrl;

            if (resourceUrl == null || !newURL.equals(resourceUrl))
            {
               String logStr = "Resource URL '" + newURL + "' based on " + previousResourceUrl;
               if (baseUrl != null)
                  logStr += " / " + baseUrl;
               phantom.logConsole(logStr);
            }

            resourceUrl = newURL;
            rebuildClassLoader();
         }
      }
   }

   public void setImageScaling(double scaleX, double scaleY)
   {
      // Zero or negative scales would produce images with no size, so they are rejected.
      if (scaleX <= 0 || scaleY <= 0)
         throw new IllegalArgumentException();
      // Anything is updated only when at least one axis changes.
      if (scaleX != this.scaleX || scaleY != this.scaleY)
      {
         String logStr = "Image scaling ";
         if (scaleX == scaleY)
            logStr += (scaleX * 100) + "%";
         else
            logStr += "X/Y " + (scaleX * 100) + "/" + (scaleY * 100) + "%";
         phantom.logConsole(logStr);

         // Scaling turns on when either axis is not 1.0.
         this.scaling = scaleX != 1.0 || scaleY != 1.0;
         this.scaleX = scaleX;
         this.scaleY = scaleY;
         // Cached icons were scaled with the old factors, so they are all dropped.
         imageCache.clear();
      }
   }

   /**
    * <p>
    * Set the client JAR files, these are kept in a LinkedHashMap to preserve
    * their order.
    *
    * @param clientJars - A LinkedHashMap with the file and whether it is cached.
    */
   void addClientJars(LinkedHashMap<File, Boolean> clientJars)
   {
      if (clientJars.isEmpty())
         System.out.println("No Client Jar files assigned");
      else
      {
         String readyString = "Client Jar files:";
         for (Map.Entry<File, Boolean> entry : clientJars.entrySet())
         {
            readyString += "\n - " + entry.getKey() + ": cached = " + entry.getValue();
         }
         System.out.println(readyString);
      }

      this.clientJars = clientJars;

      rebuildClassLoader();
   }

   /**
    * Gathers the client files, the applet RESJARs and the resource URL into a new class loader.
    */
   private void rebuildClassLoader()
   {
      LinkedHashSet<URL> includedUrlSet = new LinkedHashSet<>();

      if (clientJars != null)
      {
         for (Map.Entry<File, Boolean> fileEntry : clientJars.entrySet())
         {
            try
            {
               File newJarFile = fileEntry.getKey();
               String jar = newJarFile.getPath();
               URL urlEntry;

               // Add files, create URLs
               boolean cached = fileEntry.getValue();
               // Cached jars stay on disk, and they and files that are not jars are loaded through
               // a plain URL. Other jars are temporary files deleted once added, so the npjar
               // handler holds their content.
               if (cached || !jar.toLowerCase().endsWith(".jar"))
               {
                  // If the file is cached or is not a jar file
                  if (Phantom.isApplet)
                     urlEntry = new URL(baseUrl, jar.replace('\\', '/'));
                  else
                     urlEntry = newJarFile.toURI().toURL();
               }
               else
               {
                  // Read the jar file through the npjar protocol
                  NpJarFile refreshedJar = NpJarFile.getJarFile(newJarFile);
                  // The "!/" suffix addresses the root of the jar inside the npjar URL.
                  urlEntry = new URL(null, "npjar:" + newJarFile.toURI().toURL().toExternalForm() + "!/", new Handler(refreshedJar));
               }

               includedUrlSet.add(urlEntry);
            }
            catch (MalformedURLException murle)
            {
               phantom.logEvent("Client file invalid: " + murle);
            }
            catch (IOException ioe)
            {
               phantom.logEvent("Failed loading Client file: " + ioe.getMessage());
            }
         }
      }

      // Include RESJARs if we are running as an applet
      if (Phantom.isApplet)
      {
         for (String resJar : resourceJars.keySet())
         {
            // Falls back to the code base, and to the document base if that fails.
            URL jarSource = baseUrl;
            if (jarSource == null)
            {
               try
               {
                  jarSource = phantom.getCodeBase();
               }
               catch (Throwable e)
               {
                  jarSource = phantom.getDocumentBase();
               }
            }

            if (jarSource != null)
            {
               try
               {
                  includedUrlSet.add(new URL(jarSource, resJar));
               }
               catch (MalformedURLException murle)
               {
                  phantom.logEvent("Client RESJAR file, invalid URL (baseURL = " + jarSource + "): " + resJar, 4);
               }
            }
         }
      }

      if (resourceUrl != null)
         includedUrlSet.add(resourceUrl);

      // With no URLs the loader is null; getImage then falls back to parentClassLoader.
      if (includedUrlSet.isEmpty())
      {
         classLoader = null;
         return;
      }

      classLoader = new URLClassLoader(includedUrlSet.toArray(new URL[includedUrlSet.size()]), parentClassLoader);
      String logClasspath = "";
      for (URL url : includedUrlSet)
      {
         if (!logClasspath.isEmpty())
            logClasspath += ';';
         logClasspath += url.toExternalForm();
      }

      // The classpath is logged only when it differs from what was last logged.
      if (loggedClasspath == null || !logClasspath.equals(loggedClasspath))
      {
         loggedClasspath = logClasspath;
         phantom.logConsole("Setting classpath: " + logClasspath);
      }

      // Any rebuilt loader with URLs makes the classpath part of every image search.
      searchClasspath = true;
      if (!logClasspath.equals(lastClasspath))
      {
         lastClasspath = logClasspath;
         phantom.logConsole("Images will search classpath: " + logClasspath);
      }
   }

   /**
    * Changes the RESURL to a new URL and rebuilds the class loader.
    * @param stringURL - the path to the resource URL
    */
   public void setResourceURL(String stringURL)
   {
      resourceUrl = resolveResourceUrl(stringURL);

      // This loader is temporary; rebuildClassLoader right after replaces it or sets it to null.
      classLoader = resourceUrl == null ? parentClassLoader : new URLClassLoader(new URL[] {resourceUrl}, parentClassLoader);

      rebuildClassLoader();
   }

   public ClassLoader getClassLoader()
   {
      return classLoader;
   }

   /**
    * Resolves a resource name to a URL, it may be an absolute URL or a relative URL that needs to be combined
    * with the baseUrl. Handles substitution of tokens representing the host name and port number.
    * @param stringURL - the relative or absolute URL
    * @return An URL, or null if it could not be resolved.
    */
   // Resolve current "host" and/or "port" variables for the RESURL
   // Supports:
   //
   //   https://@**SERVER@:@**PORT@/PHClient/

   private URL resolveResourceUrl(String stringURL)
   {
      URL result = null;
      try
      {
         if (Phantom.isApplet)
            result = stringURL == null || stringURL.isEmpty() ? baseUrl : new URL(baseUrl, stringURL);
         else
         {
            if (stringURL != null && !stringURL.isEmpty())
            {
               // Resolve host
               int aPlace = stringURL.toUpperCase().indexOf("@**SERVER@");
               if (aPlace >= 0)
                  stringURL = stringURL.substring(0, aPlace) + phantom.getCurrentHost() + stringURL.substring(aPlace + 10);

               // Resolve port number
               aPlace = stringURL.toUpperCase().indexOf("@**PORT@");
               if (aPlace >= 0)
                  stringURL = stringURL.substring(0, aPlace) + phantom.getCurrentPort() + stringURL.substring(aPlace + 8);

               // The trailing slash makes relative image names resolve inside the directory rather
               // than replace its last segment.
               if (!stringURL.endsWith("/"))
                  stringURL += '/';

               // Enforce secure URL if required by connect string
               if (phantom.sslEnabled && stringURL.toUpperCase().startsWith("HTTP://"))
               {
                  stringURL = "https" + stringURL.substring(4);
                  System.out.println("Enforcing secure connection, changed RESURL to " + stringURL);
               }

               result = new URL(stringURL);
            }
         }
      }
      catch (MalformedURLException murle)
      {
         phantom.logEvent("ImageManager: URL '" + stringURL + "' error: " + murle);
      }

      return result;
   }

   public URL getResourceURL()
   {
      return resourceUrl;
   }

   // ========================= Client Resource Pool ========================

   @Override
   public double getScaleX()
   {
      return scaleX;
   }

   @Override
   public double getScaleY()
   {
      return scaleY;
   }

   public ImageIcon getImage(URL resourceURL)
   {
      ImageIcon image = new ImageIcon(resourceURL);
      if (image.getIconWidth() <= 0)
         phantom.logEvent("Failed loading image from URL " + resourceURL);

      return image;
   }

   @Override
   public ImageIcon getCachedImage(String imageName)
   {
      CachedImage cachedImage = imageCache.get(imageName);
      return cachedImage == null ? null : cachedImage.icon;
   }

   @Override
   public ImageIcon getImage(String imageName)
   {
      return getImage(imageName, true);
   }

   @Override
   public ImageIcon getImage(String imageName, boolean cacheResult)
   {
      // Map legacy button image names
      if ((imageName.startsWith("Image/PHBUT32_") || imageName.startsWith("Image/PHBUTNT_")) && imageName.endsWith(".gif"))
      {
         try
         {
            // 14 is the length of both prefixes and 4 the length of ".gif", so
            // "Image/PHBUT32_7.gif" becomes "Image/PHBUT_7.gif".
            String sequenceNumberStr = imageName.substring(14, imageName.length() - 4);
            int sequenceNumber = Integer.parseInt(sequenceNumberStr);
            // Only numbers from 1 to 65535 are mapped; a name that does not parse is left
            // unchanged.
            if (sequenceNumber >= 1 && sequenceNumber <= 0xFFFF)
               imageName = "Image/PHBUT_" + sequenceNumberStr + ".gif";
         }
         catch (Exception e)
         {
         }
      }

      if (Phantom.verbose)
         System.out.println(" - Loading image " + imageName);
      CachedImage cachedImage = imageCache.get(imageName);
      if (cachedImage == null)
      {
         // First look in resource jar files
         // No point in checking RESJAR files when running as an applet
         if (!Phantom.isApplet)
         {
            for (ZipFile resourceJar : resourceJars.values())
            {
               if (resourceJar == null)
                  continue;
               DataInputStream jarInputStream = null;
               try
               {
                  ZipEntry entry = resourceJar.getEntry(imageName);
                  if (entry == null)
                  {
                     if (Phantom.verbose)
                        System.out.println(" - Image " + imageName + " not found in " + resourceJar.getName());
                     continue;
                  }

                  if (entry.isDirectory())
                     continue;

                  // Entries with an unknown size (-1) or size 0 are skipped rather than read.
                  int size = (int) entry.getSize();
                  if (size <= 0)
                     continue;

                  jarInputStream = new DataInputStream(new BufferedInputStream(resourceJar.getInputStream(entry)));
                  byte[] imageData = new byte[size];
                  jarInputStream.readFully(imageData);

                  // Throws IOException for data that does not decode; that is caught below and the
                  // search moves on to the next jar.
                  cachedImage = new CachedImage(imageData, imageName);

                  if (Phantom.verbose)
                     System.out.println(" - Loaded image " + imageName + " from " + resourceJar.getName());
                  break;
               }
               catch (Throwable ignore)
               {
               }
               finally
               {
                  if (jarInputStream != null)
                     try
                     {
                        jarInputStream.close();
                     }
                     catch (IOException ignore)
                     {
                     }
               }
            }
         }

         // If not found in RESJAR
         if (cachedImage == null)
         {
            // Get image from classpath
            URL classpathAddress = null;
            if (searchClasspath)
            {
               ClassLoader loader = classLoader;
               if (loader == null)
                  loader = parentClassLoader;
               classpathAddress = loader.getResource(imageName);
            }

            if (classpathAddress != null)
            {
               // The resource URL is already complete, so no name is resolved against it.
               cachedImage = new CachedImage(classpathAddress, null);
               if (Phantom.verbose)
                  System.out.println(" - Loaded image " + imageName + " from classpath");
            }
            else
               // Resolve the image against the resource URL or base URL
               cachedImage = new CachedImage(resourceUrl == null ? baseUrl : resourceUrl, imageName);
         }
         // Add to cache
         if (cacheResult)
            imageCache.put(imageName, cachedImage);
      }

      // Never null; a failed load gives an empty or placeholder icon.
      return cachedImage.icon;
   }

   // Scales the image if scaling is active
   private void scaleIcon(ImageIcon icon, int originalHeight)
   {
      // The height is passed in because the caller has already read it to check that the image is
      // valid.
      if (scaling)
      {
         int originalWidth = icon.getIconWidth();
         if (originalWidth > 0)
            icon.setImage(icon.getImage().getScaledInstance((int) Math.round(originalWidth * scaleX), (int) Math.round(originalHeight * scaleY), Image.SCALE_SMOOTH));
      }
   }

   /**
    * A loaded image
    */
   private class CachedImage
   {
      // The scaled ImageIcon of the cache entry
      private ImageIcon icon;
      private final long createdAt;

      /**
       * Constructs an instance of a resource image
       * @param imageData - image data as byte[]
       * @param rawImageName of the image as passed originally
       */
      private CachedImage(byte[] imageData, String rawImageName) throws IOException
      {
         createdAt = System.currentTimeMillis();

         icon = new ImageIcon(imageData);
         int originalHeight = icon.getIconHeight();
         if (originalHeight <= 0)
            throw new IOException("Empty image data: " + rawImageName);

         scaleIcon(icon, originalHeight);
         if (Phantom.verbose)
            System.out.println(" - Load time " + (System.currentTimeMillis() - createdAt) + " ms for " + rawImageName);
      }

      /**
       * Constructs an instance of a resource image based on a URL.
       * @param url - the URL where to find the image
       * @param imageName the name of the image to fetch from the URL, if null the url given is the complete URL
       */
      private CachedImage(URL url, String imageName)
      {
         createdAt = System.currentTimeMillis();

         String problemString = "";
         try
         {
            // With no resource or base URL the name is read as a local file path.
            if (url == null)
            {
               // Load the image by file name
               if (Phantom.verbose)
                  System.out.println("Getting image name " + imageName);
               icon = new ImageIcon(imageName);
            }
            else
            {
               // Resolve the image name against the URL
               if (imageName != null)
                  url = new URL(url, imageName);
               if (Phantom.verbose)
                  System.out.println("Getting image URL " + url);

               icon = new ImageIcon(url);
            }
         }
         catch (Throwable e)
         {
            // Any failure, including a malformed URL, leaves the shared placeholder and is logged
            // below.
            icon = placeholderIcon;
            problemString = ": " + e.toString();
         }

         // Log an error if the image is empty
         int originalHeight = icon.getIconHeight();
         if (originalHeight <= 0 || icon == placeholderIcon)
            phantom.logEvent("Error loading image " + url + ", " + imageName + problemString);
         else
         {
            scaleIcon(icon, originalHeight);

            if (Phantom.verbose)
               System.out.println(" - Load time " + (System.currentTimeMillis() - createdAt) + " ms for " + url + ", " + imageName);
         }
      }
   }

} // ImageManager
