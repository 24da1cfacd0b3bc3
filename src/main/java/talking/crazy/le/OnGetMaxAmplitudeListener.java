/*
 * Callback interface whose onEvent receives one int amplitude value.
 */
package talking.crazy.le;

public interface OnGetMaxAmplitudeListener
{
  void onEvent(int amplitude);
}
