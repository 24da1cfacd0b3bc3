/*
 * Value holder for a recording: an output file path, lengths in bytes and in milliseconds, a step
 * in milliseconds and an int array of volumes. All of these are set once in the constructor and
 * read back through getters. OnRecordingFinishListener passes one to its callback.
 */
package talking.crazy.le;

public class RecordData {
	private String outputFilePath;
	private long recordLengthInBytes;
	private long recordLengthInMilliseconds;
	private int stepInMilliseconds;
	private int[] volume;

	public RecordData(String outputFilePath, long recordLengthInBytes,
			long recordLengthInMilliseconds, int stepInMilliseconds, int[] volume) {
		this.outputFilePath = outputFilePath;

		this.recordLengthInBytes = recordLengthInBytes;
		this.recordLengthInMilliseconds = recordLengthInMilliseconds;
		this.stepInMilliseconds = stepInMilliseconds;
		// The array is stored and returned as is, so changes made by a caller show through
		// getVolume.
		this.volume = volume;
	}

	public int[] getVolume() {
		return this.volume;
	}

	public int getStepInMilliseconds() {
		return this.stepInMilliseconds;
	}

	public long getRecordLengthInMilliseconds() {
		return this.recordLengthInMilliseconds;
	}

	public long getRecordLengthInBytes() {
		return this.recordLengthInBytes;
	}

	public String getOutputFilePath() {
		return this.outputFilePath;
	}
}
