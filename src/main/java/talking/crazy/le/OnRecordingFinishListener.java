/*
 * Callback interface whose onEvent receives a RecordData object.
 */
package talking.crazy.le;

public interface OnRecordingFinishListener
{
  void onEvent(RecordData recordData);
}
