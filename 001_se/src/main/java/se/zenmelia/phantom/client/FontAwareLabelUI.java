package se.zenmelia.phantom.client;

/**
 * BasicLabelUI that uses the FontManager to compute the height of a font
 * (that is the height of the actual characters, not the whitespace).
 * Is needed to invoke LabelLayoutUtil instead of
 * SwingUtilities.layoutCompoundLabel.
 *
 */
class FontAwareLabelUI extends javax.swing.plaf.basic.BasicLabelUI {

   private final FontManager fontManager;


   /**
    * Create an instance of this class.
    * @param fontManager font manager used to compute height of a font.
    *       (that is the height of the actual characters, not the whitespace).
    */
   public FontAwareLabelUI(FontManager fontManager) {
      this.fontManager = fontManager;
   }


   /**
    * Method used to layout/compute the text, icon and view rectangles from
    * the parameters. Invokes the method
    * <pre>LabelLayoutUtil.layoutLabel</pre>
    */
   protected String layoutCL(javax.swing.JLabel label,
                             java.awt.FontMetrics fontMetrics,
                             String           text,
                             javax.swing.Icon   icon,
                             java.awt.Rectangle viewR,
                             java.awt.Rectangle iconR,
                             java.awt.Rectangle textR) {

      return LabelLayoutUtil.layoutLabel(true,
                                         fontManager,
                                         fontMetrics,
                                         text,
                                         icon,
                                         label.getVerticalAlignment(),
                                         label.getHorizontalAlignment(),
                                         label.getVerticalTextPosition(),
                                         label.getHorizontalTextPosition(),
                                         viewR,
                                         iconR,
                                         textR,
                                         label.getIconTextGap());
   }
}
