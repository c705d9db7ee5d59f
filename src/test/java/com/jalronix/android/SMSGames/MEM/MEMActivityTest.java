/*
 * Plays two Memory screens against each other in one Robolectric application, tapping cards
 * through turn and reading the board through getgamedata, whose first 18 entries are the cards. A
 * turn that finds a pair lets the same player go on, and a miss sends one text with the turn's
 * data and hands over play. pair looks up where a face lies, so the tests can find or miss pairs
 * on purpose. The tests cover a full game to its end and resuming a save.
 */
package com.jalronix.android.SMSGames.MEM;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalronix.android.SMSGames.R;
import com.jalronix.android.SMSGames.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.jalronix.android.SMSGames.TestSupport.NUM2;
import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two Memory screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class MEMActivityTest {

	private Application app;
	private SharedPreferences prefs;
	private MEMActivity one, two;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		one = game(MEMActivity.class, 1, null).get();
		two = game(MEMActivity.class, 2, null).get();
	}

	private static MEMView view(MEMActivity a) {
		return a.findViewById(R.id.memview);
	}

	/** Turns the cards at board indexes k (column k / 3, row k % 3) and waits for the end. */
	private static void turn(MEMActivity a, int k1, int k2) {
		MEMView v = view(a);
		// The view is split into 6 columns and 5 row bands with cards in bands 1 to 3, so row 0 is
		// tapped 1.5 bands from the top; index 7 is column 2, row 1.
		float xunit = v.getWidth() / 6f, yunit = v.getHeight() / 5f;
		TestSupport.tap(v, (k1 / 3 + 0.5f) * xunit, (k1 % 3 + 1.5f) * yunit);
		TestSupport.tap(v, (k2 / 3 + 0.5f) * xunit, (k2 % 3 + 1.5f) * yunit);
		// Three seconds covers the cards being shown and then turned back or removed.
		idleFor(3000);
	}

	/** The two board indexes of a face still on the board. */
	private static int[] pair(int[] board, int face) {
		int first = -1;
		// Scans the 18 card slots and returns null when fewer than two show the face, as happens
		// once that pair has been taken.
		for (int k = 0; k < 18; k++)
			if (board[k] == face) {
				if (first == -1)
					first = k;
				else
					return new int[] {first, k};
			}
		return null;
	}

	private static String state(MEMActivity a) {
		return ((TextView) a.findViewById(R.id.textViewticstate)).getText().toString();
	}

	@Test
	public void aFirstTurnWithAPairSendsTheCardsAsDealtAndTheGameEndsOnBothSides() {
		int[] dealt = view(one).getgamedata();
		int[] p1 = pair(dealt, 1), p2 = pair(dealt, 2), p3 = pair(dealt, 3);
		turn(one, p1[0], p1[1]);//a pair: one plays again
		// A configuration change mid-turn must not lose the turn in progress.
		one.onConfigurationChanged(one.getResources().getConfiguration());//the phone turns
		TestSupport.idle();
		turn(one, p2[0], p3[0]);//a miss ends the turn
		String sent = relay(1).get(0);
		// The text is 0, then 18 digits, then two groups of 4 digits, each after a dash.
		assertTrue(sent, sent.matches("\\(SMSGames\\)0\\d{18}-\\d{4}-\\d{4}\\(/SMSGames\\)"));
		// The receiving screen replays the turn before showing it, hence the long wait.
		idleFor(8000);
		int[] seen = view(two).getgamedata();
		assertArrayEquals(view(one).getgamedata(), seen);
		// Found cards are cleared to 0 on both sides.
		assertEquals(0, seen[p1[0]] + seen[p1[1]]);
		assertEquals(1, seen[18]);
		assertEquals(app.getString(R.string.yourturn), state(two));
		assertEquals(app.getString(R.string.attenteother), state(one));

		// Faces 2 to 9 give 8 more pairs, so all 9 are gone and two wins 8 to 1.
		for (int face = 2; face < 10; face++) {//two finds every other pair
			int[] p = pair(view(two).getgamedata(), face);
			turn(two, p[0], p[1]);
		}
		assertEquals(app.getString(R.string.win), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		// The last turn's text reaches one, which replays it before showing the loss.
		relay(1);
		idleFor(30000);
		Dialog loss = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.loose), ((TextView) loss.findViewById(R.id.text)).getText().toString());
		// Both screens count the game, and only the winner counts a victory.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));
	}

	@Test
	public void aSaveResumesThroughTheWaitingSideAndBadDataIsIgnored() {
		int[] dealt = view(one).getgamedata();
		int[] p1 = pair(dealt, 1), p2 = pair(dealt, 2);
		// A miss, so two has the turn.
		turn(one, p1[0], p2[0]);
		relay(1);
		idleFor(3000);
		deliver(TestSupport.NUM1, "(SMSGames)0x1-(/SMSGames)");//not moves: ignored
		assertEquals(app.getString(R.string.yourturn), state(two));
		shadowOf(two).clickMenuItem(R.id.itemSave);
		int[] board = view(two).getgamedata();

		MEMActivity waiting = game(MEMActivity.class, 1, "recep").get();
		deliver(NUM2, "(SMSGames)save9x(/SMSGames)");//not a save: still waiting
		assertEquals(app.getString(R.string.Attentesauv), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.texttitle)).getText().toString());
		MEMActivity saver = game(MEMActivity.class, 2, "8_" + TestSupport.NUM1).get();
		// The save text is save22, then every board value followed by a comma: Arrays.toString
		// gives [1, 0, ...], the regex strips brackets and spaces, and the final comma is
		// appended.
		assertEquals("(SMSGames)save22" + Arrays.toString(board).replaceAll("[\\[\\] ]", "") + ",(/SMSGames)", relay(1).get(0));
		assertArrayEquals(board, view(waiting).getgamedata());
		assertEquals(app.getString(R.string.attenteother), state(waiting));
		assertEquals(app.getString(R.string.yourturn), state(saver));
		// The saver finds pair 1 and then misses, so the turn passes back.
		turn(saver, p1[0], p1[1]);
		turn(saver, p2[0], pair(board, 3)[0]);
		relay(1);
		idleFor(8000);
		assertArrayEquals(view(saver).getgamedata(), view(waiting).getgamedata());
		assertEquals(app.getString(R.string.yourturn), state(waiting));
	}
}
