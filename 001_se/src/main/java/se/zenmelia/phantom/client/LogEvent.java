/*
 * Receiver for log messages and for internal program errors, with or without text.
 */
package se.zenmelia.phantom.client;

public interface LogEvent {

    void logEvent(String message);

    void logInternalProgramError(String message, Throwable cause);

    void logInternalProgramError(Throwable cause);

}
