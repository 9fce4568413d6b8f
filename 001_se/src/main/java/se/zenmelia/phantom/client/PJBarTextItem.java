/*
 * Shows a line of text on a bar. The initial text comes from the transaction when the item is
 * built, and later state opcodes replace it until a terminating opcode arrives.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/* A Text Item consists of text on the line */

class PJBarTextItem extends BarControl {
  PJBarTextItem(PJBar bar, Transaction txn) {
    super(bar, txn, true);
    setText(txn.readString());
  }

  @Override
  void readState(Transaction txn) {
    int opcode;

    // Opcodes 2 and 9 both replace the text and 254 ends reading. Unknown opcodes are logged and
    // skipped, so reading goes on.
    do {
      switch (opcode = txn.readByte()) {
        case 2:
        case 9:
          setText(txn.readString());
          break;

        case 3:
          handleCommand(txn.readByte());
          break;

        case 254:
          return;

        default:
          logMessage("PJBarText state?" + opcode);
          break;
      }
    } while (true);
  }
}
