/*
 * Shows the preference screen defined in R.xml.prefs and wires one entry, keyed
 * "buttonresetdialog", to a confirmation dialog. Confirming writes false to the flags dialog0 to
 * dialog3 in the default shared preferences; cancelling changes nothing.
 */
package com.jalronix.android.SMSGames;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        
        // The key must exist in R.xml.prefs, since the listener is attached to the result without
        // a null check.
        Preference button = findPreference("buttonresetdialog");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            public boolean onPreferenceClick(Preference preference) {
            	// The dialog body comes from a layout whose TextView is filled with the warning
            	// text before the builder uses it.
            	View alertDialogView = LayoutInflater.from(Prefs.this).inflate(R.layout.alertdialogreset, null);
                TextView text = (TextView)alertDialogView.findViewById(R.id.TextViewsurreset);
                text.setText(getApplicationContext().getString(R.string.sureresetwarning));
            	
                AlertDialog.Builder adb = new AlertDialog.Builder(Prefs.this); 
                adb.setView(alertDialogView);
                adb.setTitle(getApplicationContext().getString(R.string.resetDialog));
                adb.setIcon(android.R.drawable.ic_menu_help);
                adb.setPositiveButton(getApplicationContext().getString(R.string.resetDialog), new AlertDialog.OnClickListener() { 
                	public void onClick(DialogInterface dialog, int which) {
                		// Réinitialisation des dialogues déjà masqués
                		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                		SharedPreferences.Editor edit = pref.edit();
                		// All four flags are set to false in one editor, so they change together
                		// on commit. commit() writes synchronously and returns only after the
                		// write is done.
                		edit.putBoolean("dialog0", false);
                		edit.putBoolean("dialog1", false);
                		edit.putBoolean("dialog2", false);
                		edit.putBoolean("dialog3", false);
                		edit.commit();
                		
                	}});
        // The cancel listener is empty because pressing either button dismisses the dialog on its
        // own.
        adb.setNegativeButton(getApplicationContext().getString(android.R.string.cancel), new AlertDialog.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                    }});
        adb.show();
        
        
                // Returning true marks the click as handled.
                return true;
            }
        });
	}
}
