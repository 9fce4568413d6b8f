package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Flexible space box.
 */
class BarSpacer2 extends BarControl {
   /**
    * Creates the flex space.
    */
   BarSpacer2(PJBar bar, Transaction msg) {
      super(bar, msg, false);
   }

   /**
    * Returns true if this is a spacer box.
    */
   @Override
   boolean isSpacer() {
      return true;
   }

   /**
    * Returns the preferred width for this component.
    */
   @Override
   int getWidth() {
      if (widthHint == -2) {
         return -1;
      }
      // The scale is applied twice to the default of 7: at scale 2, int(2*7)=14 and then 2*14
      // gives 28. An explicit hint is scaled once.
      return (int)(bar.imageManager.getScaleX() * ((widthHint != -1) ? widthHint : (int)(bar.imageManager.getScaleX() * 7)));
   }
}
