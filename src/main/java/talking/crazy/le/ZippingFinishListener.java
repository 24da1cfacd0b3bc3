/*
 * Callback that reports whether an unzip ended successfully.
 */
package talking.crazy.le;

public interface ZippingFinishListener {

	void ZippingFinishCallback(final boolean zipSuccessful);

}
