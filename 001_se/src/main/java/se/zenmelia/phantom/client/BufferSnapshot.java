package se.zenmelia.phantom.client;

/**
 * Keeps the complete buffer of an EditField.
 */
class BufferSnapshot
{
   private final EditField instance;
   private final int length;
   private final char[] chars;
   private final int[] attributes;

   /**
    * Constructs a snapshot of the buffer.
    *
    * @param source - the source of the data
    */
   BufferSnapshot(EditField source)
   {
      instance = source;
      length = source.length;

      // The snapshot keeps its own copies, so later edits to the field do not change it.
      chars = new char[length];
      attributes = new int[length];

      // Copy from the circular buffer, starting at the start position
      int bufferSize = source.bufferSize;
      int startPos = source.startPos;
      for (int n = 0; n < length; n++)
      {
         chars[n] = source.screenChars[startPos];
         attributes[n] = source.screenAttrs[startPos];

         // Wraps around the circular buffer; with bufferSize 10 and startPos 8 the reads go 8, 9,
         // 0, 1 and so on.
         startPos = (startPos + 1) % bufferSize;
      }
   }

   /**
    * Writes the back the buffer to the source.
    */
   void writeBack()
   {
      // Writes back in straight order from index 0, not into the circular layout the snapshot was
      // read from.
      System.arraycopy(chars, 0, instance.chars, 0, length);
      System.arraycopy(attributes, 0, instance.attrs, 0, length);
   }

} // Buffersnapshot
