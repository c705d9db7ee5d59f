/*
 * Runs the shared side of a two-player game played by SMS with one phone number: a broadcast
 * receiver passes each game message from that number to received(), which handles chat lines, an
 * abandon and a rematch request itself and hands every other message to the subclass's
 * ondatareceived. Outgoing messages are wrapped in (SMSGames) markers and sent on an SMSSender
 * thread. Subclasses call this onCreate first, then fill GameID, default_dialog_id, icon_id and
 * daughterclass, and build their result dialogs in otherdialog. The busy flag, true from onPause
 * until onResume, decides whether a message raises a notification and whether a move is held in
 * databusy. Dialog ids 1, 3 and 4 are the chat, the abandon question and the wait for a save;
 * every other id goes to otherdialog.
 */
package com.jalronix.android.SMSGames;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalronix.android.SMSGames.SMS.SMSSender;

import java.util.ArrayList;

/**
 * Base of every game screen: receives the opponent's messages, sends ours, and holds the chat,
 * the result dialogs, the rematch, the abandon, the save menu and the notifications.
 */
public abstract class GameActivity extends Activity {

	/**
	 * Action of the broadcasts the receiver listens for; each must carry the text in "content" and
	 * the sending number in "sender".
	 */
	private final String ACTION_SMSGAME_RECEIVED = "SMSGAME received";
	// the base's own messages: no game move starts with these
	private static final String CHAT = "c";
	/**
	 * Sent alone as the whole message; received() compares it exactly, not as a prefix, and
	 * onDestroy sends it.
	 */
	private static final String ABANDON = "a";

	protected Context context;
	protected String GameID;
	protected int default_dialog_id;
	protected int icon_id;
	protected Class<?> daughterclass;

	protected int player;
	protected int othplayer;
	protected String phonenumb;
	protected String savename;
	/**
	 * TTTActivity sets this while it rebuilds its layout after a configuration change, so its
	 * setup code can tell a rebuild from a first start.
	 */
	protected boolean rotation;
	protected boolean busy;
	/**
	 * A move kept while busy; only the latest one is held, and onResume clears it and passes it to
	 * ondatareceived.
	 */
	protected String databusy;
	protected Button buttonchat;
	protected int victotherstate = -1;//-1 nothing, 1 abandoned, 2 wants a rematch
	/**
	 * Our side in the same codes: 2 once we asked for a rematch, so an opponent request arriving
	 * later starts the rematch at once.
	 */
	protected int victmystate = -1;
	/**
	 * Id of the result dialog on screen, or -1; while it is set, an abandon or rematch from the
	 * opponent is written into that dialog instead of closing the screen.
	 */
	protected int victorydialogid = -1;

	private BroadcastReceiver SMSReceiver;
	/**
	 * Every chat line of this game, kept even before the chat dialog exists so that opening it can
	 * show the whole history.
	 */
	private ArrayList<String> chat = new ArrayList<String>();
	/**
	 * Null until the chat dialog is built, which is why addchat only stores lines at first.
	 */
	private LinearLayout chatlayout;
	private ScrollView chatscroll;
	private boolean chatopen;
	/**
	 * Status text and replay button of the result dialog, kept so received() can update them after
	 * the dialog is built.
	 */
	private TextView textvictory;
	private Button butreplay;

	/**
	 * Receives every message that is not chat, abandon or "0replay", without the markers.
	 */
	protected abstract void ondatareceived(String data);

	/**
	 * Fills a result dialog; the views are the ones found in custom_dialog, and the two first
	 * buttons already read replay and quit when it is called.
	 */
	protected abstract void otherdialog(int id, Dialog dialog, TextView text, TextView texttitle, ImageView image, Button but1, Button but2, Button but3, LinearLayout layout, LinearLayout layoutmid, ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut, View viewbut, TextView textvicstate);

	/**
	 * Returns the state stored under the save name; loadsave must accept the same string.
	 */
	protected abstract String save();

	protected abstract boolean cantsavenow();

	protected abstract void loadsave(String temp);

	/**
	 * Starts a new game on this phone once both sides asked for a rematch.
	 */
	protected abstract void replay();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Player defaults to 1 when the starting intent gives none.
		player = getIntent().getIntExtra("player", 1);
		phonenumb = getIntent().getStringExtra("num");
		savename = getIntent().getStringExtra("savename");
		// An empty name means no save to load; subclasses call contentEquals on it, which needs a
		// non-null value.
		if (savename == null)
			savename = "";

		SMSReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = intent.getStringExtra("content");
				String sender = intent.getStringExtra("sender");
				// PhoneNumberUtils.compare matches numbers written in different formats, so only
				// messages from the opponent's number reach received(); a broadcast missing either
				// extra is dropped.
				if (data != null && sender != null && PhoneNumberUtils.compare(sender, phonenumb))
					received(data);
			}
		};
		// Registered for the activity's whole life and unregistered in onDestroy.
		registerReceiver(SMSReceiver, new IntentFilter(ACTION_SMSGAME_RECEIVED));
	}

	private void received(String data) {
		// Chat is tested first by prefix, so a chat text "a" arrives as "ca" and is never read as
		// an abandon.
		if (data.startsWith(CHAT)) {
			addchat(context.getString(R.string.ennemy), data.substring(CHAT.length()));
			if (!chatopen)
				buttonchat.setText(context.getString(R.string.newchat));
			addnotifi(true);
		}
		else if (data.contentEquals(ABANDON)) {
			// Setting 1 before finish() keeps onDestroy from sending the abandon back.
			victotherstate = 1;
			if (victorydialogid != -1) {
				textvictory.setVisibility(View.VISIBLE);
				textvictory.setText(R.string.otheraband);
				// A rematch can no longer happen, so the replay button is turned off.
				butreplay.setEnabled(false);
			}
			else {
				Toast.makeText(context, context.getString(R.string.abandoncom), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else if (data.contentEquals("0replay")) {
			victotherstate = 2;
			// If we asked first, the game restarts now; otherwise the 2 stored above lets our own
			// replay click start it.
			if (victmystate == 2)
				replay();
			else if (victorydialogid != -1) {
				textvictory.setVisibility(View.VISIBLE);
				textvictory.setText(R.string.otherreplay);
			}
		}
		else
			ondatareceived(data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		busy = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		busy = false;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(31881);
		if (databusy != null) {//the move received while away is played now
			String data = databusy;
			// Cleared before the call so the same move is not played again on a later resume.
			databusy = null;
			ondatareceived(data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(SMSReceiver);
		// Leaving tells the opponent we abandoned, unless they abandoned first, so abandons are
		// not sent back and forth.
		if (victotherstate != 1)
			sendSMS(phonenumb, ABANDON);
	}

	protected void sendSMS(String phoneNumber, String data) {
		// Every message goes out between these markers, e.g. chat "hi" as
		// "(SMSGames)chi(/SMSGames)"; the sending runs on its own thread, so the caller does not
		// wait.
		SMSSender smssender = new SMSSender(phoneNumber, "(SMSGames)" + data + "(/SMSGames)", context);
		smssender.start();
	}

	protected void deletesave(String name) {
		SMSGamesActivity.deletesave(context, name);
	}

	protected void finpartie() {
		count("nbpart");
	}

	protected void victory() {
		count("nbvic");
	}

	private void count(String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Read, add one, write back; a missing key counts from 0, so the first call stores 1.
		pref.edit().putInt(key, pref.getInt(key, 0) + 1).commit();
	}

	/** The opponent played (false) or wrote (true): notified while the game is not on screen. */
	protected void addnotifi(boolean chat) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Nothing is posted while the game is on screen, or when the matching preference
		// (notifchat or notifplay, default true) is off.
		if (!busy || !pref.getBoolean(chat ? "notifchat" : "notifplay", true))
			return;
		Intent intent = new Intent(context, daughterclass);
		// Reorder to front brings the running game screen back instead of starting another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification.Builder nb = new Notification.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(chat ? R.string.newchat : R.string.yourturn))
				.setSmallIcon(icon_id)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		if (pref.getBoolean("vibrateinvit", true))
			nb.setVibrate(new long[] {0, 200, 100, 200});
		// A sound is set only when a ringtone URI string was chosen.
		if (pref.getString("ringinvit", null) != null)
			nb.setSound(Uri.parse(pref.getString("ringinvit", null)));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(31881, nb.getNotification());
	}

	/** The first n values as text for an SMS: each value followed by a comma. */
	protected String conv_intar_str(int[] data, int n) {
		// Example: {1,0,2} with n 3 gives "1,0,2,"; n above data.length throws.
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < n; i++)
			str.append(data[i]).append(',');
		return str.toString();
	}

	/**
	 * Reverse of conv_intar_str: split drops the empty field after the last comma, so "1,0,2,"
	 * with n 3 gives {1,0,2}; fewer than n values throws ArrayIndexOutOfBoundsException and a
	 * non-number NumberFormatException.
	 */
	protected int[] conv_str_intar(String str, int n) {
		String[] values = str.split(",");
		int[] data = new int[n];
		for (int i = 0; i < n; i++)
			data[i] = Integer.parseInt(values[i]);
		return data;
	}

	protected void abandonner() {
		// Only asks; the confirm button of dialog 3 is what finishes the screen.
		showDialog(3);
	}

	private void addchat(String who, String line) {
		chat.add(who + ": " + line);
		// Shown at once only if the chat dialog was already built; otherwise the line is drawn
		// from the list when it is.
		if (chatlayout != null)
			addline(chat.get(chat.size() - 1));
	}

	private void addline(String line) {
		TextView text = new TextView(context);
		text.setText(line);
		text.setTextColor(Color.WHITE);
		chatlayout.addView(text);
		// Keeps the newest line in view.
		chatscroll.fullScroll(View.FOCUS_DOWN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menukey, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemAband:
				abandonner();
				return true;
			case R.id.itemSave:
				if (cantsavenow())
					Toast.makeText(context, context.getString(R.string.cantsave), Toast.LENGTH_SHORT).show();
				else {
					// One save per game type and opponent, e.g. GameID "3" gives "3_" then the
					// number; saving again overwrites the stored state.
					String name = GameID + "_" + phonenumb;
					SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
					String listsave = pref.getString("listsave", "");
					// listsave is a ';'-separated index of save names, and a name is added to it
					// only once.
					if (!listsave.contains(name + ";"))
						listsave += name + ";";
					pref.edit().putString(name, save()).putString("listsave", listsave).commit();
					count("nbsave");
					Toast.makeText(context, context.getString(R.string.savemade), Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.itemPrefs:
				startActivity(new Intent(context, Prefs.class));
				return true;
			case R.id.itemHelp:
				Intent intent = new Intent(context, HelpActivity.class);
				// Help pages are counted from GameID 3, so "3" opens page 0; GameID must parse as
				// a number.
				intent.putExtra("help", Integer.parseInt(GameID) - 3);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every show while onCreateDialog runs once per id until
		// removeDialog, so the chat state is reset here.
		if (id == 1) {
			chatopen = true;
			buttonchat.setText(context.getString(R.string.clickchat));
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Every dialog shares the custom_dialog layout; each id below hides the parts it does not
		// use.
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.custom_dialog);
		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_root);
		layout.setBackgroundResource(default_dialog_id);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		TextView texttitle = (TextView) dialog.findViewById(R.id.texttitle);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(icon_id);
		Button but1 = (Button) dialog.findViewById(R.id.cusdial_but1);
		Button but2 = (Button) dialog.findViewById(R.id.cusdial_but2);
		Button but3 = (Button) dialog.findViewById(R.id.cusdial_but3);
		LinearLayout layoutmid = (LinearLayout) dialog.findViewById(R.id.layout_middle);
		ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollView1);
		LinearLayout layoutchat = (LinearLayout) dialog.findViewById(R.id.linearLayoutchat);
		LinearLayout layoutbut = (LinearLayout) dialog.findViewById(R.id.linearLayoutbouton);
		View viewbut = dialog.findViewById(R.id.viewbouton);
		TextView textvicstate = (TextView) dialog.findViewById(R.id.textViewstatevictory);
		final EditText editchat = (EditText) dialog.findViewById(R.id.editTextchat);

		if (id == 1) {//chat
			texttitle.setText(context.getString(R.string.CHAT));
			layoutmid.setVisibility(View.GONE);
			but1.setVisibility(View.GONE);
			but3.setVisibility(View.VISIBLE);
			// Kept so lines that arrive while the dialog exists are added live by addchat.
			chatlayout = layoutchat;
			chatscroll = scroll;
			// Lines received before the dialog was first built are drawn now.
			for (String line : chat)
				addline(line);
			but3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String line = editchat.getText().toString();
					// Empty input sends nothing.
					if (line.length() > 0) {
						sendSMS(phonenumb, CHAT + line);
						addchat(context.getString(R.string.toi), line);
						editchat.setText("");
					}
				}
			});
			but2.setText(context.getString(R.string.Retour));
			but2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					// Back to false so new lines mark the chat button again.
					chatopen = false;
				}
			});
			return dialog;
		}

		// The chat views are hidden in every non-chat dialog.
		dialog.findViewById(R.id.viewchat3).setVisibility(View.GONE);
		editchat.setVisibility(View.GONE);
		scroll.setVisibility(View.GONE);

		if (id == 3) {//abandon
			texttitle.setText(context.getString(R.string.Abandonner));
			text.setText(context.getString(R.string.suraband));
			but1.setText(context.getString(R.string.Abandonner));
			but1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// finish() leads to onDestroy, which sends the abandon.
					finish();
				}
			});
			but2.setText(context.getString(R.string.Annuler));
			but2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removed rather than dismissed, so the next abandonner() builds it again.
					removeDialog(3);
				}
			});
		}
		else if (id == 4) {//waiting for the opponent's save
			texttitle.setText(context.getString(R.string.Attentesauv));
			text.setText(context.getString(R.string.Attentesauvcom));
			but1.setVisibility(View.GONE);
			but2.setText(context.getString(R.string.Annuler));
			but2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// Back cannot hide it while waiting; Cancel quits the game instead.
			dialog.setCancelable(false);
		}
		else {
			but1.setText(context.getString(R.string.Replay));
			but2.setText(context.getString(R.string.Quitter));
			// Result dialogs can only be left by their buttons.
			dialog.setCancelable(false);
			otherdialog(id, dialog, text, texttitle, image, but1, but2, but3, layout, layoutmid, scroll, layoutchat, layoutbut, viewbut, textvicstate);
			// Only when otherdialog set victorydialogid to this id are its status text and replay
			// button kept for received().
			if (victorydialogid == id) {
				textvictory = textvicstate;
				butreplay = but1;
			}
		}
		return dialog;
	}
}
