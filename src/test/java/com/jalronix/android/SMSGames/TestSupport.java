package com.jalronix.android.SMSGames;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests: every SMS the app sends, and SMS delivered to it as the phone would. */
public class TestSupport {

	/** Robolectric's SmsManager shadow, which also keeps every message, not just the last. */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		/**
		 * Synchronized, since messages may be sent from threads other than the test's. Static, so
		 * clear() empties it between tests.
		 */
		public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

		/** The host has no telephony service to ask: the phone's one subscription. */
		@Implementation
		protected int getSubscriptionId() {
			return 1;
		}

		@Override
		@Implementation
		protected void sendTextMessage(String to, String sc, String text, PendingIntent sent1, PendingIntent delivered) {
			super.sendTextMessage(to, sc, text, sent1, delivered);
			// The superclass is called first so Robolectric's last-sent parameters, used by the
			// failed-SMS test, stay available.
			sent.add(new String[] {to, text});
		}

		@Override
		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sent1, ArrayList<PendingIntent> delivered) {
			super.sendMultipartTextMessage(to, sc, parts, sent1, delivered);
			// The parts are joined so a multipart send is one entry, comparable with a single
			// message.
			sent.add(new String[] {to, String.join("", parts)});
		}
	}

	/** Waits for the sender threads until n messages have left, and returns them. */
	public static List<String[]> waitSent(int n) {
		// Fails after 5 s instead of waiting forever.
		long end = System.currentTimeMillis() + 5000;
		while (RecordingSmsManager.sent.size() < n) {
			if (System.currentTimeMillis() > end)
				fail("expected " + n + " SMS, sent: " + RecordingSmsManager.sent.size());
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		// Gives messages sent right after the n-th time to arrive, so size checks also catch extra
		// messages.
		try { Thread.sleep(20); } catch (InterruptedException e) { }
		// A copy, so later sends do not change the returned list.
		return new ArrayList<String[]>(RecordingSmsManager.sent);
	}

	/** The messages sent since index from, after waiting for them, with their text. */
	public static List<String> texts(int from, int n) {
		// Returns every message from index from onward, which may be more than n.
		List<String[]> all = waitSent(from + n);
		List<String> texts = new ArrayList<String>();
		for (String[] sms : all.subList(from, all.size()))
			texts.add(sms[1]);
		return texts;
	}

	/** SMS-DELIVER PDUs in UCS-2, one per 67 characters, as a phone hands them to the app. */
	public static Object[] pdus(String from, String text) {
		List<Object> pdus = new ArrayList<Object>();
		// 67 UCS-2 characters take 134 bytes, within the 140 bytes of user data of one SMS.
		for (int i = 0; i < text.length(); i += 67) {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0x00);//no SMSC
			pdu.write(0x04);//SMS-DELIVER
			// The address length counts digits, not bytes.
			pdu.write(from.length());
			pdu.write(0x81);
			// Digits go in swapped pairs, padded with F when their count is odd. "5559876" becomes
			// "5559876F", written as 0x55, 0x95, 0x78, 0xF6.
			String digits = from.length() % 2 == 0 ? from : from + "F";
			for (int j = 0; j < digits.length(); j += 2)
				pdu.write(Integer.parseInt("" + digits.charAt(j + 1) + digits.charAt(j), 16));
			pdu.write(0x00);//protocol
			pdu.write(0x08);//UCS-2
			pdu.write(new byte[] {0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00}, 0, 7);
			byte[] ud = text.substring(i, Math.min(text.length(), i + 67)).getBytes(StandardCharsets.UTF_16BE);
			pdu.write(ud.length);
			pdu.write(ud, 0, ud.length);
			pdus.add(pdu.toByteArray());
		}
		return pdus.toArray();
	}

	/** An SMS arrives from a number: the phone's ordered broadcast, as SMSReceiver gets it. */
	public static void deliver(String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus(from, text));
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		idle();
	}

	/** The two players' numbers: player 1 accepted the invitation of player 2. */
	public static final String NUM1 = "5551", NUM2 = "5552";
	/**
	 * Number of messages already delivered, which is also the index of the next one to relay.
	 */
	private static int relayed;

	/** A game screen on screen, started as the main screen starts it. */
	public static <T extends Activity> ActivityController<T> game(Class<T> cls, int player, String savename) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Each player gets the other's number: player 1 plays against NUM2.
		intent.putExtra("num", player == 1 ? NUM2 : NUM1).putExtra("player", player);
		if (savename != null)
			intent.putExtra("savename", savename);
		// Made visible so views are laid out and tap coordinates scale with a real size.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
		idle();
		return controller;
	}

	/** Forgets the messages sent so far. */
	public static void clear() {
		RecordingSmsManager.sent.clear();
		relayed = 0;
	}

	/** Waits for n more messages and delivers them to the player they were sent to. */
	public static List<String> relay(int n) {
		List<String[]> sent = waitSent(relayed + n).subList(relayed, relayed + n);
		relayed += n;
		List<String> texts = new ArrayList<String>();
		for (String[] sms : sent) {
			texts.add(sms[1]);
			// A message sent to NUM2 arrives from NUM1, the number player 2's screen plays
			// against.
			deliver(sms[0].equals(NUM2) ? NUM1 : NUM2, sms[1]);
		}
		return texts;
	}

	/** No message leaves beyond those relayed. */
	public static void noneSent() {
		// Leaves 200 ms for a stray send to show up before counting.
		try { Thread.sleep(200); } catch (InterruptedException e) { }
		assertEquals(relayed, RecordingSmsManager.sent.size());
	}

	/** A finger put down and lifted at x, y of the view. */
	public static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
