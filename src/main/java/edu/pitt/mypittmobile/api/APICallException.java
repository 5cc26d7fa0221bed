package edu.pitt.mypittmobile.api;

/**
 * APICall general exception
 *
 */
public class APICallException extends Exception
{
  /**
   * Serial Version Unique Id
   */
  private static final long serialVersionUID = 7777058376811859090L;

  /**
   * Message constructor
   *
   * @param message
   *
   *          The message to be inserted into the new exception
   */
  public APICallException(String message)
  {
    super(message);
  }

  /**
   * Throwable Constructor
   *
   * @param throwable
   *          The Throwable to be added to the new exception
   */
  public APICallException(Throwable throwable)
  {
    // Keeps the throwable as the cause, so its message and stack trace survive the wrap;
    // DeviceSync wraps JSONException this way.
    super(throwable);
  }
}
