/*
 * Records microphone audio as 16-bit mono PCM at 44100 Hz. A worker thread waits until the sound
 * gets loud enough, then writes the loud part to a temp file until enough quiet reads follow; stop
 * then turns that file into a WAV plus a volume array for the finish listener. Calls go
 * getInstance, setOutputFile (INITIALIZING to READY), start (to MONITORING), then stop; the worker
 * switches to RECORDING and may call stop itself. The volatile state field, shared by caller and
 * worker, steers both. The WAV header rate and the reported duration are scaled by speedPlay, so
 * the clip plays faster than it was recorded.
 */
package talking.crazy.le;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceRecorder implements IRecorder {

	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_SOURCE = MediaRecorder.AudioSource.MIC;
	private static final int RECORDER_SAMPLERATE = 44100;
	private int thresholdForStart = 3000;// Поправить на более правильное число
											// после тестов с устройством

	private int percentForStart = 3;// Процент данных выше порогового значения
									// для начала записи(3/4)
	private int thresholdForStop = 1000;// Поправить на более правильное число
										// после тестов с устройством
	private int percentForStop = 3;// Процент данных ниже порогового значения для
									// остановки записи(3/4)
	private int countForSilence = 3;// Кол-во подсеров ниже порогового значения
									// для остановки записи(3/4)

	OnRecordingFinishListener mFinishListener;
	OnRecordingStartingListener mStartingListener;
	OnGetMaxAmplitudeListener mMaxAmplitudeListener;

	public void setOnRecordingStartingListener(
			OnRecordingStartingListener eventListener) {
		mStartingListener = eventListener;
	}

	public void setOnRecordingFinishListener(
			OnRecordingFinishListener eventListener) {
		mFinishListener = eventListener;
	}

	public void setOnGetMaxAmplitudeListener(
			OnGetMaxAmplitudeListener eventListener) {
		mMaxAmplitudeListener = eventListener;
	}

	private double speedPlay = 1.35;
	private long maxAmplLastTime = 0;
	/**
	 * Volume step length in played-back time: (int) (120 / 1.35) = 88 ms.
	 */
	private int VOLUME_STEP_IN_MS = (int) (120d / speedPlay);

	private int bitsPerSecond;
	private int bytesPerSecond;
	private Thread recordingThread = null;
	private int bitsPerPeriod;
	private int bytesPerPeriod;
	private int bufferSize;
	/**
	 * Reads per second; each read covers 1000 / 4 = 250 ms of audio.
	 */
	private int period = 4;

	private AudioRecord mAudioRecord = null;

	private int cAmplitude = 0;
	private volatile State state;

	private String filePath = null;
	private String tempFilePath = null;

	private short numChannels;
	private short bitsPerSample;
	/**
	 * The 44-byte header size minus the 8 bytes of the RIFF id and size fields; copyWaveFile
	 * resets it to data size + 36.
	 */
	long chunkSize = 44 - 8;
	long subchunk2Size = 0L;
	private long byteRate;
	private long blockAlign;
	private int audioSource;
	private int sampleRateInHz;
	private int audioFormat;

	/**
	 * Any failure, including a one-second buffer below the device minimum or an AudioRecord that
	 * fails to initialise, leaves the object in ERROR instead of throwing. With the defaults this
	 * gives 16 × 44100 = 705600 bits/s, 88200 bytes/s, 22050 bytes per 250 ms read and an
	 * 88200-byte buffer.
	 */
	private VoiceRecorder(int inAudioSource, int inSampleRateInHz,
			int inChannelConfig, int inAudioFormat) {
		try {
			if (inAudioFormat == AudioFormat.ENCODING_PCM_16BIT) {
				bitsPerSample = 16;
			} else {
				bitsPerSample = 8;
			}

			if (inChannelConfig == AudioFormat.CHANNEL_IN_MONO) {
				numChannels = 1;
			} else {
				numChannels = 2;
			}

			audioSource = inAudioSource;
			sampleRateInHz = inSampleRateInHz;
			audioFormat = inAudioFormat;
			bitsPerSecond = bitsPerSample * inSampleRateInHz;
			bytesPerSecond = bitsPerSecond / 8;
			bitsPerPeriod = bitsPerSecond / period;
			bytesPerPeriod = bytesPerSecond / period;
			bufferSize = bytesPerSecond;

			int minBufferSize = AudioRecord.getMinBufferSize(inSampleRateInHz,
					inChannelConfig, inAudioFormat);

			if (bufferSize < minBufferSize) {
				throw new Exception();
			}

			mAudioRecord = new AudioRecord(inAudioSource, inSampleRateInHz,
					inChannelConfig, inAudioFormat, bufferSize);

			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new Exception("AudioRecord initialization failed");
			}

			cAmplitude = 0;
			filePath = null;
			tempFilePath = null;

			state = State.INITIALIZING;
		} catch (Exception e) {
			e.getMessage();
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	/**
	 * Builds a new recorder on every call; the result may be in ERROR, so getState tells whether
	 * it can be used.
	 */
	public static VoiceRecorder getInstance() {
		return new VoiceRecorder(RECORDER_SOURCE,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	}

	public void setThreshold(int i) {
		thresholdForStart = i;
	}

	/**
	 * i is in milliseconds; one read lasts 1000 / period ms.
	 */
	public void setSilentTimeToStop(int i) {
		// For example, 1000 ms gives 1000 / 250 = 4 reads and 600 ms gives 2, as integer division
		// drops the rest.
		countForSilence = i / (1000 / period);
	}

	/**
	 * Returns the peak sample since the last call and resets it to 0, so each worker read reports
	 * its own peak to the listener. Outside MONITORING and RECORDING it returns 0 without
	 * notifying.
	 */
	private int getMaxAmplitude() {

		int result;
		if (state == State.MONITORING || state == State.RECORDING) {
			result = cAmplitude;
			cAmplitude = 0;
			if (mMaxAmplitudeListener != null) {
				mMaxAmplitudeListener.onEvent(result);
			}
		} else {
			result = 0;
		}

		return result;
	}

	@Override
	public void start() {

		// stop releases the AudioRecord, so a restart builds a new one before moving to READY.
		if (state == State.STOPPED) {
			mAudioRecord = new AudioRecord(audioSource, sampleRateInHz,
					numChannels, audioFormat, bufferSize);
			state = State.READY;
		}

		if (state == State.READY) {
			try {
				mAudioRecord.startRecording();

				recordingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						writeAudioDataToTempFile();
					}
				});

				// Set before the thread starts, whose loop runs only while MONITORING or RECORDING.
				state = State.MONITORING;
				recordingThread.start();

			} catch (Exception e) {
				state = State.ERROR;
			}
		} else {
			// Any other state, such as INITIALIZING when no output file was set, turns into ERROR.
			state = State.ERROR;
		}
	}

	/**
	 * Worker loop: each pass reads one period of bytes, decodes them as little-endian 16-bit
	 * samples, tracks the peak and counts samples above the threshold for the current state. It
	 * then decides whether to start recording, count a quiet read or stop, and writes the chunk
	 * only while RECORDING.
	 */
	private void writeAudioDataToTempFile() {
		FileOutputStream os = null;

		try {
			// If the temp file cannot be opened, os stays null and the loop below is skipped, so
			// nothing is captured while state stays MONITORING.
			os = new FileOutputStream(tempFilePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		byte data[] = new byte[bytesPerPeriod];
		// preData keeps the latest quiet chunk seen while monitoring, so the sound just before the
		// threshold was crossed is written too.
		byte[] preData = new byte[bytesPerPeriod];
		boolean isPreDataFull = false;

		int read = 0;

		int previousSilent = 0;

		if (os != null) {
			while (state == State.RECORDING || state == State.MONITORING) {
				read = mAudioRecord.read(data, 0, data.length);

				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					short curSample = 0;
					int countOverThreshold = 0;

					for (int i = 0; i < data.length / 2; i++) {
						curSample = getShort(data[i * 2], data[i * 2 + 1]);
						// Samples are compared as signed values, so only the positive half of the
						// waveform counts toward the peak and the thresholds.
						if (curSample > cAmplitude) {
							cAmplitude = curSample;
						}

						if (state == State.MONITORING) {
							if (curSample > thresholdForStart) {
								countOverThreshold++;
							}
						} else {
							if (curSample > thresholdForStop) {
								countOverThreshold++;
							}
						}
					}

					getMaxAmplitude();

					// Integer division runs before the multiply: 22050 bytes give 11025 samples,
					// 11025 / 100 = 110, and 110 × 3 = 330. Recording therefore starts when more
					// than 330 samples exceed thresholdForStart.
					int thresholdInPercentForStart = (data.length / 2) / 100
							* percentForStart;
					int thresholdInPercentForStop = (data.length / 2) / 100
							* percentForStop;

					if (state == State.RECORDING) {
						if (countOverThreshold < thresholdInPercentForStop) {
							// Stopping takes countForSilence + 1 quiet reads in a row. With 3, the
							// counter goes 1, 2, 3 and the fourth quiet read calls stop, about one
							// second at 250 ms per read; any loud read resets the count.
							if (previousSilent == countForSilence) {
								previousSilent = 0;
								// On the worker thread, stop skips the join and converts the file
								// right here. State is then STOPPED, so this quiet chunk is not
								// written and the loop exits.
								stop();
							} else {
								previousSilent++;
							}
						} else {
							previousSilent = 0;
						}
					}

					if (state == State.MONITORING) {
						if (countOverThreshold > thresholdInPercentForStart) {
							maxAmplLastTime = System.currentTimeMillis();
							state = State.RECORDING;
							if (mStartingListener != null) {
								mStartingListener.onEvent();
							}
						} else {
							for (int i = 0; i < data.length; i++) {
								preData[i] = data[i];
								isPreDataFull = true;
							}
						}
					}

					try {
						if (state == State.RECORDING) {
							// On the first recording pass the saved quiet chunk goes out ahead of
							// the loud one.
							if (isPreDataFull) {
								os.write(preData);
								isPreDataFull = false;
							}
							os.write(data);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes the state before stopping the device so the worker loop exits, and releases the
	 * device once the worker has ended; temp data is converted to WAV only when stopping from
	 * RECORDING.
	 */
	@Override
	public void stop() {
		if (state == State.MONITORING) {
			try {
				state = State.STOPPED;
				mAudioRecord.stop();
				// A stop from another thread waits for the worker's last read and write.
				if (recordingThread != Thread.currentThread()) {
					recordingThread.join();
				}
				if (mAudioRecord != null) {
					mAudioRecord.release();
				}
				recordingThread = null;
			} catch (Exception e) {
				state = State.ERROR;
			}
		} else if (state == State.RECORDING) {
			try {
				state = State.STOPPED;
				mAudioRecord.stop();
				// A stop from another thread waits for the worker's last read and write.
				if (recordingThread != Thread.currentThread()) {
					recordingThread.join();
				}
				if (mAudioRecord != null) {
					mAudioRecord.release();
				}
				recordingThread = null;
				// copyWaveFile sets subchunk2Size to the temp file length, which the duration
				// below depends on.
				copyWaveFile(tempFilePath, filePath);

				// Duration from the byte count: 88200 bytes / (1 × 16 / 8 × 44100) = 1.0 s,
				// rounded to 1000 ms; after the speedPlay division the listener gets 740 ms.
				double secondsD = subchunk2Size
						* 1d
						/ ((numChannels * bitsPerSample / 8) * sampleRateInHz);
				long seconds = Math.round(secondsD * 1000);
				// The volume array reads the temp file before it is deleted below, using the
				// unscaled duration.
				int[] volume = fillVolumeArray(tempFilePath, seconds);
				RecordData mRecordData;
				seconds = (long) (seconds / speedPlay);
				mRecordData = new RecordData(filePath, subchunk2Size, seconds,
						VOLUME_STEP_IN_MS, volume);
				if (mFinishListener != null) {
					mFinishListener.onEvent(mRecordData);
				}

			} catch (Exception e) {
				state = State.ERROR;
			}
		} else {
			state = State.ERROR;
		}

		// The temp file stays on disk only when stopping ended in ERROR.
		if (state == State.STOPPED) {
			File file = new File(tempFilePath);
			file.delete();
		}
	}

	/**
	 * Splits the raw PCM into totalTime / VOLUME_STEP_IN_MS equal byte slices and keeps each
	 * slice's largest positive sample. For 1000 ms that is 1000 / 88 = 11 steps of 88200 / 11 =
	 * 8018 bytes. A clip shorter than one step, or with fewer bytes than steps, yields an empty
	 * array.
	 */
	private int[] fillVolumeArray(String inFilename, long totalTime) {
		int steps = (int) (totalTime / VOLUME_STEP_IN_MS);
		int lengthStep = (int) (steps == 0 ? 0 : subchunk2Size / steps);

		int[] result = new int[lengthStep == 0 ? 0 : steps];

		if (lengthStep == 0) {
			return new int[0];
		}

		try {
			FileInputStream in = new FileInputStream(inFilename);

			byte[] data = new byte[lengthStep];

			for (int i = 0; i < result.length; i++) {
				// If the file ends early, the remaining entries stay 0; on an I/O error the partly
				// filled array is still returned.
				if (in.read(data) != -1) {
					short maxValue = 0;
					if (bitsPerSample == 16) {
						for (int j = 0; j < data.length / 2; j++) {
							short curSample = getShort(data[j * 2],
									data[j * 2 + 1]);

							if (curSample > maxValue) {
								maxValue = curSample;
							}
						}
					} else {
						for (int j = 0; j < data.length; j++) {
							if (data[j] > maxValue) {
								maxValue = data[j];
							}
						}
					}
					result[i] = maxValue;
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes the 44-byte header and then copies the temp file's raw bytes after it in bufferSize
	 * chunks. With the defaults, byteRate is 44100 × 1 × 16 / 8 = 88200 and blockAlign is 2.
	 */
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;

		byteRate = sampleRateInHz * numChannels * bitsPerSample / 8;
		blockAlign = numChannels * bitsPerSample / 8;
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			subchunk2Size = in.getChannel().size();

			chunkSize = subchunk2Size + 44 - 8;

			writeWaveFileHeader(out);

			byte[] cache = new byte[bufferSize];
			int n;
			while ((n = in.read(cache)) != -1) {
				out.write(cache, 0, n);
			}
			in.close();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All multi-byte fields are stored little-endian, lowest byte first, as the RIFF format
	 * requires.
	 */
	private void writeWaveFileHeader(FileOutputStream out) throws IOException {
		byte header[] = new byte[44];

		// RIFF
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (chunkSize & 0xff);
		header[5] = (byte) ((chunkSize >> 8) & 0xff);
		header[6] = (byte) ((chunkSize >> 16) & 0xff);
		header[7] = (byte) ((chunkSize >> 24) & 0xff);

		// WAVE - wav
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';

		// 'fmt '
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';

		// bitsPerSample
		header[16] = (byte) (bitsPerSample);
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;

		// PCM format
		header[20] = 1;
		header[21] = 0;

		header[22] = (byte) numChannels;
		header[23] = 0;

		// sampleRateInHz, sped up for fast playback
		int fastSampleRate = (int) (sampleRateInHz * speedPlay);
		header[24] = (byte) (fastSampleRate & 0xff);
		header[25] = (byte) ((fastSampleRate >> 8) & 0xff);
		header[26] = (byte) ((fastSampleRate >> 16) & 0xff);
		header[27] = (byte) ((fastSampleRate >> 24) & 0xff);
		// byteRate
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// if its 2 channels (e.g. stereo) and 16 bit-per-smple - value is 4

		header[32] = (byte) blockAlign;
		header[33] = 0;

		header[34] = (byte) bitsPerSample;
		header[35] = 0;

		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';

		header[40] = (byte) (subchunk2Size & 0xff);
		header[41] = (byte) ((subchunk2Size >> 8) & 0xff);
		header[42] = (byte) ((subchunk2Size >> 16) & 0xff);
		header[43] = (byte) ((subchunk2Size >> 24) & 0xff);

		out.write(header, 0, 44);
	}

	/**
	 * Joins a little-endian pair: the low byte is masked to 0..255 while the high byte keeps its
	 * sign. So 0x34, 0x12 gives 0x1234 = 4660, and 0x00, 0xFF gives -256.
	 */
	private short getShort(byte argB1, byte argB2) {
		return (short) ((argB1 & 0xff) | (argB2 << 8));
	}

	@SuppressWarnings("unused")
	private byte[] getByteLE(short argS) {
		byte[] result = new byte[2];

		result[0] = (byte) (argS & 0x00FF);
		result[1] = (byte) ((argS >> 8) & 0x00FF);

		return result;
	}

	@SuppressWarnings("unused")
	private byte[] getByteBE(short argS) {
		byte[] result = new byte[2];

		result[0] = (byte) ((argS >> 8) & 0x00FF);
		result[1] = (byte) (argS & 0x00FF);

		return result;
	}

	/**
	 * Acts only in INITIALIZING: it stores the path, derives the temp path by adding ".tmp",
	 * deletes any old copies of both and moves to READY. In any other state it does nothing.
	 */
	@Override
	public void setOutputFile(String argPath) {
		try {
			if (state == State.INITIALIZING) {
				filePath = argPath;
				tempFilePath = filePath + ".tmp";

				File file = new File(filePath);
				File tempFile = new File(tempFilePath);

				if (file.exists()) {
					file.delete();
				}
				if (tempFile.exists()) {
					tempFile.delete();
				}
				state = State.READY;
			}
		} catch (Exception e) {
			e.getMessage();
			state = State.ERROR;
		}
	}
}
