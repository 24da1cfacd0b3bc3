package talking.crazy.le;

/**
 * Receives the finished recording's data.
 */
public abstract interface OnRecordingFinishListener
{
  public abstract void onEvent(RecordData recordData);
}
