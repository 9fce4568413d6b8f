package se.zenmelia.phantom.common;

/**
 * Receives text meant for the log console.
 */
public interface ILogConsole
{

  public void logConsole( String text );
  
}
