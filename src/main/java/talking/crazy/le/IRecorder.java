/*
 * Abstracts a recorder that writes to a named output file, controlled by start and stop.
 */
package talking.crazy.le;

public interface IRecorder {

	void start();

	void stop();
	
	void setOutputFile(String name);

}
