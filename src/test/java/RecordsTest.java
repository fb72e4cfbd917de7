/*
 * Adds a record of 57 points and opens the records table, checking its ten rows for today's day
 * and month, the padded score and an empty row. It then clears the table and checks that the
 * stored record reads back zero.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest
{
	@Test
	public void tableAndClearing() throws Exception
	{
		Phone.toMenu(Phone.LEFT_SOFT);
		GameScreen.insertRecord(57, 2);
		Phone.choose(1);
		Phone.waitScene(6);
		assertEquals(10, GameScreen.listItems.length);
		final Calendar now = Calendar.getInstance();
		// drawing lends the days' list to the other two columns for a moment
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return ("" + now.get(Calendar.DAY_OF_MONTH)).equals(Phone.text(GameScreen.listItems[0])); } });
		assertEquals("    " + GameScreen.monthNames[now.get(Calendar.MONTH)], Phone.text(GameScreen.recordMonthLabels[0]));
		// A score is shown padded to four digits, 57 as 0057, after two numero signs.
		assertEquals("\u2116\u21160057", Phone.text(GameScreen.recordValueLabels[0]));
		assertEquals("---", Phone.text(GameScreen.recordValueLabels[9]));

		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.sceneStep() == 2; } });
		assertEquals(Strings.strings[41], Phone.text(GameScreen.titleLabel));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() { public boolean holds() { return Phone.sceneStep() == 1; } });
		assertEquals(0, GameScreen.recordScores[0]);
		assertEquals("---", Phone.text(GameScreen.recordValueLabels[0]));
		RecordStore store = RecordStore.openRecordStore("chap", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record begins with a boolean and an int before the value checked, so both are
		// skipped.
		in.readBoolean();
		in.readInt();
		assertEquals(0, in.readInt());
	}
}
