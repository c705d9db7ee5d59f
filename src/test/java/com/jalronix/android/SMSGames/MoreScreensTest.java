/*
 * Robolectric tests drive the main screen and the help, settings and statistics screens through
 * clicks, key events and broadcasts, then check the dialogs shown, the activities started and the
 * SMS that TestSupport's SmsManager shadow records. Each test starts from an empty SMS record, a
 * fake contacts provider holding one contact, and preferences with firstlaunch false. Outgoing
 * messages are read back by position through TestSupport.texts, which waits for the sender
 * threads, so the count passed to it must grow with each message a test expects. The preference
 * flags dialog0 and dialog1 tie the send and accept warnings to the Prefs reset.
 */
package com.jalronix.android.SMSGames;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactsProvider;

import static com.jalronix.android.SMSGames.TestSupport.deliver;
import static com.jalronix.android.SMSGames.TestSupport.idle;
import static com.jalronix.android.SMSGames.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's dialogs, its More tab, and the help, settings and statistics screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class MoreScreensTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The recorded list is static and shared by every test, so it is emptied first or message
		// positions would carry over from earlier tests.
		TestSupport.RecordingSmsManager.sent.clear();
		ContactsProvider.clear();
		// Registers the fake provider under the contacts authority, so the screens' queries on
		// ContactsContract URIs reach it; contact id 2 is the one the picker test returns.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		ContactsProvider.add("2", "Bob", "5559876");
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the value is stored before any activity starts.
		prefs.edit().putBoolean("firstlaunch", false).commit();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist when it is
	 * returned.
	 */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Fills in Bob's number and spinner position 7; with these the invitation text is
	 * "(SMSGames)1_7(/SMSGames)", its 7 following the spinner position.
	 */
	private static void sendButton(SMSGamesActivity a) {
		((EditText) a.findViewById(R.id.editTextphonenum)).setText("5559876");
		((Spinner) a.findViewById(R.id.spinnergameinvit)).setSelection(7);
		// The spinner reports its selection through the main looper, so the looper is drained
		// before the button is clicked.
		idle();
		a.findViewById(R.id.buttoninvit).performClick();
		idle();
	}

	/**
	 * Opens the settings screen and confirms the reset of hidden dialogs; afterwards both dialog0
	 * and dialog1 read false.
	 */
	private void resetHiddenDialogs() {
		Prefs p = start(Prefs.class, null);
		Preference reset = p.findPreference("buttonresetdialog");
		// Calls the preference's click listener directly instead of clicking a list row.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theSendAndAcceptWarningsShowUntilHiddenAndShowAgainAfterTheReset() {
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		sendButton(a);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.sendinvitation), text(warning, R.id.texttitle));
		assertTrue(text(warning, R.id.text).endsWith(" 5559876."));
		((CheckBox) warning.findViewById(R.id.cusdial_checkBox)).setChecked(true);
		// Sends the first message; texts(0, 1) waits for it.
		warning.findViewById(R.id.cusdial_but1).performClick();
		assertEquals("(SMSGames)1_7(/SMSGames)", texts(0, 1).get(0));
		((LinearLayout) a.findViewById(R.id.Layoutmyinvit)).getChildAt(1).performClick();//withdraw
		// Withdrawing the invitation sends a second message; this call only waits for it.
		texts(0, 2);

		sendButton(a);//hidden: straight out
		// The latest dialog is still the same instance, so no new warning opened, and the third
		// message went out at once.
		assertSame(warning, ShadowDialog.getLatestDialog());
		assertEquals("(SMSGames)1_7(/SMSGames)", texts(0, 3).get(2));
		((LinearLayout) a.findViewById(R.id.Layoutmyinvit)).getChildAt(1).performClick();

		// An invitation from Bob arrives as the phone would hand it over and becomes row 0 of the
		// received invitations; the row's child 2 opens the accept dialog.
		deliver("5559876", "(SMSGames)1_5(/SMSGames)");
		LinearLayout row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildAt(0);
		row.getChildAt(2).performClick();
		Dialog accept = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.acceptinvit), text(accept, R.id.texttitle));
		((CheckBox) accept.findViewById(R.id.cusdial_checkBox)).setChecked(true);
		// Cancelling still stores the checked box, as dialog1 true, but sends nothing: the total
		// stays at four after the second withdrawal.
		accept.findViewById(R.id.cusdial_but2).performClick();//cancel: nothing sent
		assertEquals(4, texts(0, 4).size());
		assertTrue(prefs.getBoolean("dialog1", false));

		resetHiddenDialogs();
		// The default of true makes these checks fail unless the reset stores false.
		assertFalse(prefs.getBoolean("dialog0", true));
		assertFalse(prefs.getBoolean("dialog1", true));
		row = (LinearLayout) ((LinearLayout) a.findViewById(R.id.linearLayoutinvit)).getChildAt(0);
		row.getChildAt(2).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// After the reset the accept dialog is built afresh, and accepting sends the fifth
		// message.
		assertNotSame(accept, again);
		assertEquals(app.getString(R.string.acceptinvit), text(again, R.id.texttitle));
		again.findViewById(R.id.cusdial_but1).performClick();
		assertEquals("(SMSGames)2(/SMSGames)", texts(0, 5).get(4));
		sendButton(a);
		// The send warning shows again too, since dialog0 was cleared.
		assertEquals(app.getString(R.string.sendinvitation), text(ShadowDialog.getLatestDialog(), R.id.texttitle));
	}

	@Test
	public void aSpinnerRowOpensItsGameHelp() {
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		Spinner spinner = a.findViewById(R.id.spinnergameinvit);
		// Builds the dropdown row for position 5 straight from the adapter, as the open spinner
		// would.
		View row = spinner.getAdapter().getDropDownView(5, null, spinner);
		assertEquals(app.getString(R.string.inarow), ((TextView) row.findViewById(R.id.gamename)).getText().toString());
		row.findViewById(R.id.imageButtonrow).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.inarowhelp), text(help, R.id.textViewscroll));
		help.findViewById(R.id.cusdial_but2).performClick();
		// After closing, a second click shows a new dialog instance, not the one just closed.
		row.findViewById(R.id.imageButtonrow).performClick();//removed on OK: built anew
		assertNotSame(help, ShadowDialog.getLatestDialog());
		// The row at position 1 keeps its help button hidden.
		assertEquals(View.GONE, spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.imageButtonrow).getVisibility());
	}

	@Test
	public void backAsksBeforeQuitting() {
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		// Back goes through onKeyDown, which asks before quitting: but2 keeps the activity, but1
		// finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.surquitter), text(quit, R.id.text));
		quit.findViewById(R.id.cusdial_but2).performClick();
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cusdial_but1).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFailedSmsShowsTheErrorDialogAndRetrySendsItAgain() {
		// With the send warning already hidden, sendButton sends straight away and the first
		// message needs no dialog click.
		prefs.edit().putBoolean("dialog0", true).commit();
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		sendButton(a);
		texts(0, 1);
		// Robolectric's shadow keeps the sent PendingIntent of the last message; its saved intent
		// is what the app gets back as the send report.
		Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		// Broadcasts it with RESULT_ERROR_RADIO_OFF as the result code, as a failed send would be
		// reported; the error text then ends with "Radio off".
		app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
		idle();
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.erreursms), text(error, R.id.texttitle));
		assertEquals(app.getString(R.string.cantdeliver) + "\nRadio off", text(error, R.id.text));
		// Retry resends the same text to the same number as the second message.
		error.findViewById(R.id.cusdial_but1).performClick();
		assertEquals("(SMSGames)1_7(/SMSGames)", texts(0, 2).get(1));
		assertEquals("5559876", TestSupport.waitSent(2).get(1)[0]);
	}

	@Test
	public void aContactIsPickedForTheNumberOnceContactsAreAllowed() {
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		a.findViewById(R.id.imageButtoncontact).performClick();
		// Without the permission, Robolectric records the permission request as a started activity
		// with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
		// Request code 124 with result -1, PERMISSION_DENIED, is a refusal: a toast and no picker.
		a.onRequestPermissionsResult(124, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});
		assertEquals("No permission for contacts", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		a.findViewById(R.id.imageButtoncontact).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker returns contact id 2, and the screen reads its number from the fake provider.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
		assertEquals("5559876", ((EditText) a.findViewById(R.id.editTextphonenum)).getText().toString());
	}

	@Test
	public void theMoreTabSharesAndOpensHelpSettingsAndStatistics() {
		SMSGamesActivity a = start(SMSGamesActivity.class, null);
		// Switches to the More tab before its buttons are clicked.
		a.findViewById(R.id.linearLayoutbut3).performClick();
		a.findViewById(R.id.imageButtonshare).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps the send intent, whose text begins with the conseiltelecharge string.
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.conseiltelecharge)));
		a.findViewById(R.id.imageButtonhelp).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.imageButtonprefe).performClick();
		assertEquals(Prefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.imageButtonstat).performClick();
		assertEquals(StatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpGoesThroughMenusToTextsAndBack() {
		HelpActivity h = start(HelpActivity.class, null);
		LinearLayout list = h.findViewById(R.id.linearLayoutHelp);
		// The main help menu holds 12 child views; the indices clicked below are of these
		// children.
		assertEquals(12, list.getChildCount());
		list.getChildAt(2).performClick();//Games
		assertEquals("Help / Games", text(h, R.id.texttitrehelp));
		list.getChildAt(8).performClick();//Chess
		assertEquals("Help / Games / Chess", text(h, R.id.texttitrehelp));
		assertEquals(app.getString(R.string.Chehelp), ((TextView) list.getChildAt(0)).getText().toString());
		// The return button and the Back key each go up one level, rebuilding the list and the
		// title path.
		h.findViewById(R.id.buttonretourhelp).performClick();
		assertEquals("Help / Games", text(h, R.id.texttitrehelp));
		h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Help", text(h, R.id.texttitrehelp));
		// Problems holds 6 child views; child 2 opens the GO SMS text.
		list.getChildAt(6).performClick();//Problems: three entries
		assertEquals(6, list.getChildCount());
		list.getChildAt(2).performClick();
		assertEquals("Help / Problems / GO SMS", text(h, R.id.texttitrehelp));
		h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// General is a text opened from the main menu, so one Back returns to the menu and a
		// second, at the top, finishes.
		list.getChildAt(0).performClick();//General: a text from the main menu
		assertEquals("Help / General", text(h, R.id.texttitrehelp));
		h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(h.isFinishing());
		h.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(h.isFinishing());

		// Extra help 5 opens the Memory text directly; there the return button finishes instead of
		// showing the Games menu.
		HelpActivity game = start(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("help", 5));
		assertEquals("Help / Games / Memory", text(game, R.id.texttitrehelp));
		game.findViewById(R.id.buttonretourhelp).performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void statisticsShowTheCountersAndResetThem() {
		// nbvic 3 of nbpart 4 must show as 3(75%): 3 * 100 / 4 = 75.
		prefs.edit().putInt("nbsms", 10).putInt("nbsmsrec", 12).putInt("nbvic", 3).putInt("nbpart", 4).putInt("nbsave", 2).commit();
		StatActivity s = start(StatActivity.class, null);
		assertEquals("10", text(s, R.id.textnbsms));
		assertEquals("12", text(s, R.id.textnbsmsrec));
		assertEquals("3(75%)", text(s, R.id.textnbvic));
		assertEquals("4", text(s, R.id.textnbpart));
		assertEquals("2", text(s, R.id.textnbsave));
		s.findViewById(R.id.buttoneffacerstat).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button leaves every counter as it was.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(10, prefs.getInt("nbsms", 0));
		s.findViewById(R.id.buttoneffacerstat).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With no games played the share shows as 0%.
		assertEquals("0(0%)", text(s, R.id.textnbvic));
		// Each default is -1, so a key removed rather than set to zero pulls the sum below 0.
		assertEquals(0, prefs.getInt("nbsms", -1) + prefs.getInt("nbsmsrec", -1) + prefs.getInt("nbvic", -1) + prefs.getInt("nbpart", -1) + prefs.getInt("nbsave", -1));
		s.findViewById(R.id.buttonretourstat).performClick();
		assertTrue(s.isFinishing());
	}
}
