/*
 * Drives two Chess screens, player 1 as white and player 2 as black, in one Robolectric
 * application, passing each move's SMS text from one screen to the other and checking both boards.
 * Every move goes through touch, which taps the view, and then move, which takes the one text sent
 * and gives the receiver time to apply it. Board checks read getgamedata, where a square sits at
 * row * 8 + column in white's orientation on both screens, and indexes past 63 hold other game
 * state. The tests cover checkmate and rematch, three castling rules, a pinned piece giving check,
 * and resuming a save.
 */
package com.jalronix.android.SMSGames.CHE;

import android.app.Application;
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

import static com.jalronix.android.SMSGames.TestSupport.NUM1;
import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Two Chess screens joined by the SMS they send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class CHEActivityTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		// Both screens run in the same application and share these preferences, so the counters
		// read later add up both sides' results.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static CHEView view(CHEActivity a) {
		return a.findViewById(R.id.cheview);
	}

	/** Touches the piece on row y1, column x1 of the board, then its square y2, x2, where the mover sees them. */
	private static void touch(CHEActivity a, boolean white, int y1, int x1, int y2, int x2) {
		CHEView v = view(a);
		// Width of one square in pixels, taking the board to fill the view's width; the centre of
		// column 5 is at 5.5 units.
		float unit = v.getWidth() / 8f;
		// Callers give rows and columns as white sees them, and black's view is turned round, so
		// each index is mirrored: black's pawn at row 1, column 4 is tapped at screen row 6,
		// column 3.
		if (!white) {
			y1 = 7 - y1; x1 = 7 - x1; y2 = 7 - y2; x2 = 7 - x2;
		}
		TestSupport.tap(v, (x1 + 0.5f) * unit, (y1 + 0.5f) * unit);
		TestSupport.tap(v, (x2 + 0.5f) * unit, (y2 + 0.5f) * unit);
		// Lets the move finish before the caller reads what was sent.
		idleFor(500);
	}

	/** The move, and the other side sees it. */
	private static String move(CHEActivity a, boolean white, int y1, int x1, int y2, int x2) {
		touch(a, white, y1, x1, y2, x2);
		// Exactly one text is expected per move, and its first entry is what the mover sent, for
		// example 065550 for row 6, column 5 to row 5, column 5.
		String sent = relay(1).get(0);
		// Gives the receiving screen time to apply the move before the caller looks at its board.
		idleFor(500);
		return sent;
	}

	private static String result(CHEActivity a, int id) {
		// Opens the end-of-game dialog with this id and reads its message; the tests use 10 on the
		// winner's screen and 11 on the loser's.
		a.showDialog(id);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void movesGoBothWaysAndCheckmateEndsTheGameThenARematch() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		// The move text is 0, then the four coordinates 6 5 5 5, then 0.
		assertEquals("(SMSGames)065550(/SMSGames)", move(white, true, 6, 5, 5, 5));
		// On black's copy the pawn is now at index 45 and its old square, 53, is empty.
		assertEquals(1, view(black).getgamedata()[5 * 8 + 5]);
		assertEquals(0, view(black).getgamedata()[6 * 8 + 5]);
		move(black, false, 1, 4, 3, 4);
		assertEquals(4, view(white).getgamedata()[72]);//en passant column after a double step
		// An opponent's text that does not parse as a move must leave the game unchanged, or the
		// moves after it would not be accepted in turn.
		deliver(NUM1, "(SMSGames)0x(/SMSGames)");//not a move: ignored
		move(white, true, 6, 6, 4, 6);
		move(black, false, 0, 3, 4, 7);//the queen to h4: mate
		// After mate, both copies of the game data, including the state past the squares, must
		// match.
		assertArrayEquals(view(white).getgamedata(), view(black).getgamedata());
		String mate = app.getString(R.string.checkmate) + "\n";
		assertEquals(mate + app.getString(R.string.loose), result(white, 11));
		// Each side asks for a rematch, and relay(1) carries that request to the other screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		assertEquals(mate + app.getString(R.string.win), result(black, 10));
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		// Two games counted and one win, because both screens write to the same preferences.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));
		assertEquals("(SMSGames)064440(/SMSGames)", move(black, true, 6, 4, 4, 4));//the winner plays white now
		assertEquals(1, view(white).getgamedata()[4 * 8 + 4]);
	}

	@Test
	public void castlingIsRefusedInCheckAndPlayedAfterGivingCheck() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		// White clears f1 and g1 while black's knight heads for c2.
		move(white, true, 6, 4, 4, 4);
		move(black, false, 0, 1, 2, 2);
		move(white, true, 7, 6, 5, 5);
		move(black, false, 2, 2, 4, 1);
		move(white, true, 7, 5, 4, 2);
		move(black, false, 4, 1, 6, 2);//the knight takes c2: check
		// King e1 to g1 while in check is refused: nothing is sent and white still has the move.
		touch(white, true, 7, 4, 7, 6);
		TestSupport.noneSent();
		move(white, true, 7, 3, 6, 2);//the queen takes the knight
		move(black, false, 1, 0, 2, 0);
		move(white, true, 4, 2, 1, 5);//the bishop takes f7: check
		move(black, false, 0, 4, 1, 5);
		// Having been in check earlier, and having just given check, does not stop castling once
		// the king is safe; the text is king e1 to g1.
		assertEquals("(SMSGames)074760(/SMSGames)", move(white, true, 7, 4, 7, 6));
		// The king lands on g1 and the rook on f1, with the values the test expects for those
		// pieces.
		assertEquals(6, view(black).getgamedata()[7 * 8 + 6]);
		assertEquals(2, view(black).getgamedata()[7 * 8 + 5]);
	}

	@Test
	public void castlingIsRefusedOverAKnightOrAnAttackedSquare() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		// White clears f1 and g1 while black's h-pawn walks down to g2.
		move(white, true, 6, 4, 4, 4);
		move(black, false, 1, 7, 3, 7);
		move(white, true, 7, 5, 6, 4);
		move(black, false, 3, 7, 4, 7);
		move(white, true, 7, 6, 5, 5);
		move(black, false, 4, 7, 5, 7);
		move(white, true, 6, 3, 4, 3);
		move(black, false, 5, 7, 6, 6);//the pawn takes g2 and attacks f1
		// King-side castling is refused because f1, which the king crosses, is attacked.
		touch(white, true, 7, 4, 7, 6);
		TestSupport.noneSent();
		// White now empties c1 and d1 for castling queen-side.
		move(white, true, 7, 2, 4, 5);
		move(black, false, 1, 0, 2, 0);
		move(white, true, 7, 3, 6, 3);
		move(black, false, 2, 0, 3, 0);
		touch(white, true, 7, 4, 7, 2);//the knight still stands on b1
		TestSupport.noneSent();
		// Only once b1 is empty is queen-side castling accepted.
		move(white, true, 7, 1, 5, 0);
		move(black, false, 3, 0, 4, 0);
		assertEquals("(SMSGames)074720(/SMSGames)", move(white, true, 7, 4, 7, 2));
		// The king ends on c1 and the rook on d1.
		assertEquals(6, view(black).getgamedata()[7 * 8 + 2]);
		assertEquals(2, view(black).getgamedata()[7 * 8 + 3]);
	}

	@Test
	public void castlingIsRefusedOnceTheRookIsTaken() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		// White clears f1 and g1 while black opens the bishop's long diagonal toward h1.
		move(white, true, 6, 4, 5, 4);
		move(black, false, 1, 1, 2, 1);
		move(white, true, 7, 5, 6, 4);
		move(black, false, 0, 2, 1, 1);
		move(white, true, 6, 6, 5, 6);
		move(black, false, 1, 1, 7, 7);//the bishop takes the rook on h1
		move(white, true, 7, 6, 5, 7);
		move(black, false, 1, 0, 2, 0);
		touch(white, true, 7, 4, 7, 6);
		TestSupport.noneSent();
		// h1 holds black's bishop, so the rook that king-side castling needs is gone.
		assertEquals(-4, view(white).getgamedata()[7 * 8 + 7]);
	}

	@Test
	public void aPinnedPieceStillGivesCheck() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		// The d-file is opened and the black queen reaches e7 while the white king walks to d3.
		move(white, true, 6, 4, 4, 4);
		move(black, false, 1, 3, 3, 3);
		move(white, true, 4, 4, 3, 3);
		move(black, false, 1, 4, 2, 4);
		move(white, true, 3, 3, 2, 4);
		move(black, false, 0, 3, 1, 4);
		move(white, true, 7, 5, 4, 2);
		move(black, false, 1, 0, 2, 0);
		move(white, true, 7, 4, 6, 4);
		move(black, false, 2, 0, 3, 0);
		move(white, true, 6, 4, 5, 3);//the white king on d3
		move(black, false, 1, 7, 2, 7);
		move(white, true, 4, 2, 3, 1);//the bishop gives check from b5
		assertEquals(1, view(black).getgamedata()[70]);
		move(black, false, 1, 4, 1, 3);//the queen blocks on d7, pinned, and checks d3
		assertEquals(1, view(white).getgamedata()[71]);
		// Both copies agree on index 71 after the queen's reply, so a piece pinned to its own king
		// still counts as attacking the white king.
		assertEquals(1, view(black).getgamedata()[71]);
	}

	@Test
	public void aSaveResumesOnTheWaitingSide() {
		CHEActivity white = game(CHEActivity.class, 1, null).get();
		CHEActivity black = game(CHEActivity.class, 2, null).get();
		move(white, true, 6, 3, 4, 3);
		move(black, false, 1, 4, 3, 4);
		// Black saves while white has the move; the board read next is what the save holds.
		shadowOf(black).clickMenuItem(R.id.itemSave);
		int[] board = view(black).getgamedata();
		assertEquals(1, board[4 * 8 + 3]);
		assertEquals(-1, board[3 * 8 + 4]);

		// A new pair of screens resumes it: player 1 opens with recep and waits, player 2 opens
		// the save named 7_ plus the opponent's number, and one text carries the game across.
		CHEActivity waiting = game(CHEActivity.class, 1, "recep").get();
		CHEActivity saver = game(CHEActivity.class, 2, "7_" + NUM1).get();
		relay(1);
		assertArrayEquals(board, view(waiting).getgamedata());
		assertArrayEquals(board, view(saver).getgamedata());
		// White, the waiting side, moves first after resuming.
		move(waiting, true, 4, 3, 3, 4);//white takes e5
		assertEquals(1, view(saver).getgamedata()[3 * 8 + 4]);
	}
}
