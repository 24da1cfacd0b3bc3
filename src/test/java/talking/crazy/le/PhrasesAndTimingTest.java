/*
 * Checks that the three phrase kinds load for the default locale and that getPhrase(0), (1) and
 * (2) draw from the positive, neutral and negative lists. The lists are static, so setUp clears
 * them and each test starts from empty lists before fillArrays. The timing test reads
 * TimeDetector's messages under the "time" tag: a start and stop pair logs the step, tickAvg pairs
 * log a running average, and stopAvg begins a new one.
 */
package talking.crazy.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhrasesAndTimingTest {

	@Before
	public void setUp() {
		Phrases.posArr.clear();
		Phrases.neutArr.clear();
		Phrases.negArr.clear();
	}

	void assertKinds(List<String> pos, List<String> neut, List<String> neg) {
		// The default locale set just before this call picks which strings are loaded.
		new Phrases().fillArrays(RuntimeEnvironment.getApplication());
		assertEquals(pos, Phrases.posArr);
		assertEquals(neut, Phrases.neutArr);
		assertEquals(neg, Phrases.negArr);
		assertTrue(pos.contains(Phrases.getPhrase(0)));
		assertTrue(neut.contains(Phrases.getPhrase(1)));
		assertTrue(neg.contains(Phrases.getPhrase(2)));
	}

	@Test
	public void phrasesOfEachKindLoadInEnglish() {
		Locale.setDefault(Locale.ENGLISH);
		assertKinds(List.of("You sound great!", "Say it again!", "I like you."),
				List.of("Hmm.", "Is that so?", "Tell me more."),
				List.of("Go away!", "I am not listening.", "That was rude."));
	}

	@Test
	public void phrasesOfEachKindLoadInRussian() {
		Locale.setDefault(new Locale("ru"));
		assertKinds(List.of("Здорово!", "Скажи ещё!", "Ты мне нравишься."),
				List.of("Хм.", "Вот как?", "Расскажи ещё."),
				List.of("Уходи!", "Я не слушаю.", "Это грубо."));
	}

	long lastAverage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("time");
		String msg = logs.get(logs.size() - 1).msg;
		// The number follows the six characters of "avg = " in the latest message.
		return Long.parseLong(msg.substring(msg.indexOf("avg = ") + 6));
	}

	@Test
	public void timingLogsStepsGapsAndAveragesAndStopAvgStartsANewAverage() throws Exception {
		TimeDetector detector = new TimeDetector("step");
		detector.setStart();
		Thread.sleep(20);
		detector.setStop();
		// The first message carries the step's milliseconds after a six-character prefix, at least
		// the 20 ms slept.
		assertTrue(Long.parseLong(ShadowLog.getLogsForTag("time").get(0).msg.substring(6)) >= 20);

		detector.tickAvg();
		Thread.sleep(300);
		detector.tickAvg();
		assertTrue(lastAverage() >= 300);

		detector.stopAvg();
		detector.tickAvg();
		Thread.sleep(10);
		detector.tickAvg();
		// An average below 150 ms shows the earlier 300 ms gap is no longer counted.
		assertTrue(lastAverage() < 150);
	}
}
