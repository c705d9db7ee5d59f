/*
 * Listens for incoming SMS, rebuilds the text from its PDUs and acts only on bodies wrapped in
 * "(SMSGames)" and "(/SMSGames)". For those it may stop the broadcast and schedule the message's
 * removal from the inbox, and it counts them in preferences. It also keeps a ten-slot invitation
 * history: invitations are pushed to the front and withdrawals drop the sender. Invitations also
 * post a notification. Every game message is then rebroadcast, without its markers, to the app's
 * own package with the sender. Each history list is stored as "0:a1:b...9:j10:", where each index
 * prefix marks where an entry starts.
 */
package com.jalronix.android.SMSGames.SMS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jalronix.android.SMSGames.R;
import com.jalronix.android.SMSGames.SMSGamesActivity;

public class SMSReceiver extends BroadcastReceiver {
	
	private static final String ACTION_SMSGAME_RECEIVED = "SMSGAME received";
	/**
	 * Saved for the delayed delete runnable. A later game message overwrites them before an
	 * earlier deletion runs.
	 */
	private SmsMessage smsdelete;
	private Context mcontext;
	
	/**
	 * Scratch slots for the three parallel invitation lists parsed from preferences.
	 */
	private String[] phone=new String[10];
	private String[] date=new String[10];
	private String[] game=new String[10];
	
	/**
	 * Indexed by the game number from an invitation, in step with game_images. createNotify
	 * replaces most entries with localized strings, but indexes 3 and 8 keep these texts.
	 */
	private String[] gamename={"Choose a game",">Your friend haven't this app",">Save",
			"TicTacToe","War Game","4 in a Row","BattleShips","Chess","Memory"};
	
	private int[] game_images={R.drawable.icone_jeu,R.drawable.icone_jeu,R.drawable.icone_sauvegarde,R.drawable.icone_ttt,R.drawable.icone_soldat,
			R.drawable.icone_iar,R.drawable.icone_bas,R.drawable.icone_che,R.drawable.icone_mem};
	
