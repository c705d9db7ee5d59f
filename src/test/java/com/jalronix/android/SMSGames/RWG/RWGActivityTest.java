/*
 * Two RWGActivity screens, players 1 and 2, play the War Game against each other: touches are
 * given in a 12 by 7 grid and scaled to pixels, and every SMS one side sends is relayed by
 * TestSupport to the other. Animations run on the main looper's fake clock, so the helpers advance
 * it by fixed times before relaying or checking. The tests compare both sides' save arrays, which
 * must mirror each other, and the dialogs and statistics at the end of a game.
 */
package com.jalronix.android.SMSGames.RWG;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.jalronix.android.SMSGames.R;
import com.jalronix.android.SMSGames.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two War Game screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class RWGActivityTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Kept as controllers, so get() returns each side's activity when needed.
	 */
	private ActivityController<RWGActivity> one, two;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		one = game(RWGActivity.class, 1, null);
		two = game(RWGActivity.class, 2, null);
	}

	private static RWGView view(RWGActivity a) {
		return a.findViewById(R.id.RWGView1);
	}

	/** Touches the view at x, y in its grid units (12 by 7). */
	private static void touch(RWGActivity a, float x, float y) {
		RWGView v = view(a);
		// Grid units scale by the view size: x 6 on a view 1200 pixels wide lands at 600 pixels.
		TestSupport.tap(v, x * v.getWidth() / 12f, y * v.getHeight() / 7f);
	}

	/** Player 1 fires the gun straight ahead, and player 2 sees the shot. */
	private static String fire(RWGActivity a) {
		touch(a, 4.5f, 1.5f);//the gun
		touch(a, 6, 6);//at once: angle 0
		// Advances the clock so the shot ends and its message is sent; the second advance lets the
		// other side play the relayed shot.
		idleFor(5000);
		String shot = relay(1).get(0);
		idleFor(5000);
		return shot;
	}

	/** The player steps, to the left at dx -0.5 or to the right at 1.5, and the other sees the step. */
	private static String step(RWGActivity a, float dx) {
		int[] save = view(a).getsave();
		// save[5] selects which of save[0] and save[1] holds this side's column, and the touch
		// lands dx from that column.
		touch(a, save[save[5] - 1] + dx, 4);
		String step = relay(1).get(0);
		idleFor(1000);
		return step;
	}

	/** The phone's Menu key, then the item with that title. */
	private static void menukey(RWGActivity a, int title) {
		View decor = a.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The menu opens in its own window, the last in the global window list, where the item is
		// found by its title text.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		ArrayList<View> items = new ArrayList<View>();
		windows.get(windows.size() - 1).findViewsWithText(items, a.getString(title), View.FIND_VIEWS_WITH_TEXT);
		items.get(0).performClick();
	}

	@Test
	public void shotsAndStepsGoBothWaysUntilThreeHitsThenARematch() {
		// Player 1 steps right to column 1, and the other side's save shows 1 at index 0.
		assertEquals("(SMSGames)m1(/SMSGames)", step(one.get(), 1.5f));
		assertEquals(1, view(two.get()).getsave()[0]);
		assertEquals("(SMSGames)f01;1752;(/SMSGames)", fire(two.get()));
		// After a shot both sides hold the same field; only player and turn differ.
		assertArrayEquals(view(one.get()).getsave(), mirrored(view(two.get()).getsave()));
		assertEquals(1, view(one.get()).getsave()[2]);//player 1 was hit once
		step(one.get(), 1.5f);
		fire(two.get());
		step(one.get(), 1.5f);
		fire(two.get());
		assertEquals(3, view(two.get()).getsave()[2]);
		Dialog loss = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.loose), ((TextView) loss.findViewById(R.id.text)).getText().toString());
		// The latest dialog is the loss, so the win dialog is fetched from player 2's screen by
		// its id, 10.
		two.get().showDialog(10);
		Dialog win = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.win), ((TextView) win.findViewById(R.id.text)).getText().toString());
		// Both screens share the app's preferences: each counts one game, and only the winner a
		// victory.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));

		// Each side's first button sends one message, relayed before the next click.
		loss.findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		win.findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		assertEquals("(SMSGames)m1(/SMSGames)", step(two.get(), 1.5f));//the winner is player 1 now
		assertEquals(1, view(one.get()).getsave()[0]);
	}

	/** The other side's save: same field, players and turn swapped. */
	private static int[] mirrored(int[] save) {
		int[] m = Arrays.copyOf(save, 7);
		// Players swap by 3 - p and turns by 1 - t: player 1 on turn 0 becomes player 2 on turn 1.
		m[5] = 3 - save[5];
		m[6] = 1 - save[6];
		return m;
	}

	@Test
	public void aSaveResumesOnTheWaitingSideAndBackAbandons() {
		fire(one.get());
		// Grid point 11, 6 is the pickaxe, and the trench it digs is in column 11.
		touch(two.get(), 11, 6);//the pickaxe: a trench in column 11
		relay(1);
		fire(one.get());
		menukey(two.get(), R.string.Save);
		int[] saved = view(two.get()).getsave();
		assertEquals(2048, saved[4]);

		// Both sides reopen from the save: the waiting one with savename recep, the saver with the
		// save name and the other number; the saver's one message carries the save.
		RWGActivity waiting = game(RWGActivity.class, 1, "recep").get();
		RWGActivity saver = game(RWGActivity.class, 2, "4_" + TestSupport.NUM1).get();
		relay(1);
		assertArrayEquals(saved, view(saver).getsave());
		assertArrayEquals(saved, mirrored(view(waiting).getsave()));
		// Half a unit left of its column moves the saver to column 10, which the waiting side
		// stores at index 1.
		assertEquals("(SMSGames)m10(/SMSGames)", step(saver, -0.5f));
		assertEquals(10, view(waiting).getsave()[1]);

		// Back asks first; the first button confirms and finishes.
		saver.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		assertTrue(saver.isFinishing());
	}
}
