/*
 * Runs two 4 in a Row screens, player 1 and player 2, in one Robolectric application to check what
 * their GameActivity base gives every game. The checks cover turn order, ignoring texts from other
 * numbers, a notification while a screen is stopped, chat, end-of-game dialogs and rematch, the
 * menu, and resuming a save. Moves are made by tapping the view with drop, passed across with
 * relay(1), and checked through cell and the state label. setUp builds both controllers fresh
 * before each test.
 */
package com.jalronix.android.SMSGames;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalronix.android.SMSGames.IAR.IARActivity;
import com.jalronix.android.SMSGames.IAR.IARView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.jalronix.android.SMSGames.TestSupport.NUM1;
import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.game;
import static com.jalronix.android.SMSGames.TestSupport.idle;
import static com.jalronix.android.SMSGames.TestSupport.idleFor;
import static com.jalronix.android.SMSGames.TestSupport.relay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every game screen gets from GameActivity, through 4 in a Row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class GameActivityTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * These are controllers rather than activities, so tests can pause, stop, restart and destroy
	 * a screen.
	 */
	private ActivityController<IARActivity> one, two;

	@Before
	public void setUp() {
		TestSupport.clear();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		one = game(IARActivity.class, 1, null);
		two = game(IARActivity.class, 2, null);
	}

	static void drop(IARActivity a, int column) {
		IARView view = a.findViewById(R.id.inarowview);
		// Taps 5 pixels from the top at the middle of the column; the view is 7 columns wide, so
		// column 3 is hit at 3.5 sevenths of the width.
		TestSupport.tap(view, (column + 0.5f) * view.getWidth() / 7, 5);
		// Lets the falling piece settle before anything is checked.
		idleFor(500);
	}

	static int cell(IARActivity a, int column, int row) {
		// Cells are stored column by column, 6 to a column, with row 5 at the bottom: the first
		// piece in column 3 is at index 23.
		return ((IARView) a.findViewById(R.id.inarowview)).getgamedata()[column * 6 + row];
	}

	static String state(IARActivity a) {
		return ((TextView) a.findViewById(R.id.textViewticstate)).getText().toString();
	}

	/** The columns played in turn, player 1 first, each move delivered to the other side. */
	private void play(String columns) {
		for (int i = 0; i < columns.length(); i++) {
			// Even positions in the string are player 1's drops and odd ones player 2's; each
			// digit's value is the column.
			drop(i % 2 == 0 ? one.get() : two.get(), columns.charAt(i) - '0');
			// Each drop must produce one text, which is passed to the other side and given time to
			// play.
			relay(1);
			idleFor(500);
		}
	}

	@Test
	public void movesGoBothWaysAndOnlyFromTheOpponent() {
		drop(two.get(), 3);//player 2 waits for the first move
		TestSupport.noneSent();
		assertEquals(0, cell(two.get(), 3, 5));
		drop(one.get(), 3);
		// A move text is 0 followed by the column.
		assertEquals("(SMSGames)03(/SMSGames)", relay(1).get(0));
		idleFor(500);
		assertEquals(1, cell(two.get(), 3, 5));
		assertEquals(app.getString(R.string.yourturn), state(two.get()));
		assertEquals(app.getString(R.string.attenteother), state(one.get()));

		deliver("5559999", "(SMSGames)04(/SMSGames)");//a stranger's move is not played
		idleFor(500);
		// Player 1's column 4 stays empty.
		assertEquals(0, cell(one.get(), 4, 5));

		drop(two.get(), 3);
		relay(1);
		idleFor(500);
		// Player 2's reply lands on top of player 1's piece, in row 4 of column 3.
		assertEquals(2, cell(one.get(), 3, 4));
		assertEquals(app.getString(R.string.yourturn), state(one.get()));
	}

	@Test
	public void aMoveThatArrivesOffScreenIsNotifiedAndPlayedOnReturn() {
		drop(one.get(), 2);
		relay(1);
		idleFor(500);
		// Player 1 leaves the screen before the reply arrives.
		one.pause().stop();
		drop(two.get(), 5);
		relay(1);
		idleFor(500);
		// The move is held back while the screen is stopped.
		assertEquals(0, cell(one.get(), 5, 5));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The notification reopens this game's screen.
		Intent back = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(IARActivity.class.getName(), back.getComponent().getClassName());

		// On return, the held move is played and the notification removed.
		one.restart().resume();
		idleFor(500);
		assertEquals(2, cell(one.get(), 5, 5));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void chatLinesGoOutAndComeInEvenLongOnesInParts() {
		// Player 1 opens the chat dialog and sends a line; a chat text is c followed by the words.
		one.get().findViewById(R.id.buttonticchat).performClick();
		Dialog chat = ShadowDialog.getLatestDialog();
		((EditText) chat.findViewById(R.id.editTextchat)).setText("hello");
		chat.findViewById(R.id.cusdial_but3).performClick();
		assertEquals("(SMSGames)chello(/SMSGames)", relay(1).get(0));
		TextView button = two.get().findViewById(R.id.buttonticchat);
		// The receiver's chat button changes its label until the chat is opened.
		assertEquals(app.getString(R.string.newchat), button.getText().toString());
		button.performClick();
		LinearLayout history = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutchat);
		assertEquals("Friend: hello", ((TextView) history.getChildAt(0)).getText().toString());
		assertEquals(app.getString(R.string.clickchat), button.getText().toString());

		// 240 characters is more than the 160 one SMS can hold, so the line must go out as a
		// multipart message.
		String longline = "a long line ".repeat(20);
		EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.editTextchat);
		edit.setText(longline);
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but3).performClick();
		relay(1);
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size() > 1);
		// The sender's own history adds the whole line after the earlier one.
		assertEquals("You: " + longline, ((TextView) history.getChildAt(1)).getText().toString());
		one.get().findViewById(R.id.buttonticchat).performClick();
		LinearLayout other = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutchat);
		// The receiver joins the parts back into the single line.
		assertEquals("Friend: " + longline, ((TextView) other.getChildAt(1)).getText().toString());
		// Two lines, each sent once and received once, give 2 + 2 across both screens, which share
		// one preferences file.
		assertEquals(4, prefs.getInt("nbsms", 0) + prefs.getInt("nbsmsrec", 0));
	}

	@Test
	public void aWinGivesTheResultsAndARematchWhenBothAsk() {
		// Player 1 drops in columns 0, 0, 0 and 6, and player 2 drops in column 1 four times, so
		// player 2's fourth piece, at row 2, wins on the eighth drop.
		play("01010161");//player 2 fills column 1
		// The latest dialog is player 1's loss.
		Dialog loss = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.loose), ((TextView) loss.findViewById(R.id.text)).getText().toString());
		// Both screens count the game, and only the winner counts a victory.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(1, prefs.getInt("nbvic", 0));

		loss.findViewById(R.id.cusdial_but1).performClick();//the loser asks first
		// The rematch request is 0replay.
		assertEquals("(SMSGames)0replay(/SMSGames)", relay(1).get(0));
		assertEquals(2, cell(one.get(), 1, 2));//not yet: only one asked
		// Id 10 is the winner's dialog, which now says the other player asked.
		two.get().showDialog(10);
		Dialog win = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.otherreplay), ((TextView) win.findViewById(R.id.textViewstatevictory)).getText().toString());
		win.findViewById(R.id.cusdial_but1).performClick();
		relay(1);
		// With both requests in, the board empties on both sides.
		assertEquals(0, cell(one.get(), 1, 5));
		assertEquals(0, cell(two.get(), 1, 5));
		assertEquals(app.getString(R.string.yourturn), state(two.get()));//the winner is player 1 now
		assertEquals(app.getString(R.string.attenteother), state(one.get()));
		// The loser must wait: its drop sends nothing and places nothing.
		drop(one.get(), 2);
		TestSupport.noneSent();
		drop(two.get(), 3);
		relay(1);
		idleFor(500);
		// Player 2's screen now plays the first piece, which player 1 sees as 1.
		assertEquals(1, cell(one.get(), 3, 5));
		assertEquals(0, cell(one.get(), 2, 5));
	}

	@Test
	public void aFullBoardIsADrawOnBothSides() {
		// 42 drops fill the 7 by 6 board, and the game ends as a draw on both screens.
		play("000000111111222222433333344444555555666666");
		// Counts shown dialogs whose text is the draw message, one per screen.
		int draws = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (app.getString(R.string.nobodwon).equals(((TextView) d.findViewById(R.id.text)).getText().toString()))
				draws++;
		assertEquals(2, draws);
		// A draw counts as a game for both sides and a victory for neither.
		assertEquals(2, prefs.getInt("nbpart", 0));
		assertEquals(0, prefs.getInt("nbvic", 0));
	}

	@Test
	public void theMenuSavesAbandonsAndOpensHelpAndSettings() {
		drop(one.get(), 6);
		relay(1);
		idleFor(500);
		// Saving keys the save by game number 5 and the opponent's number, appends the key with a
		// trailing semicolon to listsave, and stores the game data under that key.
		shadowOf(one.get()).clickMenuItem(R.id.itemSave);
		SharedPreferences saves = app.getSharedPreferences("saves", Context.MODE_PRIVATE);
		assertEquals("5_" + TestSupport.NUM2 + ";", saves.getString("listsave", ""));
		assertTrue(saves.getString("5_" + TestSupport.NUM2, "").startsWith("12"));
		assertEquals(app.getString(R.string.savemade), ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("nbsave", 0));

		shadowOf(one.get()).clickMenuItem(R.id.itemHelp);
		Intent help = shadowOf(one.get()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(2, help.getIntExtra("help", -1));
		shadowOf(one.get()).clickMenuItem(R.id.itemPrefs);
		assertEquals(Prefs.class.getName(), shadowOf(one.get()).getNextStartedActivity().getComponent().getClassName());

		// Abandon asks first, and confirming finishes the screen.
		shadowOf(one.get()).clickMenuItem(R.id.itemAband);
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.suraband), ((TextView) sure.findViewById(R.id.text)).getText().toString());
		sure.findViewById(R.id.cusdial_but1).performClick();
		assertTrue(one.get().isFinishing());
		one.destroy();
		// The opponent receives a, shows the abandon toast and finishes too.
		assertEquals("(SMSGames)a(/SMSGames)", relay(1).get(0));
		assertEquals(app.getString(R.string.abandoncom), ShadowToast.getTextOfLatestToast());
		assertTrue(two.get().isFinishing());
	}

	@Test
	public void aSaveResumesThroughTheWaitingSideAndABadSaveIsIgnored() {
		drop(one.get(), 6);
		relay(1);
		idleFor(500);
		shadowOf(two.get()).clickMenuItem(R.id.itemSave);

		// Player 1 opens with recep and waits for the saver's data.
		IARActivity waiting = game(IARActivity.class, 1, "recep").get();
		deliver(TestSupport.NUM2, "(SMSGames)saveX2(/SMSGames)");//not a save: still waiting
		assertEquals(app.getString(R.string.Attentesauv), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.texttitle)).getText().toString());
		// Player 2 opens its save, named 5_ plus player 1's number, and sends it.
		IARActivity saver = game(IARActivity.class, 2, "5_" + NUM1).get();
		relay(1);
		// Both boards show player 1's piece in column 6.
		assertEquals(1, cell(waiting, 6, 5));
		assertEquals(1, cell(saver, 6, 5));
		// The saved turn is kept: player 2 saved while it had the move, so it moves now.
		assertEquals(app.getString(R.string.yourturn), state(saver));
		assertEquals(app.getString(R.string.attenteother), state(waiting));
		drop(saver, 0);
		relay(1);
		idleFor(500);
		assertEquals(2, cell(waiting, 0, 5));
		// After a move in the resumed game, the save list is empty.
		assertEquals("", app.getSharedPreferences("saves", 0).getString("listsave", ""));
	}
}
