/*
 * Callback interface with a single onEvent method taking no arguments.
 */
package talking.crazy.le;

public interface OnRecordingStartingListener
{
  void onEvent();
}
