package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/* And a space item is simply an empty space */

class BarSpacer extends BarControl {
  BarSpacer(PJBar bar, Transaction txn) {
    super(bar, txn, false);
  }

  @Override
  int getWidth() {
    // A width hint of -1 means none was given, so the spacer takes 4 characters; 3 with 8 pixel
    // characters gives 24.
    int spacing = widthHint;
    if (spacing == -1) {
      spacing = 4; // Default
    }
    return bar.getCharWidth() * spacing;
  }
}
