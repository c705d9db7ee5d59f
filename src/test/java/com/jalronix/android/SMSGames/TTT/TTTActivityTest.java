/*
 * Two TTTActivity screens, players 1 and 2, play TicTacToe by taps, each move's SMS relayed by
 * TestSupport to the other side. Boards are read through getgamedata, where a cell holds 0 when
 * empty or the number of the player who marked it. The tests check both boards, each side's end
 * dialog, the shared statistics, and a game saved from the menu and reopened on both phones.
 */
package com.jalronix.android.SMSGames.TTT;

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

import java.util.List;

import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** Two TicTacToe screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class TTTActivityTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static TTTView view(TTTActivity a) {
		return a.findViewById(R.id.tictactoeview);
	}

	/** Taps the squares in turn, the first by a, then b, a..., each move relayed to the other. */
	private static void play(TTTActivity a, TTTActivity b, int... squares) {
		for (int i = 0; i < squares.length; i++) {
			// Even indices are moves by a, odd ones by b.
			TTTView v = view(i % 2 == 0 ? a : b);
			float unit = v.getWidth() / 3f;
			// Square s is at column s % 3 and row s / 3, tapped at the cell centre: square 5 at
			// 2.5 and 1.5 units. The width serves for both axes.
			TestSupport.tap(v, (squares[i] % 3 + 0.5f) * unit, (squares[i] / 3 + 0.5f) * unit);
			// Each move sends 0 followed by the square, relayed before the next tap.
			assertEquals("(SMSGames)0" + squares[i] + "(/SMSGames)", relay(1).get(0));
		}
	}

	private static String result(Dialog d) {
		return ((TextView) d.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void movesAlternateAndThreeInARowWins() {
		TTTActivity one = game(TTTActivity.class, 1, null).get();
		TTTActivity two = game(TTTActivity.class, 2, null).get();
		play(one, two, 0, 3, 1);
		assertArrayEquals(new int[] {1, 1, 0, 2, 0, 0, 0, 0, 0}, view(two).getgamedata());
		// The bottom-right pixel, square 8, tapped by player 1 on player 2's turn: no fourth
		// message and unchanged boards.
		TestSupport.tap(view(one), view(one).getWidth() - 1, view(one).getWidth() - 1);//out of turn
		assertEquals(3, TestSupport.waitSent(3).size());
		assertArrayEquals(view(one).getgamedata(), view(two).getgamedata());
		assertEquals(app.getString(R.string.yourturn), ((TextView) two.findViewById(R.id.textViewticstate)).getText().toString());

		play(two, one, 5);
		play(one, two, 2);//0, 1, 2: a row
		// Dialog ids 10, 11 and 12 are win, loss and draw; showing one again reads it from that
		// screen.
		two.showDialog(11);
		assertEquals(app.getString(R.string.loose), result(ShadowDialog.getLatestDialog()));
		one.showDialog(10);
		assertEquals(app.getString(R.string.win), result(ShadowDialog.getLatestDialog()));
		// Both screens share preferences: two games counted, one victory.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));
	}

	@Test
	public void aFullBoardIsADrawOnBothSides() {
		TTTActivity one = game(TTTActivity.class, 1, null).get();
		TTTActivity two = game(TTTActivity.class, 2, null).get();
		// Player 1 takes 0, 2, 3, 7, 8 and player 2 takes 1, 4, 5, 6, so the board fills with no
		// line of three.
		play(one, two, 0, 1, 2, 4, 3, 5, 7, 6, 8);
		Dialog last = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.nobodwon), result(last));
		one.showDialog(12);
		assertEquals(app.getString(R.string.nobodwon), result(ShadowDialog.getLatestDialog()));
		// The latest dialog came from player 2; player 1's draw dialog is another instance.
		assertNotSame(last, ShadowDialog.getLatestDialog());
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(0, prefs.getInt("nbvic", 0));
	}

	@Test
	public void aSaveFromTheMenuResumesOnTheSameBoard() {
		TTTActivity one = game(TTTActivity.class, 1, null).get();
		TTTActivity two = game(TTTActivity.class, 2, null).get();
		play(one, two, 4, 0);
		// Player 2 saves after two moves, so player 1 moves next once the game reopens.
		shadowOf(two).clickMenuItem(R.id.itemSave);
		int[] board = view(two).getgamedata();

		TTTActivity waiting = game(TTTActivity.class, 1, "recep").get();
		TTTActivity saver = game(TTTActivity.class, 2, "3_" + TestSupport.NUM1).get();
		// The saver's one message carries the board: its last nine numbers are the cells, 2 at
		// square 0 and 1 at square 4.
		List<String> sent = relay(1);
		assertEquals("(SMSGames)save212,0,0,0,1,0,0,0,0,(/SMSGames)", sent.get(0));
		assertArrayEquals(board, view(waiting).getgamedata());
		assertArrayEquals(board, view(saver).getgamedata());
		// Once the game resumes, the save list is empty.
		assertEquals("", app.getSharedPreferences("saves", 0).getString("listsave", ""));
		// Player 1 plays square 8, and the saver's board records it.
		play(waiting, saver, 8);
		assertEquals(1, view(saver).getgamedata()[8]);
	}
}
