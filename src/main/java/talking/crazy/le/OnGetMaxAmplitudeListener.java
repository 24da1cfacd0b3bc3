package talking.crazy.le;

/**
 * Receives a level reading as an int.
 */
public abstract interface OnGetMaxAmplitudeListener
{
  public abstract void onEvent(int amplitude);
}
