/*
 * Holds the locale settings shared by the whole program in static fields, which start with
 * defaults until initiate overwrites them from a Transaction. The date and time methods read these
 * fields to format a Date, or the current time, using the configured separators, field order and
 * 12- or 24-hour clock. A non-empty sort rule replaces the default US collator with a
 * RuleBasedCollator.
 */
package se.zenmelia.phantom.common;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocaleInfo
{

  public static char listSeparator = ';';
  
  public static char thousandSeparator;
  
  public static char decimalSeparator = '.';
  
  public static String clockAM, clockPM;
  
  public static char clockSeparator = ':';
  
  /**
   * dateFormat 1 puts the day first, 2 puts the year first in the full and short dates, and any
   * other value puts the month first.
   */
  public static byte dateFormat;
  
  public static char dateSeparator = '-';
  
  public static String sortRule;
  
  public static Collator collator = Collator.getInstance( Locale.US ); // default


  /**
   * The fields are read in a fixed order that must match the order the sender wrote them. clockPM
   * is read only when clockAM is non-empty, so an empty AM string means a 24-hour clock and
   * consumes one string fewer.
   */
  public static void initiate( Transaction trans )
  {

    listSeparator = trans.readChar();

    thousandSeparator = trans.readChar();
    
    decimalSeparator = trans.readChar();
    
    clockSeparator = trans.readChar();
    
    clockAM = trans.readString();
    if( clockAM.length() == 0 ) clockPM = clockAM = null;
    else clockPM = trans.readString();
    
    dateFormat = (byte)trans.readByte();
    
    dateSeparator = trans.readChar();
    
    sortRule = trans.readString();
    // An empty rule keeps whatever collator was set before.
    if( sortRule.length() == 0 ) sortRule = null;
    else setCollator();

  }
  
  
  public static String getDateDayMonth()
  {
  
    return getDateDayMonth( new Date() );
  
  }
  
  
  public static String getDateDayMonth( Date date )
  {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int d = calendar.get( Calendar.DAY_OF_MONTH );
    int m = 1 + calendar.get( Calendar.MONTH );

    // dateFormat 1 puts the day first; any other value puts the month first, with no zero padding.
    return dateFormat==1 ? (Integer.toString( d ) + dateSeparator + Integer.toString( m ))
                         : (Integer.toString( m ) + dateSeparator + Integer.toString( d ));

  }
  
  
  public static String getShortDate()
  {

    return getShortDate( new Date() );

  }
  
  
  public static String getShortDate( Date date )
  {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int d = calendar.get( Calendar.DAY_OF_MONTH );
    int m = 1 + calendar.get( Calendar.MONTH );
    int y = calendar.get( Calendar.YEAR );

    // Adding 48 turns a digit into its ASCII character, giving two zero-padded digits, so day 7
    // becomes "07".
    char[] carray_d = new char[] { (char)(48+(d/10)), (char)(48+(d%10)) };
    char[] carray_m = new char[] { (char)(48+(m/10)), (char)(48+(m%10)) };
    // Only the last two year digits are kept, so 2024 becomes "24".
    char[] carray_y = new char[] { (char)(48+(y/10)%10), (char)(48+(y%10)) };

    String s_d = new String(carray_d), s_m = new String(carray_m), s_y = new String(carray_y);

    // With dateFormat 2 and separator '-', 5 March 2024 gives "24-03-05"; with format 1 it gives
    // "05-03-24".
    return dateFormat==2 ? (s_y + dateSeparator + s_m + dateSeparator + s_d)
                         : dateFormat==1 ? (s_d + dateSeparator + s_m + dateSeparator + s_y)
                                         : (s_m + dateSeparator + s_d + dateSeparator + s_y);

  }
  
  
  public static String getDate()
  {

    return getDate( new Date() );

  }
  
  
  public static String getDate( Date date )
  {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int d = calendar.get( Calendar.DAY_OF_MONTH );
    int m = 1 + calendar.get( Calendar.MONTH );
    int y = calendar.get( Calendar.YEAR );

    char[] carray_d = new char[] { (char)(48+(d/10)), (char)(48+(d%10)) };
    char[] carray_m = new char[] { (char)(48+(m/10)), (char)(48+(m%10)) };
    // The year is written as four digits, which holds for years 0 through 9999.
    char[] carray_y = new char[] { (char)(48+(y/1000)), (char)(48+(y/100)%10), (char)(48+(y/10)%10), (char)(48+(y%10)) };

    String s_d = new String(carray_d), s_m = new String(carray_m), s_y = new String(carray_y);

    return dateFormat==2 ? (s_y + dateSeparator + s_m + dateSeparator + s_d)
                         : dateFormat==1 ? (s_d + dateSeparator + s_m + dateSeparator + s_y)
                                         : (s_m + dateSeparator + s_d + dateSeparator + s_y);

  }
  
  
  public static boolean is12HourClock()
  {
  
    // clockAM is non-null only after initiate has read a non-empty AM string.
    return ( clockAM != null );
  
  }
  

  public static String getTime()
  {

    return getTime( new Date() );

  }
  
  
  public static String getTime( Date date )
  {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int h = calendar.get( Calendar.HOUR_OF_DAY );
    int m = calendar.get( Calendar.MINUTE );
    int s = calendar.get( Calendar.SECOND );
    
    int hour = h;

    if( clockAM != null ) // a 12 hour clock?
    {
 
      // Hours map 0 to 12, 13 to 1, and 12 to 12.
      hour = h%12 == 0 ? 12 : h%12;
      
    }

    char[] carray_h = new char[] { (char)(48+(hour/10)), (char)(48+(hour%10)) };
    char[] carray_m = new char[] { (char)(48+(m/10)), (char)(48+(m%10)) };
    char[] carray_s = new char[] { (char)(48+(s/10)), (char)(48+(s%10)) };

    String s_h = new String(carray_h), s_m = new String(carray_m), s_s = new String(carray_s);

    String result = s_h + clockSeparator + s_m + clockSeparator + s_s;
    
    if( clockAM != null ) // a 12 hour clock?
    {
    
      // The suffix is appended without a space: 13:05:09 becomes "01:05:09" followed by clockPM.
      result += ( h < 12 ? clockAM : clockPM );
      
    }
    
    return result;

  }
  
  
  public static String getTimeHourMinute()
  {

    return getTimeHourMinute( new Date() );

  }
  
  
  public static String getTimeHourMinute( Date date )
  {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );

    int h = calendar.get( Calendar.HOUR_OF_DAY );
    int m = calendar.get( Calendar.MINUTE );

    int hour = h;

    if( clockAM != null ) // a 12 hour clock?
    {
 
      hour = h%12 == 0 ? 12 : h%12;
      
    }

    char[] carray_h = new char[] { (char)(48+(hour/10)), (char)(48+(hour%10)) };
    char[] carray_m = new char[] { (char)(48+(m/10)), (char)(48+(m%10)) };

    String s_h = new String(carray_h), s_m = new String(carray_m);

    String result = s_h + clockSeparator + s_m;
    
    if( clockAM != null ) // a 12 hour clock?
    {
    
      result += ( h < 12 ? clockAM : clockPM );
      
    }
    
    return result;

  }
  
  
  public static int getYear( Date date )
  { 
  
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    
    return calendar.get( Calendar.YEAR );
    
  }


  public static int getMonth( Date date )
  { 
  
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    
    // Calendar.MONTH counts from 0, so 1 is added to give 1 for January.
    return calendar.get( Calendar.MONTH ) + 1;
    
  }


  public static int getDay( Date date )
  { 

    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    
    return calendar.get( Calendar.DAY_OF_MONTH );

   }

  
  public static void setCollator()
  {
  
    if( sortRule != null )
    {
    
      try
      {

        // If the rule fails to parse, the previous collator stays in use.
        collator = new RuleBasedCollator( sortRule );
      
      }
      catch( ParseException ex )
      {
      
        // ignore
      
      }
      
    }
    
  }
  
}
