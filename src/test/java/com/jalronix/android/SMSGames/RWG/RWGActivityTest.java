package com.jalronix.android.SMSGames.RWG;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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

import java.util.Arrays;

import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two War Game screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class RWGActivityTest {

	private Application app;
	private SharedPreferences prefs;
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
		TestSupport.tap(v, x * v.getWidth() / 12f, y * v.getHeight() / 7f);
	}

	/** Player 1 fires the gun straight ahead, and player 2 sees the shot. */
	private static String fire(RWGActivity a) {
		touch(a, 4.5f, 1.5f);//the gun
		touch(a, 6, 6);//at once: angle 0
		idleFor(5000);
		String shot = relay(1).get(0);
		idleFor(5000);
		return shot;
	}

	/** Player 2 steps left, and player 1 sees the step. */
	private static String stepleft(RWGActivity a) {
		touch(a, view(a).getplayerpos()[1] - 0.5f, 4);
		String step = relay(1).get(0);
		idleFor(1000);
		return step;
	}

	@Test
	public void shotsAndStepsGoBothWaysUntilThreeHits() {
		assertEquals("(SMSGames)f01;1752;(/SMSGames)", fire(one.get()));
		assertArrayEquals(view(one.get()).getsave(), mirrored(view(two.get()).getsave()));
		assertEquals(1, view(two.get()).getsave()[3]);//player 2 was hit once
		assertEquals("(SMSGames)m10(/SMSGames)", stepleft(two.get()));
		assertEquals(10, view(one.get()).getsave()[1]);
		fire(one.get());
		stepleft(two.get());
		fire(one.get());
		assertEquals(3, view(one.get()).getsave()[3]);
		Dialog loss = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.loose), ((TextView) loss.findViewById(R.id.text)).getText().toString());
		one.get().showDialog(10);
		assertEquals(app.getString(R.string.win), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));
	}

	/** The other side's save: same field, players and turn swapped. */
	private static int[] mirrored(int[] save) {
		int[] m = Arrays.copyOf(save, 7);
		m[5] = 3 - save[5];
		m[6] = 1 - save[6];
		return m;
	}

	@Test
	public void aSaveResumesOnTheWaitingSideAndBackAbandons() {
		fire(one.get());
		touch(two.get(), 11, 6);//the pickaxe: a trench in column 11
		relay(1);
		fire(one.get());
		shadowOf(two.get()).clickMenuItem(R.id.itemSave);
		int[] saved = view(two.get()).getsave();
		assertEquals(2048, saved[4]);

		RWGActivity waiting = game(RWGActivity.class, 1, "recep").get();
		RWGActivity saver = game(RWGActivity.class, 2, "4_" + TestSupport.NUM1).get();
		relay(1);
		assertArrayEquals(saved, view(saver).getsave());
		assertArrayEquals(saved, mirrored(view(waiting).getsave()));
		assertEquals("(SMSGames)m10(/SMSGames)", stepleft(saver));
		assertEquals(10, view(waiting).getsave()[1]);

		saver.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		assertTrue(saver.isFinishing());
	}
}
