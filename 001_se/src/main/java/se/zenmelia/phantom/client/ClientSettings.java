package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Class keeping client specific settings and pop-up menu definitions.
 *
 */
class ClientSettings {

   /** Pointer back to the session. */
   private SessionManager session;

   /** The protocol version. */
   private int version;

   /** Client settings string. */
   private String configData;

   private int featureFlags;

   private java.util.Hashtable<Integer,MenuDefinition> menus;


   ClientSettings(SessionManager session,
                  int version,
                  Transaction transaction) {
      this.menus = new java.util.Hashtable<Integer,MenuDefinition>();
      this.session = session;
      this.version = version;
      // The flags are read before the settings string, matching the wire order.
      this.featureFlags = transaction.readUShort();

      this.configData = transaction.readString();
      parseConfigData();
   }


   /**
    * Splits off the NUL separated session properties that follow the
    * settings string and passes them to the session.
    */
   private void parseConfigData() {
      // Everything after the first NUL is session properties, and only the part before it is kept
      // as configData.
      int firstNull = configData.indexOf( (char)0 );
      if ( firstNull>=0 ) {
         String sessionProperties = configData.substring(firstNull+1);
         configData = configData.substring(0,firstNull);
         // Empty tokens between consecutive NULs are skipped by the tokenizer.
         java.util.StringTokenizer s = new java.util.StringTokenizer(sessionProperties,"" + (char)0,false);
         while (s.hasMoreTokens()) {
            String nextToken = s.nextToken();
            int equalsSign = nextToken.indexOf('=');

            // Sets the default locale instead of a session property.
            if ( nextToken.equals("user.country=US") ) {
               javax.swing.UIManager.getDefaults().setDefaultLocale(java.util.Locale.US);
               continue;
            }
            // A token without an equals sign sets the property with a null value.
            if( equalsSign < 0) {
               session.setProperty(nextToken, null);
            }
            else {
               // Only the first equals sign splits key and value, so "a=b=c" gives key "a" and
               // value "b=c".
               String nextTokenKey = nextToken.substring(0,equalsSign);
               String nextTokenValue = nextToken.substring(equalsSign+1);
               session.setProperty(nextTokenKey, nextTokenValue);
            }
         }
      }
   }


   /**
    * Returns true if the protocol version is 26 or later.
    *
    * @return true if the extended protocol is used.
    */
   boolean hasExtendedProtocol() {
      return version >= 26;
   }

   final String getConfigData() {
      return configData;
   }

   /**
    * Returns true if feature flag 1 is set: the runtime shows an application panel, the desktop
    * of its sessions.
    *
    * @return true if the flag is set.
    */
   boolean hasApplicationPanel() {
      return (featureFlags & 1) != 0;
   }

   /**
    * Returns true if feature flag 2 is set.
    *
    * @return true if the flag is set.
    */
   boolean hasFlagTwo() {
      return (featureFlags & 2) != 0;
   }
   boolean hasFlagEight() {
      return (featureFlags & 8) != 0;
   }

   boolean isExtendedMode() {
      // Extended mode is also on when the extended protocol is used with multiple terminals,
      // regardless of flag 16.
      if(hasExtendedProtocol() && session.getPhantomApplet().multipleTerminals) {
         return true;
      }
      return (featureFlags & 16) != 0;
   }
   boolean hasFlag20() {
      return (featureFlags & 32) != 0;
   }
   boolean hasFlag80() {
      return (featureFlags & 128) != 0;
   }
   /** Flag 256: starting the runtime resets the font ratio to 100%. */
   boolean resetsFontRatio() {
      return (featureFlags & 256) != 0;
   }
   /** Flag 4: controls report mouse events even without a context menu. */
   boolean isMouseTracking() {
      return (featureFlags & 4) != 0;
   }
   /** Flag 64: the menu bar is shown as pop-up menus. */
   boolean usesPopupMenus() {
      return (featureFlags & 64) != 0;
   }
   /** Flag 512: a runtime-only client, without the edit and copy items of the pop-up menus. */
   boolean isRuntimeOnly() {
      return (featureFlags & 512) != 0;
   }

   void updateConfig(Transaction transaction) {
      //Updates the client settings string.
      this.configData = transaction.readString();
      parseConfigData();
   }


   MenuDefinition getMenu(int id) {
      MenuDefinition menu = this.menus.get(id);
      if (menu == null) {
         throw new InternalError("Pop-up menu not found!");
      }
      return menu;
   }


   PopupMenuController[] readMenuInstances(PPanel panel, Transaction transaction) {
      int menuNr = transaction.readUShort();
      // Returns null, not an empty array, when there are no menus.
      if(menuNr == 0) {
         return null;
      }
      PopupMenuController[] instances = new PopupMenuController[menuNr];
      MenuDefinition definition;
      for(int i=0; i<menuNr; i++) {
         definition = null;
         // The keyword is read before the menu id for every entry, whatever the keyword.
         int keyword = transaction.readByte();
         int menuId = transaction.readUShort();

         switch (keyword) {
            case 0 :
               // Known menu
               definition = getMenu(menuId);
               break;
            case 1 :
               // New menu
               definition = new MenuDefinition(transaction, menuId);
               // A new definition replaces any earlier one with the same id.
               this.menus.put( menuId, definition);
               break;
            case 2 :
               // Modified menu
               definition = getMenu(menuId);
               definition.applyUpdates(transaction);
               break;
            // Unknown keywords leave definition null, and instantiate then throws a
            // NullPointerException.
            default:
               break;
         }
         // The position in the list becomes the menu index of the instance.
         instances[i] = definition.instantiate(panel, i);
      }
      return instances;
   }

}
