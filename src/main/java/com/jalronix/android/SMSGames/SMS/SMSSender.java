package com.jalronix.android.SMSGames.SMS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends one game message to one number, in parts when it is longer than one SMS, with the
 * SMS_SENT and SMS_DELIVERED reports that SMSGamesActivity listens for, and counts it in nbsms.
 */
public class SMSSender extends Thread {

	private String phonenumber;
	private String message;
	private Context context;

	public SMSSender(String phonenumber, String message, Context context) {
		this.phonenumber = phonenumber;
		this.message = message;
		this.context = context;
	}

	@Override
	public void run() {
		// Both use request code 0 and fixed actions, so every message reuses the same two reports.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0);

		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(message);
		if (parts.size() > 1) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			// The same report is given for each part, so SMS_SENT and SMS_DELIVERED come once per
			// part.
			for (int i = 0; i < parts.size(); i++) {
				sentIntents.add(sentPI);
				deliveryIntents.add(deliveredPI);
			}
			sms.sendMultipartTextMessage(phonenumber, null, parts, sentIntents, deliveryIntents);
		}
		else
			sms.sendTextMessage(phonenumber, null, message, sentPI, deliveredPI);

		//count the game messages sent
		synchronized (SMSSender.class) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			pref.edit().putInt("nbsms", pref.getInt("nbsms", 0) + 1).commit();
		}
	}
}
