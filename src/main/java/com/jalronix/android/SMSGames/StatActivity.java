/*
 * Shows five stored game counters from the default shared preferences and lets the user reset
 * them. onCreate binds the five text views and fills each from an int preference, where a missing
 * key reads as 0. It also adds a win percentage beside the win count. The return button closes the
 * activity. The clear button opens a confirmation dialog: confirming writes zero into the views
 * and into all five preference keys, and cancelling leaves everything unchanged.
 */
package com.jalronix.android.SMSGames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class StatActivity extends Activity {
	TextView textnbsms;
	TextView textnbsmsrec;
	TextView textnbvic;
	TextView textnbpart;
	TextView textnbsave;
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistiques);
		Button butclr=(Button)findViewById(R.id.buttoneffacerstat);
		Button butret=(Button)findViewById(R.id.buttonretourstat);
		textnbsms=(TextView)findViewById(R.id.textnbsms);
		textnbsmsrec=(TextView)findViewById(R.id.textnbsmsrec);
		textnbvic=(TextView)findViewById(R.id.textnbvic);
		textnbpart=(TextView)findViewById(R.id.textnbpart);
		textnbsave=(TextView)findViewById(R.id.textnbsave);

		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		textnbsms.setText(String.valueOf(pref.getInt("nbsms",0)));
		textnbsmsrec.setText(String.valueOf(pref.getInt("nbsmsrec",0)));
		// The win rate is nbvic divided by nbpart in float, times 100, truncated by the int cast,
		// so 3 of 4 shows "3(75%)" and 2 of 3 shows 66. With both counts at 0 the float division
		// gives NaN, which the cast turns into 0, so a fresh install shows "0(0%)".
		textnbvic.setText(String.valueOf(pref.getInt("nbvic",0))+"("+	 String.valueOf((int)(100*((float)pref.getInt("nbvic",0)/pref.getInt("nbpart",0))))+"%)");
		textnbpart.setText(String.valueOf(pref.getInt("nbpart",0)));
		textnbsave.setText(String.valueOf(pref.getInt("nbsave",0)));
		
		butret.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			finish();
                } });
		// The click listeners below run after onCreate returns and read this field to inflate and
		// build the dialog, so it must be assigned before any click.
		context=this;
		butclr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// get alertdialogreset.xml view
            	LayoutInflater LI = LayoutInflater.from(context);
            	View alertDialogView = LI.inflate(R.layout.alertdialogreset, null);
            	// build the new AlertDialog
            	AlertDialog.Builder adb = new AlertDialog.Builder(context);
            	adb.setView(alertDialogView);
            	// title of the dialog box
            	adb.setTitle(context.getString(R.string.reinitialiser));
            	// image of the dialog box
            	adb.setIcon(android.R.drawable.ic_menu_help);
            	adb.setPositiveButton(context.getString(R.string.reinitialiser), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog,int which) {	
		            	// The views are set to zero directly rather than reread from preferences,
		            	// using the same text format as onCreate.
		            	textnbsms.setText(String.valueOf(0));
		        		textnbsmsrec.setText(String.valueOf(0));
		        		textnbvic.setText(String.valueOf(0)+"("+	 String.valueOf(0)+"%)");
		        		textnbpart.setText(String.valueOf(0));
		        		textnbsave.setText(String.valueOf(0));
		        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		        		SharedPreferences.Editor editor=pref.edit();
		        		editor.putInt("nbsms",0);
		        		editor.putInt("nbsmsrec",0);
		        		editor.putInt("nbvic", 0);
		        		editor.putInt("nbpart",0);
		        		editor.putInt("nbsave",0);
		        		// commit writes synchronously on the UI thread, so the stored counters are
		        		// already zero when the dialog closes.
		        		editor.commit();
	            	}
	            });
            	// set negative button: no message
            	adb.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog,int which) {}
            	});
            	adb.show();
                } });
	}

}
