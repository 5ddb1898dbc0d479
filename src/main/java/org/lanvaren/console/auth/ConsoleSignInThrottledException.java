/*
 * An unchecked exception raised when sign-in is refused after too many failures; it carries a
 * retry delay of at least one second.
 */
package org.lanvaren.console.auth;

/**
 * Sign-in refused because of too many failed attempts; carries the retry window.
 */
public class ConsoleSignInThrottledException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** Seconds to wait before the next attempt. */
  private final long retryAfterSeconds;

  /**
   * Creates the exception.
   *
   * @param retryAfterSeconds seconds until the lockout lapses - raised to at least 1
   */
  public ConsoleSignInThrottledException(long retryAfterSeconds) {
    // The same clamp feeds both the message and the field, so they always agree. Example: 0 or -5
    // gives "try again in 1 seconds" and retryAfterSeconds() returns 1.
    super("Too many failed sign-ins - try again in " + Math.max(1, retryAfterSeconds) + " seconds");
    this.retryAfterSeconds = Math.max(1, retryAfterSeconds);
  }

  /**
   * The retry window in seconds.
   *
   * @return the seconds to wait - always positive
   */
  public long retryAfterSeconds() {
    return retryAfterSeconds;
  }
}
