package com.jalronix.android.SMSGames;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingSmsManager.class)
public class SmokeTest {
	@Test
	public void launches() {
		Robolectric.setupContentProvider(contacts.ContactsProvider.class, "com.android.contacts");
		SMSGamesActivity a = Robolectric.buildActivity(SMSGamesActivity.class).setup().get();
		assertEquals("Send", ((TextView) a.findViewById(R.id.textViewbut1)).getText().toString());
		TestSupport.deliver("5551234", "(SMSGames)1_5(/SMSGames)");
		System.out.println("PREFS " + android.preference.PreferenceManager.getDefaultSharedPreferences(a).getAll());
	}
}
