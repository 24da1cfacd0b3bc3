/*
 * Reads three lists of text lines (positive, neutral and negative) from raw resources picked by
 * the device language, and hands out a random line of a chosen kind. The lists are static, so
 * every instance shares them and getPhrase needs no instance. Each fillArrays call appends again,
 * so a second call doubles every line.
 */
package talking.crazy.le;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class Phrases {

	static ArrayList<String> posArr = new ArrayList<String>();
	static ArrayList<String> neutArr = new ArrayList<String>();
	static ArrayList<String> negArr = new ArrayList<String>();

	/**
	 * Kind 0 draws from posArr, 1 from neutArr, 2 from negArr; this throws if fillArrays has not
	 * filled the lists first.
	 */
	public static String getPhrase(int i) {
		Random r = new Random();
		// The positive pick runs for every kind, so posArr must hold a line even when kind 1 or 2
		// is asked. Any kind other than 1 or 2 returns this positive line.
		String s = posArr.get(r.nextInt(posArr.size()));
		if (i == 1){
			s = neutArr.get(r.nextInt(neutArr.size()));
		}
		if (i == 2){
			s = negArr.get(r.nextInt(negArr.size()));
		}

		return s;
	}

	public void fillArrays(Context c){
		InputStream ints; String line = null;

		// Only the language code "ru" selects the Russian files; every other language reads the
		// English ones.
		boolean ru = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
		if (ru){
			ints = c.getResources().openRawResource(R.raw.rus_pos);
		} else ints = c.getResources().openRawResource(R.raw.eng_pos);

		BufferedReader input;
		try {
			// An IOException is silently ignored and leaves the list partly filled.
			input = new BufferedReader(new InputStreamReader(ints, "windows-1251"));

			while ((line = input.readLine()) !=null)
			{
				posArr.add(line);
			}
			input.close();
		} catch (IOException e) {

		}

		ints = c.getResources().openRawResource(ru ? R.raw.rus_neutral : R.raw.eng_neutral);
		try {
			input = new BufferedReader(new InputStreamReader(ints, "windows-1251"));

			while ((line = input.readLine()) !=null)
			{
				neutArr.add(line);
			}
			input.close();
		} catch (IOException e) {

		}

		ints = c.getResources().openRawResource(ru ? R.raw.rus_negative : R.raw.eng_negative);
		try {
			input = new BufferedReader(new InputStreamReader(ints, "windows-1251"));

			while ((line = input.readLine()) !=null)
			{
				negArr.add(line);
			}
			input.close();
		} catch (IOException e) {

		}
	}

}
