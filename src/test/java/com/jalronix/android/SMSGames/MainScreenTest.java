/*
 * Checks the main screen as a user would: the tutorial on first launch, tab switching, sending,
 * withdrawing and answering invitations, suggesting the app, picking or deleting a save, and
 * handling incoming game texts. Contacts come from a ContactsProvider subclass that records every
 * cursor it returns, so one test can check they were all closed. Invitations travel as wrapped
 * codes: 1_ plus a game, or 1_Save_ plus a game, to invite, 2 to accept, 3 to withdraw and 4 to
 * refuse. launch skips the tutorial, and invite fills in the form and confirms the warning.
 */
package com.jalronix.android.SMSGames;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalronix.android.SMSGames.CHE.CHEActivity;
import com.jalronix.android.SMSGames.IAR.IARActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import contacts.ContactsProvider;
import sms.SmsProvider;

import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.idle;
import static com.jalronix.android.SMSGames.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, as a user does them on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class MainScreenTest {

	private Application app;
	private SharedPreferences prefs;

	/** The contacts stand-in, keeping every cursor it hands out. */
	public static class KeptCursors extends ContactsProvider {
		/**
		 * The list is static, so it outlives each provider instance; setUp clears it before every
		 * test.
		 */
		static final List<Cursor> given = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			given.add(c);
			return c;
		}
	}

	@Before
	public void setUp() {
		// Each test starts with no texts recorded, two known contacts and an empty cursor list.
		TestSupport.RecordingSmsManager.sent.clear();
		ContactsProvider.clear();
		KeptCursors.given.clear();
		Robolectric.setupContentProvider(KeptCursors.class, "com.android.contacts");
		ContactsProvider.add("1", "Alice", "5551234");
		ContactsProvider.add("2", "Bob", "5559876");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private SMSGamesActivity launch() {
		// Marks the tutorial as seen so the main screen opens at once; commit writes the flag
		// before the activity reads it.
		prefs.edit().putBoolean("firstlaunch", false).commit();
		return Robolectric.buildActivity(SMSGamesActivity.class).setup().get();
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private static String toast() {
		// Toasts here carry a TextView as their view.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** Types the number, picks the spinner row and sends; the warning is answered Continue. */
	private void invite(SMSGamesActivity a, String number, int row) {
		((EditText) a.findViewById(R.id.editTextphonenum)).setText(number);
		((Spinner) a.findViewById(R.id.spinnergameinvit)).setSelection(row);
		// The spinner's choice is handled after idling: row 5 invites to game 5, row 1 suggests
		// the app, and row 2 opens the save list.
		idle();
		a.findViewById(R.id.buttoninvit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.cusdial_but1);
	}

	/** The row of the i-th invitation on the Received tab: image, name, accept, decline. */
	private static LinearLayout invitation(Activity a, int i) {
		return (LinearLayout) ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildAt(i);
	}

	@Test
	public void firstLaunchShowsTwoTutorialPagesThenTheMainScreen() {
		// Closing during the tutorial leaves the first-launch flag set, so the next launch shows
		// the tutorial again.
		Robolectric.buildActivity(SMSGamesActivity.class).setup().destroy();//closed during the tutorial
		SMSGamesActivity a = Robolectric.buildActivity(SMSGamesActivity.class).setup().get();
		TextSwitcher tuto = a.findViewById(R.id.textSwitchertuto);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layouttuto).getVisibility());
		assertEquals(str(R.string.tuto1), ((TextView) tuto.getCurrentView()).getText().toString());
		// Each click moves the tutorial on; the second hides it and clears firstlaunch.
		a.findViewById(R.id.buttontuto).performClick();
		assertEquals(str(R.string.tuto2), ((TextView) tuto.getCurrentView()).getText().toString());
		a.findViewById(R.id.buttontuto).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layouttuto).getVisibility());
		assertFalse(prefs.getBoolean("firstlaunch", true));
		// With no invitation received, the Received list holds only the no-invitation line.
		assertEquals(str(R.string.Noinvit), ((TextView) ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildAt(0)).getText().toString());

		SMSGamesActivity later = Robolectric.buildActivity(SMSGamesActivity.class).setup().get();
		assertEquals(View.GONE, later.findViewById(R.id.layouttuto).getVisibility());
		assertEquals(View.VISIBLE, later.findViewById(R.id.viewmaintemp).getVisibility());
	}

	@Test
	public void theThreeTabsSwitchAndTheMenuKeyOpensMore() {
		SMSGamesActivity a = launch();
		assertEquals("Send", text(a, R.id.textViewbut1));
		assertEquals("Received", text(a, R.id.textViewbut2));
		assertEquals("More", text(a, R.id.textViewbut3));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab1).getVisibility());
		a.findViewById(R.id.linearLayoutbut2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tab1).getVisibility());
		// The selected tab's label turns beige.
		assertEquals(app.getResources().getColor(R.color.beige), ((TextView) a.findViewById(R.id.textViewbut2)).getCurrentTextColor());
		a.findViewById(R.id.linearLayoutbut3).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab3).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tab2).getVisibility());
		a.findViewById(R.id.linearLayoutbut1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab1).getVisibility());
		// The menu key jumps to the More tab.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab3).getVisibility());
	}

	@Test
	public void aninvitationLeavesAndTheAnswerStartsTheGameOrIsARefusal() {
		SMSGamesActivity a = launch();
		invite(a, "5551234", 5);
		List<String[]> sent = TestSupport.waitSent(1);
		// Each sent entry pairs the number, at 0, with the text, at 1.
		assertEquals("5551234", sent.get(0)[0]);
		assertEquals("(SMSGames)1_5(/SMSGames)", sent.get(0)[1]);
		// The send is counted in nbsms and also reaches the platform SmsManager.
		assertEquals(1, prefs.getInt("nbsms", 0));
		SmsManager manager = SmsManager.getDefault();
		assertEquals("(SMSGames)1_5(/SMSGames)", shadowOf(manager).getLastSentTextMessageParams().getText());
		TextView waiting = (TextView) ((LinearLayout) a.findViewById(R.id.Layoutmyinvit)).getChildAt(0);
		// The waiting line names the contact found for the number.
		assertEquals(str(R.string.waitinganswer) + " Alice ...", waiting.getText().toString());
		// The invite button stays hidden while an invitation waits.
		assertEquals(View.GONE, a.findViewById(R.id.buttoninvit).getVisibility());

		// An answer of 2 accepts, and the inviter opens the game as player 2 with the friend's
		// number.
		deliver("5551234", "(SMSGames)2(/SMSGames)");
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(IARActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("5551234", game.getStringExtra("num"));
		assertEquals(2, game.getIntExtra("player", 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttoninvit).getVisibility());

		invite(a, "5551234", 5);
		// 4 is a refusal: a toast, the button back, and no game started.
		deliver("5551234", "(SMSGames)4(/SMSGames)");
		assertEquals(str(R.string.invitrejet), toast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttoninvit).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cancellingTheWaitingInvitationWithdrawsIt() {
		SMSGamesActivity a = launch();
		invite(a, "5551234", 5);
		// Waits for the invitation to be sent before withdrawing it.
		texts(0, 1);
		((LinearLayout) a.findViewById(R.id.Layoutmyinvit)).getChildAt(1).performClick();
		// Withdrawing sends 3, and a late acceptance from that number then starts nothing.
		assertEquals("(SMSGames)3(/SMSGames)", texts(0, 2).get(1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttoninvit).getVisibility());
		deliver("5551234", "(SMSGames)2(/SMSGames)");
		assertNull(shadowOf(a).getNextStartedActivity());

		invite(a, "5551234", 5);
		// After a configuration change the waiting row is rebuilt, its cancel still works, and the
		// number, contact and game inputs are enabled again.
		a.onConfigurationChanged(a.getResources().getConfiguration());//the phone turns
		((LinearLayout) a.findViewById(R.id.Layoutmyinvit)).getChildAt(1).performClick();
		assertEquals("(SMSGames)3(/SMSGames)", texts(0, 4).get(3));
		assertTrue(a.findViewById(R.id.editTextphonenum).isEnabled());
		assertTrue(a.findViewById(R.id.imageButtoncontact).isEnabled());
		assertTrue(a.findViewById(R.id.spinnergameinvit).isEnabled());
	}

	@Test
	public void suggestingTheAppSendsTwoPlainSms() {
		SMSGamesActivity a = launch();
		// Row 1 suggests the app instead of inviting: two plain texts without the game markers,
		// the advice line first and a store address second.
		invite(a, "5551234", 1);
		List<String> sent = texts(0, 2);
		assertEquals(str(R.string.conseiltelecharge), sent.get(0));
		assertTrue(sent.get(1).startsWith("http://play.google.com/"));
		assertEquals(str(R.string.suggesend), toast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttoninvit).getVisibility());
	}

	@Test
	public void aSaveIsPickedSentWithTheInvitationAndResumedOrDeleted() {
		// Two saves are seeded, game 5 with the first contact and game 7 with the second, the
		// second holding data that is not a valid board.
		app.getSharedPreferences("saves", Context.MODE_PRIVATE).edit()
				.putString("listsave", "5_5551234;7_5559876;").putString("5_5551234", "12" + "0,".repeat(42))
				.putString("7_5559876", "x").commit();
		SMSGamesActivity a = launch();
		((Spinner) a.findViewById(R.id.spinnergameinvit)).setSelection(2);
		idle();
		Dialog list = ShadowDialog.getLatestDialog();
		LinearLayout saves = list.findViewById(R.id.linearLayoutchat);
		LinearLayout bob = (LinearLayout) saves.getChildAt(3);//separator, Alice, separator, Bob
		assertEquals("Bob", ((TextView) bob.getChildAt(1)).getText().toString());
		bob.getChildAt(3).performClick();//delete
		assertEquals("5_5551234;", app.getSharedPreferences("saves", 0).getString("listsave", ""));
		// Only the first save's separator and row remain.
		assertEquals(2, saves.getChildCount());
		((LinearLayout) saves.getChildAt(1)).getChildAt(2).performClick();//pick Alice's
		// Picking a save fills in its opponent's number.
		assertEquals("5551234", ((EditText) a.findViewById(R.id.editTextphonenum)).getText().toString());

		a.findViewById(R.id.buttoninvit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.cusdial_but1);
		// An invitation to resume is 1_Save_ followed by the game.
		assertEquals("(SMSGames)1_Save_5(/SMSGames)", texts(0, 1).get(0));
		deliver("5551234", "(SMSGames)2(/SMSGames)");
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(IARActivity.class.getName(), game.getComponent().getClassName());
		// On acceptance the game opens that save by its key.
		assertEquals("5_5551234", game.getStringExtra("savename"));
	}

	@Test
	public void aReceivedInvitationIsCountedNotifiedAndListedAndOtherSmsAreLeftAlone() {
		// Counts SMS broadcasts that reach other receivers.
		final int[] passedOn = {0};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0]++;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// A game text is counted in nbsmsrec and does not go on to other receivers, and the
		// notification names the contact and the game.
		deliver("5559876", "(SMSGames)1_7(/SMSGames)");
		assertEquals(1, prefs.getInt("nbsmsrec", 0));
		assertEquals(0, passedOn[0]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(str(R.string.invitde) + " Bob " + str(R.string.to) + " " + str(R.string.che),
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

		// A plain text is neither counted nor held back.
		deliver("5559876", "See you at eight");
		assertEquals(1, prefs.getInt("nbsmsrec", 0));
		assertEquals(1, passedOn[0]);

		SMSGamesActivity a = launch();
		a.findViewById(R.id.linearLayoutbut2).performClick();
		// Opening the Received tab clears the notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertEquals("Bob", ((TextView) invitation(a, 0).getChildAt(1)).getText().toString());

		deliver("5551234", "(SMSGames)1_Save_5(/SMSGames)");//listed first, while on screen
		assertEquals("Alice", ((TextView) invitation(a, 0).getChildAt(1)).getText().toString());
		deliver("5559876", "(SMSGames)3(/SMSGames)");//Bob withdraws
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildCount());
		assertEquals("Alice", ((TextView) invitation(a, 0).getChildAt(1)).getText().toString());
		// Every contacts cursor the screen opened has been closed.
		for (Cursor c : KeptCursors.given)
			assertTrue(c.isClosed());
	}

	@Test
	public void withTheSettingOnAGameSmsLeavesTheInbox() {
		// Registers an SMS provider whose inbox holds one plain text and one game text from the
		// same number.
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		SmsProvider.clear();
		SmsProvider.add("1", "5559876", "See you at eight");
		SmsProvider.add("2", "5559876", "(SMSGames)1_7(/SMSGames)");
		prefs.edit().putBoolean("deletesms", true).commit();
		deliver("5559876", "(SMSGames)1_7(/SMSGames)");
		assertEquals(2, SmsProvider.inbox().size());
		// The game text is removed after a delay, and the plain one is left.
		TestSupport.idleFor(2000);
		assertEquals(1, SmsProvider.inbox().size());
		assertEquals("See you at eight", SmsProvider.inbox().get(0)[2]);
	}

	@Test
	public void invitationsAreAcceptedDeclinedOrAllRejected() {
		// Three invitations arrive before launch; the newest is listed first, so the earliest, the
		// Chess one, is row 2.
		deliver("5559876", "(SMSGames)1_7(/SMSGames)");
		deliver("5551234", "(SMSGames)1_Save_5(/SMSGames)");
		deliver("5550000", "(SMSGames)1_4(/SMSGames)");
		SMSGamesActivity a = launch();
		a.findViewById(R.id.linearLayoutbut2).performClick();

		invitation(a, 2).getChildAt(2).performClick();//accept Bob's Chess
		// Accepting asks for confirmation, then sends 2 to the inviter and opens the game as
		// player 1.
		click(ShadowDialog.getLatestDialog(), R.id.cusdial_but1);
		assertEquals("5559876", TestSupport.waitSent(1).get(0)[0]);
		assertEquals("(SMSGames)2(/SMSGames)", texts(0, 1).get(0));
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(CHEActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("player", 0));
		assertEquals("5559876", game.getStringExtra("num"));
		// The accepted row leaves the list.
		assertEquals(2, ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildCount());

		invitation(a, 1).getChildAt(2).performClick();//accept Alice's saved game
		click(ShadowDialog.getLatestDialog(), R.id.cusdial_but1);
		game = shadowOf(a).getNextStartedActivity();
		assertEquals(IARActivity.class.getName(), game.getComponent().getClassName());
		// Accepting a saved game opens it with recep, waiting for the inviter's save.
		assertEquals("recep", game.getStringExtra("savename"));
		texts(0, 2);

		deliver("5551234", "(SMSGames)1_5(/SMSGames)");
		invitation(a, 0).getChildAt(3).performClick();//decline Alice
		assertEquals("(SMSGames)4(/SMSGames)", texts(0, 3).get(2));
		assertEquals("5551234", TestSupport.waitSent(3).get(2)[0]);
		// A number with no contact is shown as the number itself.
		assertEquals("5550000", ((TextView) invitation(a, 0).getChildAt(1)).getText().toString());

		deliver("5559876", "(SMSGames)1_8(/SMSGames)");
		// Reject all sends 4 to each remaining inviter, as texts 4 and 5, and leaves only the
		// no-invitation line.
		a.findViewById(R.id.buttonrejectall).performClick();
		List<String[]> sent = TestSupport.waitSent(5);
		assertEquals("(SMSGames)4(/SMSGames)", sent.get(3)[1]);
		assertEquals("(SMSGames)4(/SMSGames)", sent.get(4)[1]);
		assertEquals(str(R.string.Noinvit), ((TextView) ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildAt(0)).getText().toString());
	}
}
