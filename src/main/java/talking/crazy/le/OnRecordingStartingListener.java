package talking.crazy.le;

/**
 * Fires when recording begins.
 */
public abstract interface OnRecordingStartingListener
{
  public abstract void onEvent();
}
