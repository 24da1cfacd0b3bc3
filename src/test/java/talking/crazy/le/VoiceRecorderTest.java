/*
 * Tests VoiceRecorder with a scripted microphone: hear makes each read return one script value as
 * every sample, then silence once the script is empty. setUp registers listeners for the start,
 * each read's peak and the finished recording, and the tests wait on latches set by them. The
 * first test traces a recording from onset to silence and its sped-up WAV, the second stops from
 * another thread mid-read, and the third raises the threshold and shortens the silence needed to
 * stop.
 */
package talking.crazy.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
	static final int READ = 22050; // bytes of one read: a quarter second of mono 16-bit 44100 Hz

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<Integer> script = new CopyOnWriteArrayList<Integer>();
	final List<Integer> peaks = new CopyOnWriteArrayList<Integer>();
	final CountDownLatch started = new CountDownLatch(1);
	final CountDownLatch finished = new CountDownLatch(1);
	RecordData result;
	VoiceRecorder recorder;

	/** The microphone hears each sample value of the script for one read, then silence. */
	static void hear(final List<Integer> script) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int sample = script.isEmpty() ? 0 : script.remove(0);
				// Samples are little-endian 16-bit, so 10000 (0x2710) is written as 0x10 then
				// 0x27; an odd last byte is left as is.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) sample;
					data[i + 1] = (byte) (sample >> 8);
				}
				return size;
			}
		});
	}

	@Before
	public void setUp() throws Exception {
		hear(script);
		recorder = VoiceRecorder.getInstance();
		// Each test needs the shared recorder back in its initial state before it is set up again.
		assertEquals(State.INITIALIZING, recorder.getState());
		recorder.setOutputFile(tmp.newFile("voice.wav").getPath());
		recorder.setOnRecordingStartingListener(() -> started.countDown());
		recorder.setOnGetMaxAmplitudeListener(amplitude -> peaks.add(amplitude));
		recorder.setOnRecordingFinishListener(data -> {
			result = data;
			finished.countDown();
		});
	}

	@After
	public void tearDown() {
		// Stopping releases the recorder so the next test finds it idle.
		recorder.stop();
	}

	@Test
	public void loudInputIsRecordedUntilQuietAndWrittenAsAQuickerWav() throws Exception {
		script.addAll(List.of(0, 10000, 10000));
		recorder.start();
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertTrue(finished.await(10, TimeUnit.SECONDS));

		// The quiet read before the onset, two loud reads, three quiet reads; the fourth stops it.
		assertEquals(6 * READ, result.getRecordLengthInBytes());
		// Six reads of a quarter second are 1500 ms, which plays back 1.35 times faster as 1111
		// ms.
		assertEquals((long) (1500 / 1.35), result.getRecordLengthInMilliseconds());
		assertEquals(88, result.getStepInMilliseconds());
		// 1500 / 88 gives 17 volume steps, the sixth of them loud and the seventeenth quiet.
		assertEquals(1500 / 88, result.getVolume().length);
		assertEquals(10000, result.getVolume()[5]);
		assertEquals(0, result.getVolume()[16]);
		assertTrue(peaks.containsAll(List.of(0, 10000)));

		File wav = new File(result.getOutputFilePath());
		assertEquals(44 + 6 * READ, wav.length());
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
			// Byte 24 of a WAV header holds the sample rate, little-endian, hence the byte swap;
			// 44100 × 1.35 gives 59535.
			in.seek(24);
			assertEquals((int) (44100 * 1.35), Integer.reverseBytes(in.readInt()));
		}

		recorder.start();
		// A new start after a finished recording goes back to listening for the next onset.
		assertEquals(State.MONITORING, recorder.getState());
	}

	@Test
	public void aStopFromAnotherThreadWaitsForTheReadInProgress() throws Exception {
		CountDownLatch reading = new CountDownLatch(1), readEnds = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The started latch falls when recording begins, so only reads during recording
				// block.
				if (started.getCount() == 0) { // recording: this read lasts until readEnds
					reading.countDown();
					try {
						readEnds.await();
					} catch (InterruptedException e) {
					}
				}
				// Every sample is 0x4040, 16448, louder than the 10000 the first test records as
				// loud.
				Arrays.fill(data, offset, offset + size, (byte) 0x40);
				return size;
			}
		});
		recorder.setOnRecordingFinishListener(data -> {
			result = data;
			// Only a finish after the read has ended counts, so the check after stop shows stop
			// waited for it.
			if (readEnds.getCount() == 0) {
				finished.countDown();
			}
		});
		recorder.start();
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			readEnds.countDown();
		}).start();
		recorder.stop();
		assertEquals(0, finished.getCount());
		// The single blocked read is the whole recording.
		assertEquals(READ, result.getRecordLengthInBytes());
	}

	@Test
	public void thresholdAndSilentTimeAreSettable() throws Exception {
		// With threshold 20000 the reads of 10000 are quiet, and 500 ms of silence is two reads.
		recorder.setThreshold(20000);
		recorder.setSilentTimeToStop(500);
		script.addAll(List.of(0, 10000, 10000, 30000, 30000));
		recorder.start();
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// The last 10000 read before the onset, two loud reads and two quiet ones.
		assertEquals(5 * READ, result.getRecordLengthInBytes());
	}
}