	@Override
	public void onReceive(Context context, Intent intent){
		String body=null;
		Bundle bundle = intent.getExtras();                
		if(bundle == null){
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}  
		SmsMessage sms = messages[0];
		try {
		// A single-part or replacing message uses the display body. Otherwise the parts are joined
		// in PDU order.
		if( messages.length == 1 || sms.isReplace()) {
			body = sms.getDisplayMessageBody();
		}
		else{
			StringBuilder bodyText = new StringBuilder();
			for (int i = 0; i < messages.length; i++) {
				bodyText.append(messages[i].getMessageBody());
			}
			body = bodyText.toString();
		}
		} catch (Exception e) {}
		String sender = messages[0].getOriginatingAddress();

		if (body.contains("(SMSGames)")&&body.contains("(/SMSGames)")){ // Check if the message is game related 
			//Abort broadcast
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to true, which stops lower-priority receivers from getting the message.
			if(pref.getBoolean("abordbroadcast",true)){
				abortBroadcast();
			}
			//Delete sms from inbox
			if(pref.getBoolean("deletesms", false)){
				this.mcontext=context;
				this.smsdelete=messages[0];
			    // Deletion runs two seconds later on the main looper, after onReceive has
			    // returned.
			    new Handler(Looper.getMainLooper()).postDelayed(delete, 2000);
			}
		Log.i("SMSGames","SMSGames message received (" + body + ")");
		//count the game messages received
		SharedPreferences.Editor edit;
		edit=pref.edit();
		int nb=pref.getInt("nbsmsrec", 0);
		nb++;
		edit.putInt("nbsmsrec", nb);
		edit.commit();
		//if invitation
			if(body.contains("(SMSGames)1")){	
				//creating notification
				String gamename=body.substring(body.indexOf("(SMSGames)1_")+12,body.indexOf("(/SMSGames)"));
				createNotify(context,sender,gamename);
				//updating the invitation list
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);          
				// The default has "0" in every slot. Each entry i lies between "i:"+2 and the next
				// "(i+1):". For example, with the default string, slot 0 is taken from index 2 to
				// 3 and gives "0".
				String listphone=settings.getString("phone","0:01:02:03:04:05:06:07:08:09:010:");
				String listdate=settings.getString("dateinvit","0:01:02:03:04:05:06:07:08:09:010:");
				String listgame=settings.getString("gameinvit","0:01:02:03:04:05:06:07:08:09:010:");
				for(int i=0;i<10;i++){
					String sub=listphone.substring(listphone.indexOf(String.valueOf(i)+":")+2,listphone.indexOf(String.valueOf(i+1)+":"));
					phone[i]=sub;
					sub=listdate.substring(listdate.indexOf(String.valueOf(i)+":")+2,listdate.indexOf(String.valueOf(i+1)+":"));
					date[i]=sub;
					sub=listgame.substring(listgame.indexOf(String.valueOf(i)+":")+2,listgame.indexOf(String.valueOf(i+1)+":"));
					game[i]=sub;
				}

				// The new invitation takes slot 0 and old slots 0 to 8 shift to 1 to 9, so the
				// oldest entry is dropped. The date is in seconds.
				listphone="0:"+sender;
				listdate="0:"+String.valueOf(System.currentTimeMillis()/1000);
				listgame="0:"+gamename;
				for(int i=0;i<9;i++){
					listphone+=String.valueOf(i+1)+":"+phone[i];
					listdate+=String.valueOf(i+1)+":"+date[i];
					listgame+=String.valueOf(i+1)+":"+game[i];
				}
				listphone+="10:";
				listdate+="10:";
				listgame+="10:";		

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("phone", listphone);
				editor.putString("dateinvit", listdate);
				editor.putString("gameinvit", listgame);
				editor.commit();
			}
			//if invitation withdrawn, remove the sender's invitation from the list
			if(body.contains("(SMSGames)3(/SMSGames)")){
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// 31880 is the same id createNotify uses, so this removes the invitation
				// notification.
				notificationManager.cancel(31880);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);          
				String listphone=settings.getString("phone","0:01:02:03:04:05:06:07:08:09:010:");
				String listdate=settings.getString("dateinvit","0:01:02:03:04:05:06:07:08:09:010:");
				String listgame=settings.getString("gameinvit","0:01:02:03:04:05:06:07:08:09:010:");
				int temp=0;
				for(int i=0;i<10;i++){
					String sub=listphone.substring(listphone.indexOf(String.valueOf(i)+":")+2,listphone.indexOf(String.valueOf(i+1)+":"));
					phone[i+temp]=sub;
					String subdate=listdate.substring(listdate.indexOf(String.valueOf(i)+":")+2,listdate.indexOf(String.valueOf(i+1)+":"));
					date[i+temp]=subdate;
					String subgame=listgame.substring(listgame.indexOf(String.valueOf(i)+":")+2,listgame.indexOf(String.valueOf(i+1)+":"));
					game[i+temp]=subgame;
					// Once the sender's slot is read, temp drops, so each later entry is written
					// one slot lower over it. For example, with the sender at slot 2, slot 3 moves
					// to 2 and so on. Slot 9 is then reset to "0".
					if(sub.contentEquals(sender)){
						temp--;
					}
				}

				listphone="";
				listdate="";
				listgame="";
				phone[9]="0";
				date[9]="0";
				game[9]="0";
				for(int i=0;i<10;i++){
					listphone+=String.valueOf(i)+":"+phone[i];
					listdate+=String.valueOf(i)+":"+date[i];
					listgame+=String.valueOf(i)+":"+game[i];
				}
				listphone+="10:";
				listdate+="10:";
				listgame+="10:";		

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("phone", listphone);
				editor.putString("dateinvit", listdate);
				editor.putString("gameinvit", listgame);
				editor.commit();
			}
			// Every marked message is forwarded, including invitations and withdrawals.
			sendBroadcast(context,sender,body);
		}
	}
	
	
	
	private void createNotify(Context context,String phonenumber,String game){
		
		gamename[0]=context.getString(R.string.Chgame);
		gamename[1]=context.getString(R.string.friendhavent);
		gamename[2]=context.getString(R.string.Save);
		gamename[4]=context.getString(R.string.rwg);
		gamename[5]=context.getString(R.string.inarow);
		gamename[6]=context.getString(R.string.bas);
		gamename[7]=context.getString(R.string.che);
		
		//shared preference
	    SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
	
		// Preference defaults to true. When it is off, no notification is made, but the list is
		// still updated.
		if(pref.getBoolean("notifinvit",true)){
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			//test if save and getting the id
			if(game.contains("Save")){
				// A "Save" name loses its first five characters, leaving the number that indexes
				// the tables.
				game=game.substring(5);
			}
			int temp=R.drawable.icone_jeu;
			String name=game;
			// A number that does not parse or is out of range keeps the generic icon and shows the
			// raw text as the name.
			try{
				temp=game_images[Integer.parseInt(game)];
				name=gamename[Integer.parseInt(game)];
			}catch(Exception e){}
	    	//creating intent
			Intent intent = new Intent(context, SMSGamesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle objetbunble  = new Bundle();
			// Asks SMSGamesActivity, brought to the front without a new copy, to open tab 2.
			objetbunble.putInt("onglet", 2);
			intent.putExtras(objetbunble);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			// creating notification content
			String titreNotification = context.getString(R.string.invitsmsgam);
	        String texteNotification = context.getString(R.string.invitde) + " " + searchcontact(context,phonenumber) +
	        		" " + context.getString(R.string.to)+ " " + name;
	        //creating icon bitmap
	        BitmapDrawable gameDrawable=(BitmapDrawable)context.getResources().getDrawable(temp);
	        Bitmap gamePic=gameDrawable.getBitmap();
	 		 Resources res = context.getResources();
	 		  int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	 		  int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
	 		  // Scales the game icon to the system's large notification icon size.
	 		  gamePic = Bitmap.createScaledBitmap(gamePic, width, height, false);
	 		//creating builder
	        Notification.Builder nb=new Notification.Builder(context)
	        .setContentTitle(titreNotification)
	        .setContentText(texteNotification)
	        .setLargeIcon(gamePic)
	        .setAutoCancel(true)
	        .setContentIntent(pendingIntent);
	        if(pref.getBoolean("notificon", true)){
	        	nb.setSmallIcon(R.drawable.icone_jeu);	
	        }
	        else{
	        	nb.setSmallIcon(R.drawable.notification);
	        }
	        //options
	        if(pref.getBoolean("vibrateinvit",true)){
				// No delay, then three 200 ms pulses with 100 ms pauses.
				nb.setVibrate(new long[] {0, 200, 100, 200, 100, 200});
			}
	        if(pref.getString("ringinvit",null)!=null){
				nb.setSound(Uri.parse(pref.getString("ringinvit",null)));	
			}	
	        //Notification
			notificationManager.notify(31880, nb.getNotification());		
		}
	}
	
	/**
	 * Returns the display name of the first contact matching the number, or the number unchanged
	 * when there is no match.
	 */
	public static String searchcontact(Context context,String number) throws SQLException {
		
		String[] projection = new String[] {
				    ContactsContract.PhoneLookup.DISPLAY_NAME,
				    ContactsContract.PhoneLookup.NUMBER
				};
				Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				Cursor c = context.getContentResolver().query(contactUri,  projection, null, null, null);
				if(c.getCount()!=0){
					c.moveToFirst();
					String contactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					number=contactName;
				}
				c.close();
				return number;
	}
	
	private Runnable delete = new Runnable() {

		public void run() {
			try {
				Uri uriSms = Uri.parse("content://sms/inbox");
				Cursor c = mcontext.getContentResolver().query(
						uriSms,
						new String[] { "_id", "thread_id", "address", "person", "date", "body" },
						null,
						null,
						null);

				// Removes every inbox row whose body and address both equal the saved message, so
				// identical copies go too. Failures are only logged.
				if (c != null && c.moveToFirst()) {
					do {
						long id = c.getLong(0);
						String address = c.getString(2);
						String body = c.getString(5);

						if (smsdelete.getMessageBody().equals(body) && address.equals(smsdelete.getOriginatingAddress())) {
							mcontext.getContentResolver().delete(Uri.parse("content://sms/" + id),
									null,
									null);
						}
					} while (c.moveToNext());
				}
				if (c != null) c.close();
			} catch (Exception e) {
				Log.e("SMSGames", "Could not delete SMS from inbox: " + e.getMessage());
			}
		}
	};

	private void sendBroadcast(Context context,String phone,String data) {
		// Broadcast receiver for game
		Intent new_intent = new Intent();
		new_intent.setAction(ACTION_SMSGAME_RECEIVED);
		// setPackage limits delivery to this app's receivers.
		new_intent.setPackage(context.getPackageName());
		new_intent.putExtra("sender", phone);
		// The +10 skips "(SMSGames)", so "(SMSGames)m4(/SMSGames)" sends "m4".
		new_intent.putExtra("content", data.substring(data.indexOf("(SMSGames)")+10,data.indexOf("(/SMSGames)")));
		context.sendBroadcast(new_intent);
	}
	
	//sending Sms
	private void sendSMS(String phoneNumber,String data,Context context){
		// Hands the text to a new SMSSender and starts it.
		SMSSender smssender=new SMSSender(phoneNumber,data,context);
		smssender.start();
	}
}
