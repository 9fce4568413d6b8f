/*
 * Stores a colour either as a palette index or as a direct 24-bit value, and reads or writes it in
 * a compact byte form on a Transaction. A first byte with the high bit set is followed by three
 * value bytes, high to low; otherwise that byte is the index, with 127 meaning no index (-1). Each
 * setter also switches the mode.
 */
package se.zenmelia.phantom.common;

public class NPPVColor
{

  private boolean indexMode = true;

  private int index = -1;

  private int value = -1;


  public NPPVColor()
  {
  }


  public NPPVColor( NPPVColor color )
  {

    indexMode = color.indexMode;
    index = color.index;
    value = color.value;

  }


  public NPPVColor( Transaction trans )
  {

    int value = trans.readByte();

    if( (value&0x80) != 0 )
    {

      // Three bytes are combined high to low, so bytes 0x12, 0x34 and 0x56 give 0x123456.
      this.value = (trans.readByte() <<16) | (trans.readByte() <<8) | trans.readByte();

      indexMode = false;

    }
    else
    {

      // 127 is reserved to mean no index and is stored as -1.
      index = value!=127 ? value : -1;

      indexMode = true;

    }

  }


  public boolean isIndex()
  {

    return indexMode;

  }


  public int getIndex()
  {

    return index;

  }


  public int getValue()
  {

    return value;

  }


  public void setIndex( int index )
  {
    this.indexMode = true;
    this.index = index;;
  }


  public void setValue( int value )
  {
    this.indexMode = false;
    this.value = value;
  }


  public void appendTrans( Transaction trans )
  {

    if( indexMode )
    {

      // -1 is written as 127, meaning no index. Other out-of-range indices are written as 0.
      trans.appendByte( index == -1 ? 127 : (index>=0 && index<127 ? index : 0) );

    }
    else
    {

      if( value < 0 )
      {

        trans.appendByte( 0 );

      }
      else
      {

        // The marker byte 128 sets the high bit that the Transaction constructor checks for a
        // direct value.
        trans.appendByte( 128 );

        trans.appendByte( value >> 16 );
        trans.appendByte( value >> 8 );
        trans.appendByte( value );

      }

    }

  }

}
