/*
 * Robolectric tests that run two BASActivity screens, players 1 and 2, and pass the SMS each sends
 * to the other through TestSupport helpers. Local helpers place each fleet by tapping, fire shots
 * and read the state line and the arrays BASView exposes, whose getsave() layout is checked by
 * index ranges. One test plays a whole game to the last hit and then a rematch with swapped roles;
 * the other saves mid-game and resumes it on two new screens from save chunks delivered in reverse
 * order.
 */
package com.jalronix.android.SMSGames.BAS;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalronix.android.SMSGames.TestSupport.NUM2;
import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two BattleShips screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class BASActivityTest {

	/**
	 * Lengths of the seven ships in order; they add up to 23 squares.
	 */
	private static final int[] LENGTHS = {5, 4, 4, 3, 3, 2, 2};
	private Application app;
	private SharedPreferences prefs;
	private BASActivity one, two;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		one = game(BASActivity.class, 1, null).get();
		two = game(BASActivity.class, 2, null).get();
	}

	private static BASView mine(BASActivity a) {
		return a.findViewById(R.id.basview);
	}

	private static void touch(BASView v, int x, int y) {
		// The view is 11 cells wide; x and y from 1 are tapped at the centre of their cell.
		float unit = v.getWidth() / 11f;
		TestSupport.tap(v, (x + 0.5f) * unit, (y + 0.5f) * unit);
	}

	/** Each ship stands upright in a column of its own, where the explosives leave room; then confirm. */
	private static String place(BASActivity a) {
		BASView v = mine(a);
		int x = 1;
		for (int i = 0; i < 7; i++, x++)
			for (int y = 1; v.getmyships()[i][0] < 1; y++) {
				// A ship that would run past row 10 moves to the next column from row 1: length 5
				// from row 7 gives 12, over 11, while row 6 fits rows 6 to 10.
				if (y + LENGTHS[i] > 11) {
					x++;
					y = 1;
				}
				// Taps go on until getmyships() gives ship i a column of 1 or more.
				touch(v, x, y);
			}
		a.findViewById(R.id.bas_buttonorder).performClick();
		// Returns the text of the first message relayed after confirming.
		return relay(1).get(0);
	}

	private static int[] part(int[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	private static String state(BASActivity a) {
		return ((TextView) a.findViewById(R.id.textViewbasstate)).getText().toString();
	}

	/** Shoots at x, y of the other's grid, and the other sees the shot. */
	private static void shoot(BASActivity a, int x, int y) {
		idleFor(100);
		touch((BASView) a.findViewById(R.id.basview1), x, y);
		a.findViewById(R.id.bas_buttonorder).performClick();
		// Grid coordinates from 1 are sent from 0: a shot at 3,5 goes out as "sh24".
		assertEquals("(SMSGames)sh" + (x - 1) + (y - 1) + "(/SMSGames)", relay(1).get(0));
		idleFor(6000);
	}

	/** Player 1, then player 2, place and confirm their fleets. */
	private void placeBoth(BASActivity first, BASActivity second) {
		// The first fleet goes out as a pos message and leaves its sender waiting for the other.
		assertTrue(place(first).startsWith("(SMSGames)pos"));
		assertEquals(app.getString(R.string.waitingplace), state(first));
		place(second);
		idleFor(100);
		int[] seen = mine(second).getsave();
		int[] placed = mine(first).getsave();
		// The second screen's save holds the first fleet's 21 ship values at 21-41 and its
		// explosives at 76-95, copied from 0-20 and 56-75 of the first.
		assertArrayEquals(part(placed, 0, 21), part(seen, 21, 42));//ships
		assertArrayEquals(part(placed, 56, 76), part(seen, 76, 96));//explosives
		// Whoever placed first shoots first.
		assertEquals(app.getString(R.string.chooseshoot), state(first));
		assertEquals(app.getString(R.string.waitingshoot), state(second));
	}

	/** The squares of the grid without ship or explosive. */
	private static List<int[]> free(BASView v) {
		List<int[]> free = new ArrayList<int[]>();
		// Columns and rows 1 to 10, the squares used by touch.
		for (int x = 1; x < 11; x++)
			for (int y = 1; y < 11; y++)
				if (!covered(v, x, y))
					free.add(new int[] {x, y});
		return free;
	}

	@Test
	public void shotsGoBothWaysUntilEveryShipIsSunkThenARematch() {
		placeBoth(one, two);
		int[][] ships = mine(two).getmyships();
		// Squares with neither ship nor explosive on one's grid, so each shot two fires there
		// misses.
		List<int[]> free = free(mine(one));
		int shot = 0;
		for (int i = 0; i < 7; i++)
			for (int k = 0; k < LENGTHS[i]; k++) {
				// one fires down every square of two's ships, 23 shots in all.
				shoot(one, ships[i][0], ships[i][1] + k);
				// The second square of the last ship is the final hit, so two gets no shot after
				// it, 22 shots in all.
				if (i == 6 && k == 1)
					break;
				assertEquals(app.getString(R.string.chooseshoot), state(two));
				shoot(two, free.get(shot)[0], free.get(shot++)[1]);
			}
		// Ship 6 has length 2, and its two hurt entries add up to 2.
		assertEquals(2, mine(two).gethurtedships()[6][0] + mine(two).gethurtedships()[6][1]);
		// The result dialogs are opened directly and their text checked.
		one.showDialog(10);
		assertEquals(app.getString(R.string.win), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		two.showDialog(11);
		assertEquals(app.getString(R.string.loose), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		// Both screens share one preference store: two finished games, one victory.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));

		// The latest dialog is two's, so two asks for the rematch first; one's dialog 10 then
		// comes back from showDialog and asks second.
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		one.showDialog(10);
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		// two places first now and so shoots first.
		placeBoth(two, one);//the loser is player 1 now
		int[] ship = mine(one).getmyships()[0];
		shoot(two, ship[0], ship[1]);
		// The hit on one's first ship is stored as 2 both in two's shot grid and in one's record
		// of shots received, at x-1, y-1.
		assertEquals(2, ((BASView) two.findViewById(R.id.basview1)).getmyshoots()[ship[0] - 1][ship[1] - 1]);
		assertEquals(2, mine(one).gethisshoots()[ship[0] - 1][ship[1] - 1]);
	}

	/**
	 * True when x, y lies in a ship's column, from its top square down over its length.
	 */
	private static boolean ship(BASView v, int x, int y) {
		for (int i = 0; i < 7; i++)
			if (v.getmyships()[i][0] == x && y >= v.getmyships()[i][1] && y < v.getmyships()[i][1] + LENGTHS[i])
				return true;
		return false;
	}

	/**
	 * Ship squares first, then the positions from getmyexplo().
	 */
	private static boolean covered(BASView v, int x, int y) {
		if (ship(v, x, y))
			return true;
		for (int[] explo : v.getmyexplo())
			if (explo[0] == x && explo[1] == y)
				return true;
		return false;
	}

	@Test
	public void aSaveLeavesInEightChunksThatResumeInAnyOrder() {
		placeBoth(one, two);
		int[] hit = mine(two).getmyships()[0];//a hit where one has no ship, unless the fleets are the same
		for (int[] s : free(mine(one)))
			if (ship(mine(two), s[0], s[1]))
				hit = s;
		// one hits two, then two misses one, so it is player 1's turn when two saves.
		shoot(one, hit[0], hit[1]);
		int[] miss = free(mine(one)).get(0);
		shoot(two, miss[0], miss[1]);
		shadowOf(two).clickMenuItem(R.id.itemSave);
		int[] saved = mine(two).getsave();

		// A new player-1 screen waits for a save while a player-2 screen given the save name "6_"
		// plus the first number resumes two's save and sends it.
		BASActivity waiting = game(BASActivity.class, 1, "recep").get();
		game(BASActivity.class, 2, "6_" + TestSupport.NUM1);
		String[] chunks = new String[8];
		// The last eight of the twelve sent messages are the save chunks; the digit at index 14 of
		// each is its number, so chunks[i] holds chunk i.
		for (String[] sms : TestSupport.waitSent(12).subList(4, 12))
			chunks[sms[1].charAt(14) - '0'] = sms[1];
		for (int i = 7; i >= 0; i--)//last first
			deliver(NUM2, chunks[i]);
		idleFor(100);
		int[] loaded = mine(waiting).getsave();
		// The loaded side swaps each pair: its own ships come from the saver's other-fleet range
		// and the reverse, and the two 100-value shot grids swap the same way.
		assertArrayEquals(part(saved, 0, 21), part(loaded, 21, 42));
		assertArrayEquals(part(saved, 21, 42), part(loaded, 0, 21));
		assertArrayEquals(part(saved, 96, 196), part(loaded, 196, 296));//shots
		assertArrayEquals(part(saved, 196, 296), part(loaded, 96, 196));
		// The waiting screen is player 1, and it was player 1's turn at the save.
		assertEquals(app.getString(R.string.chooseshoot), state(waiting));
		// Drawing both loaded views on a 100 by 100 canvas must not throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		mine(waiting).draw(canvas);
		waiting.findViewById(R.id.basview1).draw(canvas);
	}
}
