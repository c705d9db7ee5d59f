/*
 * Runs the main screen of an SMS game launcher: a first-launch two-page tutorial or a short intro
 * fade, then three tabs for sending an invitation, handling received invitations, and more
 * options. start() registers receivers for incoming game messages and for SMS sent and delivered
 * results, then initialise() binds the views and listeners. Invitation traffic uses short payloads
 * wrapped by sendSMS: "1_<game>" or "1_Save_<game>" invites, "2" accepts, "3" withdraws the own
 * invitation and "4" refuses. Received invitations live in default preferences as ten slots in the
 * strings "phone", "dateinvit" and "gameinvit"; actualiseinvit parses them into three parallel
 * arrays and redraws the list, and a refused or accepted slot is removed by shifting the later
 * slots down. The field state is 1 while the own invitation waits for an answer; an accepting "2"
 * from that number starts the game activity as player 2, and accepting a received invitation
 * starts it as player 1.
 */
package com.jalronix.android.SMSGames;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jalronix.android.SMSGames.BAS.BASActivity;
import com.jalronix.android.SMSGames.CHE.CHEActivity;
import com.jalronix.android.SMSGames.IAR.IARActivity;
import com.jalronix.android.SMSGames.MEM.MEMActivity;
import com.jalronix.android.SMSGames.RWG.RWGActivity;
import com.jalronix.android.SMSGames.SMS.SMSSender;
import com.jalronix.android.SMSGames.TTT.TTTActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements ViewFactory so the tutorial TextSwitcher can get its child TextViews from makeView.
 */
public class SMSGamesActivity extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * Number the invitation goes to; typed by the user, filled from the contact picker, or set
	 * from a chosen save, and disabled while an invitation is pending.
	 */
	private EditText phonenum;
	/**
	 * A single toast with a custom layout, reused for every short message; its view is cast to
	 * TextView, so the fancy_toast root must be a TextView.
	 */
	private Toast ErrorToast;

	/**
	 * Static reference set to this activity in onCreate and used by receivers, listeners and
	 * helpers for resources, preferences and views.
	 */
	public static Context context;
	private Button buttonsend;
	private LinearLayout layouth, layoutmyinvit;
	private ImageButton imgbutton, imgbutcontact;
	/**
	 * Holds the number at index 0 and the payload at index 1 of the last sendSMS call, so the SMS
	 * error dialog can retry it.
	 */
	private String[] lastsms = new String[2];
	private LinearLayout butsend, butrec, butmore, layouttuto;
	private LinearLayout tab1, tab2, tab3;
	private TextView text, butsendtext, butrectext, butmoretext;
	private ScrollView scrolltuto;
	private TextSwitcher texttuto;
	private ImageView butsendimag, butrecimag, butmoreimag;
	private Spinner choosegameinvit;
	/**
	 * Created and registered in start() and unregistered in onDestroy; they stay null if the
	 * tutorial never finishes.
	 */
	private BroadcastReceiver SMSReceiver, SMSsent, SMSdelivered;

	/**
	 * True only while onConfigurationChanged rebuilds the screen; onDestroy checks it before its
	 * cleanup.
	 */
	private boolean rotation;
	/**
	 * False between onPause and onResume, which stops ruactinvit from posting itself again.
	 */
	private boolean onscreen = true;
	/**
	 * Selected tab, 1 to 3; an intent extra "onglet" can preset it before initialise applies it.
	 */
	int position = 1;
	/**
	 * Parallel arrays of the ten invitation slots parsed from preferences; a slot whose number is
	 * "0" or whose fields read "null" is treated as empty.
	 */
	private String[] phonenuminvit = new String[10];
	private String[] dateinvit = new String[10];
	private String[] gameinvit = new String[10];
	/**
	 * Number of the invitation this device sent, compared with the sender of incoming answers.
	 */
	private String phoneinvit;
	private ViewGroup.LayoutParams param;
	/**
	 * 0 when idle, 1 while the own invitation waits for an answer; while it is not 0 the accept
	 * buttons of received invitations are disabled.
	 */
	private Integer state;
	/**
	 * savename is the chosen save entry, a game index, a separator and a number such as "5_0612",
	 * and is cleared whenever a spinner item other than Save is picked.
	 */
	private String savename, invitrejet;
	/**
	 * Number of the received invitation being accepted, held across the confirmation dialog 21 and
	 * passed to the game.
	 */
	private String tempphone;
	/**
	 * Text appended under the SMS error message in dialog 2.
	 */
	private String errordescrip;
	/**
	 * False while the tutorial shows its first page, true on the second.
	 */
	private Boolean tutopage = false;
	private boolean lastdelivered;
	private boolean error;
	/**
	 * True while the tutorial is shown; it makes onKeyDown swallow keys and onDestroy skip its
	 * cleanup.
	 */
	private Boolean ontuto = false;
	/**
	 * tempindex is the slot being accepted; yourgameinvit is the spinner position captured when
	 * sending, an index into gamename, game_images and gameclass.
	 */
	private int tempindex, yourgameinvit;
	/**
	 * True only while tab 2 is selected; ruactinvit keeps repeating only while this and onscreen
	 * are true.
	 */
	private boolean actinvit;
	/**
	 * Action of the broadcast that carries an incoming game message to SMSReceiver.
	 */
	private final String ACTION_SMSGAME_RECEIVED  = "SMSGAME received";


	 /**
	  * Spinner adapter drawing each row from gamename and game_images by position, with a help
	  * button that opens a dialog for that game.
	  */
	 public class MyAdapter extends ArrayAdapter<String> {

	        /**
	         * The objects array only sets the item count; the row content is read from the
	         * activity's arrays by position.
	         */
	        public MyAdapter(Context ctx, int txtViewResourceId, String[] objects) {
	            super(ctx, txtViewResourceId, objects);
	        }

	        @Override
	        public View getDropDownView(final int position, View cnvtView, ViewGroup prnt) {
	          // A fresh row is inflated on every call and cnvtView is ignored, so rows are never
	          // recycled.
	          View row = getLayoutInflater().inflate(R.layout.row, prnt, false);
	          LinearLayout layout = (LinearLayout) row.findViewById(R.id.layoutrow);
	          layout.setBackgroundResource(R.drawable.fontrow);

	          TextView label = (TextView)row.findViewById(R.id.gamename);
	          label.setText(gamename[position]);

	          ImageView icon = (ImageView)row.findViewById(R.id.image);
	          icon.setImageResource(game_images[position]);
	          
	          ImageView but = (ImageView)row.findViewById(R.id.imageButtonrow);
	          // Positions 0 (the prompt) and 1 (suggest the app) have no help, so their button is
	          // hidden.
	          if(position<2)
	        	  but.setVisibility(View.GONE);
              else
      	        but.setOnClickListener(new View.OnClickListener() {
      	          @Override
      	          public void onClick(View v) {
                      // Help dialogs use ids 50 above the position, e.g. TicTacToe at position 3
                      // opens dialog 53, handled in the id>50 branch of onCreateDialog.
                      showDialog(position+50);
      	          }
      	    	});
	          
	          return row;
	        }

	        @Override
	        public View getView(int position, View cnvtView, ViewGroup prnt) {
	          // The closed spinner shows the same row as the drop-down list but without the
	          // fontrow background.
	          return getCustomView(position, cnvtView, prnt);
	        }

	        public View getCustomView(final int position, View cnvtView, ViewGroup prnt) {
	          View row = getLayoutInflater().inflate(R.layout.row, prnt, false);
	          TextView label = (TextView)row.findViewById(R.id.gamename);
	          label.setText(gamename[position]);

	          ImageView icon = (ImageView)row.findViewById(R.id.image);
	          icon.setImageResource(game_images[position]);
	          
	          ImageView but = (ImageView)row.findViewById(R.id.imageButtonrow);
	          if(position<2)
	        	  but.setVisibility(View.GONE);
              else
      	        but.setOnClickListener(new View.OnClickListener() {
      	          @Override
      	          public void onClick(View v) {
                      showDialog(position+50);
      	          }
      	    	});

	          return row;
	        }
	    }

    /**
     * Index 0 is the prompt, 1 suggests the app, 2 loads a save and 3 to 8 are games; onCreate
     * replaces every entry except 3 and 8 with a localized string.
     */
    private String[] gamename = { "Choose a game", ">Your friend haven't this app", ">Save", "TicTacToe", "War Game", "4 in a Row", "BattleShips", "Chess", "Memory" };
	/**
	 * Parallel to gamename; an invitation's game number indexes this to pick its icon.
	 */
	private int[] game_images = { R.drawable.icone_ga, R.drawable.icone_suggerer, R.drawable.icone_sauvegarde, R.drawable.icone_ttt,
	                                    R.drawable.icone_soldat, R.drawable.icone_iar, R.drawable.icone_bas, R.drawable.icone_che, R.drawable.icone_mem };
	/**
	 * Parallel to gamename; entries 0 to 2 are null because they are not games, and for Save the
	 * game index is read from the savename prefix instead.
	 */
	private Class<?>[] gameclass={null, null, null, TTTActivity.class, RWGActivity.class,
                                    IARActivity.class, BASActivity.class,
                                    CHEActivity.class, MEMActivity.class};

	/**
	 * Sets up the screen: reads the starting tab, localizes names, builds the toast, then shows
	 * either the tutorial or the intro and main screen.
	 */
	@Override
	public void onCreate(Bundle icicle) {//debut de l'activité principale
		super.onCreate(icicle);
		setContentView(R.layout.main);

		// An "onglet" extra selects the tab to open; without it tab 1 is used.
		Bundle objetbunble  = this.getIntent().getExtras();
		if(objetbunble != null)
			if(objetbunble.containsKey("onglet"))
				position=getIntent().getIntExtra("onglet",1);

		// Must be set before the getString calls below, which go through context.
		context = this;

		gamename[0]=context.getString(R.string.Chgame);
		gamename[1]=context.getString(R.string.friendhavent);
		gamename[2]=context.getString(R.string.Save);
		gamename[4]=context.getString(R.string.rwg);
		gamename[5]=context.getString(R.string.inarow);
		gamename[6]=context.getString(R.string.bas);
		gamename[7]=context.getString(R.string.che);
		invitrejet=context.getString(R.string.invitrejet);


		state=0;
		// Opening the app clears the invitation notification.
		deleteNotification(context);

		// The toast gets a custom inflated view with a dialog-box background, shown at the bottom
		// for the long duration.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fancyToast = inflater.inflate(R.layout.fancy_toast, null);
		fancyToast.setBackgroundResource(R.drawable.boite_dialogue);
		ErrorToast= new Toast(context);
		ErrorToast.setGravity(Gravity.BOTTOM, 0, 0);
		ErrorToast.setDuration(Toast.LENGTH_LONG);
		ErrorToast.setView(fancyToast);
		((TextView) ErrorToast.getView()).setBackgroundResource(R.drawable.boite_dialogue);

	    final SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(context);
	    // "firstlaunch" is true until the user finishes the tutorial.
	    boolean firstlaunc = pref2.getBoolean("firstlaunch", true);

	    // On first launch only the tutorial is set up; receivers and the main screen wait until
	    // the tutorial button calls start().
	    if(firstlaunc){
	    	ontuto=true;
			layouttuto =(LinearLayout) findViewById(R.id.layouttuto);
	    	layouttuto.setVisibility(View.VISIBLE);
			scrolltuto =(ScrollView) findViewById(R.id.scrollView2);

			texttuto = (TextSwitcher) findViewById(R.id.textSwitchertuto);
			texttuto.setFactory(this);

			// Tutorial pages slide in from the left and out to the right when the text changes.
			Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
			Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			texttuto.setInAnimation(in);
			texttuto.setOutAnimation(out);
			texttuto.setCurrentText(context.getString(R.string.tuto1));

			findViewById(R.id.buttontuto).setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	// The first press shows page two and scrolls back to its top; the second hides
		        	// the tutorial, stores firstlaunch as false and starts the app.
		        	if(!tutopage){
		        		tutopage=true;
		        		texttuto.setText(context.getString(R.string.tuto2));
		        		scrolltuto.fullScroll(ScrollView.FOCUS_UP);
		        	}
		        	else{
		        		layouttuto.setVisibility(View.GONE);

		        		SharedPreferences.Editor editor = pref2.edit();
		        		editor.putBoolean("firstlaunch", false);
		        		// Committed before start() so an early exit still skips the tutorial next
		        		// time.
		        		editor.commit();

		        		start();
		        	}
		          }
		    });
	    }
	    else{
	    	// The intro overlay is shown at once and ruintro fades it out after 1.5 seconds while
	    	// start() builds the screen under it.
	    	View intro =this.findViewById(R.id.viewmaintemp);
	    	intro.setVisibility(View.VISIBLE);
	    	intro.postDelayed(ruintro, 1500);
	    	start();
	    }

	}//fin de l'initialisation de l'activité

	/**
	 * Called by setFactory to create the TextViews the switcher alternates between, in medium text
	 * and the app's red color.
	 */
	@Override
	public View makeView(){// le textswitcher pour les textes du tuto
		TextView t= new TextView(this);
		t.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		t.setTextColor(getResources().getColor(R.color.rougefond));
		return t;
	}

	/**
	 * Registers the three receivers and then builds the main screen; it runs once, from onCreate
	 * or from the tutorial button.
	 */
	private void start(){//ce qu'il se passe en dehors du tuto
		ontuto=false;

		// Handles an incoming game message with extras "content" (the payload) and "sender"; the
		// invitation list is redrawn first so a newly stored invitation appears.
		SMSReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
			   Bundle bundle = intent.getExtras();
			   if (bundle != null) {
			    String data = bundle.getString("content");
			    String phonenumber = bundle.getString("sender");
			    actualiseinvit();

			    // An invitation payload starts with "1", e.g. "1_3", so the received-invitations
			    // tab is brought forward.
			    if(data.substring(0,1).contentEquals("1"))
			    	setposition(2);

			    // Single-character payloads are answers and count only while state is 1 and the
			    // sender matches phoneinvit; PhoneNumberUtils.compare lets formatting differences
			    // match.
			    if(data.length()==1){
			        // "2" means accepted: the UI is unlocked, then the chosen game starts as
			        // player 2 with the peer's number and the save name.
			        if(state==1 && data.contentEquals("2") && PhoneNumberUtils.compare(phonenumber, phoneinvit)){
			        	state=0;
	        			layoutmyinvit.removeAllViews();
			        	buttonsend.setVisibility(View.VISIBLE);
			        	actualiseinvit();
			        	phonenum.setEnabled(true);
			        	imgbutcontact.setEnabled(true);
			        	choosegameinvit.setEnabled(true);
						Bundle objetbunble = new Bundle();
						objetbunble.putString("num", phonenumber);//le num de la personne invite
						objetbunble.putInt("player", 2);
						objetbunble.putString("savename", savename);
		        		// For a save, the game index is the part of savename before "_", e.g.
		        		// "5_0612" gives 5 and starts IARActivity.
		        		if(yourgameinvit==2)
		        			yourgameinvit=Integer.parseInt(savename.substring(0, savename.indexOf("_")));
						Intent intentt = new Intent(SMSGamesActivity.this, gameclass[yourgameinvit]);
						intentt.putExtras(objetbunble);
						startActivity(intentt);
						if(choosegameinvit.getSelectedItemId()==2)//after savename is used: the selection resets it
							choosegameinvit.setSelection(0);
			    	}
			    	// "4" means refused: the waiting row is removed, the rejection text is shown
			    	// in the toast and the send controls are unlocked.
			    	if(data.contentEquals("4") && state==1 && PhoneNumberUtils.compare(phonenumber, phoneinvit)){
			    		layoutmyinvit.removeAllViews();
			    		((TextView) ErrorToast.getView()).setText(invitrejet);
			        	ErrorToast.show();
						state=0;
			        	buttonsend.setVisibility(View.VISIBLE);
			        	phonenum.setEnabled(true);
			        	imgbutcontact.setEnabled(true);
			        	choosegameinvit.setEnabled(true);
						if(choosegameinvit.getSelectedItemId()==2)
							choosegameinvit.setSelection(0);
			    	}
			   }
			  }
			 }


		};

		IntentFilter intfilt = new IntentFilter();
		intfilt.addAction(ACTION_SMSGAME_RECEIVED);
		// Priority 998 orders this receiver relative to other receivers of the same ordered
		// broadcast.
		intfilt.setPriority(998);
		registerReceiver(this.SMSReceiver, intfilt);


		//---when the SMS has been sent---
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		context.registerReceiver(SMSsent=new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context arg0, Intent arg1) {
		        // getResultCode carries the outcome the SMS system reported for a sent message; OK
		        // is ignored and the four listed errors set a description and open dialog 2.
		        switch (getResultCode())
		        {
		            case Activity.RESULT_OK:{
		                break;
		            }
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:{
		            	errordescrip="Generic failure";
		      		  	showDialog(2);
		                break;
		            }
		            case SmsManager.RESULT_ERROR_RADIO_OFF:{
		            	errordescrip="Radio off";
		      		  	showDialog(2);
		                break;
		            }
		            case SmsManager.RESULT_ERROR_NULL_PDU:{
		            	errordescrip="Null PDU";
		      		  	showDialog(2);
		                break;
		            }
		            case SmsManager.RESULT_ERROR_NO_SERVICE:{
		            	errordescrip="No service";
		      		  	showDialog(2);
		                break;
		            }
		        }
		    }
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		context.registerReceiver(SMSdelivered=new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context arg0, Intent arg1) {
		        // A delivery report with RESULT_OK sets lastdelivered; RESULT_CANCELED opens
		        // dialog 2 with an empty description.
		        switch (getResultCode())
		        {
		            case Activity.RESULT_OK:{
		                lastdelivered=true;
		                break;
		            }
		            case Activity.RESULT_CANCELED:{
		            	errordescrip="";
		      		  	showDialog(2);
		                break;
		            }

		        }
		    }
		}, new IntentFilter(DELIVERED));


		// The main screen is bound only after the receivers exist.
		initialise();
	}//end of start()

	/**
	 * Clearing onscreen makes the invitation polling stop after its next run.
	 */
	@Override
	public void onPause() {//sortie de l'activité
		super.onPause();
		onscreen=false;
	}

	/**
	 * Returning to the received tab restarts polling and clears the notification.
	 */
	@Override
	public void onResume() {//retour à l'activité
		super.onResume();
		onscreen=true;
		if(position==2){
			// tab2 is still null while the tutorial is shown, because initialise has not run; the
			// catch absorbs that case.
			try{tab2.postDelayed(ruactinvit, 1);}	catch(Exception e){}
			deleteNotification(context);
		}
	}

	/**
	 * Binds every view field and listener of layout main; it runs from start() and again after
	 * each rotation, so the fields always point to the current layout.
	 */
	private void initialise(){//Initialisation de l'écran principal
		// The Roboto-Light font comes from the app's assets and is applied to the headings and tab
		// labels.
		Typeface font=Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");

		butsend = (LinearLayout)findViewById(R.id.linearLayoutbut1);
		butrec= (LinearLayout)findViewById(R.id.linearLayoutbut2);
		butmore = (LinearLayout)findViewById(R.id.linearLayoutbut3);

		((TextView) findViewById(R.id.textchoosegame)).setTypeface(font);
		((TextView) findViewById(R.id.textchooseplayer)).setTypeface(font);

		butsendtext = (TextView)findViewById(R.id.textViewbut1);
		butrectext = (TextView)findViewById(R.id.textViewbut2);
		butmoretext = (TextView)findViewById(R.id.textViewbut3);
		butsendtext.setTypeface(font);
		butrectext.setTypeface(font);
		butmoretext.setTypeface(font);
		butsendimag = (ImageView)findViewById(R.id.imageViewbut1);
		butrecimag = (ImageView)findViewById(R.id.imageViewbut2);
		butmoreimag = (ImageView)findViewById(R.id.imageViewbut3);

		tab1 = (LinearLayout)findViewById(R.id.tab1);
		tab2 = (LinearLayout)findViewById(R.id.tab2);
		tab3 = (LinearLayout)findViewById(R.id.tab3);

		// Applies a tab preset by the intent or kept across a rotation; tab 1 is the layout
		// default.
		if(position!=1)
			setposition(position);

		butsend.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  setposition(1);
	          }
	    });

		butrec.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  // Opening the received tab also clears the invitation notification.
	        	  setposition(2);
		          deleteNotification(context);
	          }
	    });

		butmore.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  setposition(3);
	          }
	    });
		layoutmyinvit = (LinearLayout)findViewById(R.id.Layoutmyinvit);
		layouth = (LinearLayout)findViewById(R.id.linearLayoutinvit);
		phonenum = (EditText)findViewById(R.id.editTextphonenum);
		imgbutcontact = (ImageButton)findViewById(R.id.imageButtoncontact);
		buttonsend = (Button)findViewById(R.id.buttoninvit);

		choosegameinvit = (Spinner)findViewById(R.id.spinnergameinvit);
	    // The adapter is backed by gamename, so spinner positions equal indices into gamename,
	    // game_images and gameclass.
	    choosegameinvit.setAdapter(new MyAdapter(this, R.layout.row, gamename));
	    choosegameinvit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Choosing Save opens the save chooser (dialog 10) and locks the number field,
				// since the number comes from the save; any other choice clears savename and
				// unlocks it.
				if(arg2==2){
					showDialog(10);
					phonenum.setEnabled(false);
			    	imgbutcontact.setEnabled(false);
				}
				else{
					savename="";
					phonenum.setEnabled(true);
			    	imgbutcontact.setEnabled(true);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
		});


		// The list is drawn now, and ruactinvit runs after one second; it reposts itself only if
		// tab 2 is active and the screen visible.
		actualiseinvit();
		tab2.postDelayed(ruactinvit, 1000);

        imgbutcontact.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
                      // From API 23 on, READ_CONTACTS must be granted at runtime before the picker
                      // opens; older versions open it directly.
                      if (Build.VERSION.SDK_INT >= 23) {
                          // Marshmallow+
                          if (ContextCompat.checkSelfPermission(SMSGamesActivity.this, permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                              //la permission n'a pas encore acceptée

                              if (ActivityCompat.shouldShowRequestPermissionRationale(SMSGamesActivity.this, permission.READ_CONTACTS)) {
                                  //l'utilisateur a réfusé la permission une fois, on symopathise
                                  AlertDialog.Builder builder = new AlertDialog.Builder(SMSGamesActivity.this);
                                  builder.setTitle("Contacts access needed");
                                  builder.setPositiveButton(android.R.string.ok, null);
                                  builder.setMessage("please confirm Contacts access");
                                  builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                      @TargetApi(Build.VERSION_CODES.M)
                                      @Override
                                      public void onDismiss(DialogInterface dialog) {

                                          requestPermissions(new String[]{permission.READ_CONTACTS}
                                                  , PERMISSION_REQUEST_CONTACT);
                                      }
                                  });
                                  builder.show();
                              }
                              //demande de la permission
                              else {
                                  // onRequestPermissionsResult receives the answer under
                                  // PERMISSION_REQUEST_CONTACT and opens the picker if it was
                                  // granted.
                                  ActivityCompat.requestPermissions(SMSGamesActivity.this,new String[]{permission.READ_CONTACTS},PERMISSION_REQUEST_CONTACT);
                              }

                          }
                          else
                          {	  //la permission a déjà été acceptée
							  getContact();
                          }
                      }
                      // pre-Marshmallow
                      else {
						  getContact();
                      }
          }




      });

		findViewById(R.id.buttonrejectall).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  // Sends refusal "4" to every slot whose number is neither "0" nor "null", then
	        	  // writes the empty template.
	        	  for(int i=0; i<phonenuminvit.length; i++){
	        		  if(!phonenuminvit[i].contentEquals("0") && !phonenuminvit[i].contentEquals("null"))
		            		sendSMS(phonenuminvit[i],"4");
	        	  }
	        	  SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				  SharedPreferences.Editor editor = setting.edit();
	        	  // The template stores "0" in every slot: slot i is written as "i:" followed by
	        	  // its value, and "10:" ends the string.
	        	  editor.putString("phone", "0:01:02:03:04:05:06:07:08:09:010:");
					editor.putString("dateinvit", "0:01:02:03:04:05:06:07:08:09:010:");
					editor.commit();
					// Only phone and dateinvit are reset; an empty phone value is enough for
					// actualiseinvit to skip a slot.
					actualiseinvit();
	          }
	    });

		findViewById(R.id.imageButtonshare).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  partager();
	          }
	    });

		findViewById(R.id.imageButtonhelp).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
				  Intent intentt = new Intent(SMSGamesActivity.this, HelpActivity.class);
				  startActivity(intentt);

	          }
	    });

		findViewById(R.id.imageButtonprefe).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
					Intent i =new Intent(SMSGamesActivity.this, Prefs.class);
					startActivity(i);
	          }
	    });

		findViewById(R.id.imageButtonstat).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
					Intent intent =new Intent(SMSGamesActivity.this, StatActivity.class);
					startActivity(intent);
	          }
	    });

		// Captures the number and spinner position, then sends at once if the user ticked "do not
		// ask again" in dialog 20 (stored as "dialog0"), otherwise asks for confirmation.
		buttonsend.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  phoneinvit=phonenum.getText().toString();
	        	  yourgameinvit=choosegameinvit.getSelectedItemPosition();
	        	  if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialog0", false))
	        		  sendinvit();
	        	  else
	        		  showDialog(20);
	          }
	    });

	}//fin de l'initialisation

    /**
     * Opens the contacts picker; the chosen contact arrives in onActivityResult.
     */
    private void getContact (){
		Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 1);
	}

/**
 * Sends the invitation for yourgameinvit to phoneinvit and, for a real game or save, switches to
 * the waiting state with a cancel button.
 */
private void sendinvit(){
	boolean notagame=false;
			// Position 1 is not a game: two plain SMS, a localized recommendation and the store
			// link, are sent without the game wrapper and state is left unchanged.
			if(yourgameinvit==1)
				notagame=true;
			if (notagame) {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(phoneinvit, null, context.getString(R.string.conseiltelecharge), null, null);
				sms.sendTextMessage(phoneinvit, null, "http://play.google.com/store/apps/details?id=com.jalronix.android.SMSGames", null, null);
				((TextView) ErrorToast.getView()).setText(context.getString(R.string.suggesend));
				ErrorToast.show();
			}
			else{
			// A save invitation carries its game index, e.g. savename "7_0612" sends "1_Save_7"; a
			// normal one sends the position, e.g. TicTacToe gives "1_3".
			if(yourgameinvit==2)
				sendSMS(phoneinvit,"1_Save_"+savename.substring(0, savename.indexOf("_")));//le 1 pour l'invitation
			else
				sendSMS(phoneinvit,"1_"+yourgameinvit);//le 1 pour l'invitation
			// state is set before actualiseinvit so the redrawn accept buttons come out disabled.
			state=1;
			buttonsend.setVisibility(View.GONE);
			actualiseinvit();
        	phonenum.setEnabled(false);
	    	imgbutcontact.setEnabled(false);
	    	choosegameinvit.setEnabled(false);


	    	// The waiting row shows the contact name (or the number if none is found) and a button
	    	// that withdraws the invitation.
	    	layoutmyinvit.removeAllViews();
	    	param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			text = new TextView(context);
			text.setText(getString(R.string.waitinganswer)+" "+searchcontact(context, phoneinvit)+" ...");
			text.setLayoutParams(param);
			text.setTextColor(getResources().getColor(R.color.beige));
			layoutmyinvit.addView(text);
			param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
			imgbutton = new ImageButton(context);
			imgbutton.setLayoutParams(param);
			imgbutton.setBackgroundResource(R.drawable.mybutton);
			imgbutton.setImageResource(R.drawable.declinaison);
			imgbutton.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        		// Withdrawal sends "3", returns to state 0, unlocks the controls and
		        		// resets the spinner if Save was chosen.
		        		sendSMS(phoneinvit,"3");//le 3 pour le refus d'invitation
		        		state=0;
		        		layoutmyinvit.removeAllViews();
		        		actualiseinvit();
		        		buttonsend.setVisibility(View.VISIBLE);
			        	phonenum.setEnabled(true);
				    	imgbutcontact.setEnabled(true);
				    	choosegameinvit.setEnabled(true);
						if(choosegameinvit.getSelectedItemId()==2)
							choosegameinvit.setSelection(0);
		          }
		    });
			layoutmyinvit.addView(imgbutton);
			}
}

/**
 * Removes a save from the "saves" preferences: its entry in "listsave" and its own key.
 */
static void deletesave(Context context, String name){//suppresion d'une sauvegarde
	SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
	String ls = pref.getString("listsave", "");

	SharedPreferences.Editor editor = pref.edit();

	// Cuts the first occurrence of name plus the following ";", e.g. "3_06;7_07;" with name "3_06"
	// becomes "7_07;".
	editor.putString("listsave", ls.substring(0, ls.indexOf(name))+ls.substring(ls.indexOf(name)+name.length()+1));
	editor.remove(name);
	editor.commit();
}

/**
 * Records the message for a retry, then sends the payload wrapped in "(SMSGames)" and
 * "(/SMSGames)" through an SMSSender.
 */
private void sendSMS(String phoneNumber, String data)
{
	lastsms[0]=phoneNumber;
	lastsms[1]=data;
	SMSSender smssender=new SMSSender(phoneNumber, "(SMSGames)"+data+"(/SMSGames)", context);
	smssender.start();

}

/**
 * Rebuilds the received list from preferences: parses the ten slots into the arrays and adds a row
 * for each non-empty slot, or a "no invitations" text.
 */
private void actualiseinvit(){//mise à jour de la liste d'invitations
	layouth.removeAllViews();
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    // Missing keys read as the all-empty template, so a fresh install shows no invitations.
    String listphone = settings.getString("phone", "0:01:02:03:04:05:06:07:08:09:010:");
    String listdate = settings.getString("dateinvit", "0:01:02:03:04:05:06:07:08:09:010:");
    String listgame = settings.getString("gameinvit", "0:01:02:03:04:05:06:07:08:09:010:");

    boolean temp=false;
    for(int i=0;i<10;i++){
        // A value runs from two characters after "i:" up to "i+1:"; with the template, slot 0 is
        // the text between positions 2 and 3, "0", and the last slot ends at "10:". The +2 assumes
        // a one-digit index.
        String sub=listphone.substring(listphone.indexOf(String.valueOf(i)+":")+2, listphone.indexOf(String.valueOf(i+1)+":"));
        phonenuminvit[i]=sub;

        String sub2=listdate.substring(listdate.indexOf(String.valueOf(i)+":")+2, listdate.indexOf(String.valueOf(i+1)+":"));
        dateinvit[i]=sub2;

        String sub3=listgame.substring(listgame.indexOf(String.valueOf(i)+":")+2, listgame.indexOf(String.valueOf(i+1)+":"));
        gameinvit[i]=sub3;

        if(sub!=null && sub2!=null && sub3!=null)
         if(!sub.contentEquals("null") && !sub2.contentEquals("null") && !sub3.contentEquals("null") && !sub.contentEquals("0")){
        	// addinvite takes the slot number counted from 1.
        	addinvite(i+1);
        	temp=true;
         }
	}
    if(!temp){
		text = new TextView(context);
		text.setText(context.getString(R.string.Noinvit));
		param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(param);
		text.setPadding(3,10,3,10);
		text.setTextColor(getResources().getColor(R.color.beige));
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		layouth.addView(text);
    }

}

/**
 * Looks the number up in the contacts provider and returns the first match's display name, or the
 * number unchanged when nothing matches.
 */
public String searchcontact(Context context, String number) throws SQLException{
    String[] projection = new String[] {
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.NUMBER
    };

    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number));
    Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);

    if(c.getCount()!=0){
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        number=name;
    }
    c.close();
    return number;
}

/**
 * Adds one received-invitation row for slot num-1: game icon, contact name, accept and refuse
 * buttons, and the elapsed-time text.
 */
private void addinvite(final Integer num) {//ajout d'une invitation

	param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	LinearLayout layoutv = new LinearLayout(context);
	layoutv.setLayoutParams(param);
	layoutv.setPadding(0, 1, 0, 20);
	layouth.addView(layoutv);

	ImageView image = new ImageView(context);
	try{
		// A save invitation is stored as "Save_<game>"; substring(5) yields the game index and the
		// icon is that game's image with the save icon drawn over it. Any parse failure leaves the
		// icon empty.
		if(gameinvit[num-1].contains("Save")){
			String game = gameinvit[num-1].substring(5);
			Bitmap bittemp1 = BitmapFactory.decodeResource(getResources(), game_images[Integer.parseInt(game)]);
			Bitmap bittemp2 = BitmapFactory.decodeResource(getResources(), R.drawable.icone_sauvegarde);
			image.setImageBitmap(overlay(bittemp1,bittemp2));
		}
		else
			image.setImageResource(game_images[Integer.parseInt(gameinvit[num-1])]);
	}catch(Exception e){}
	image.setPadding(2, 2, 2, 2);
	image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.3f));
	image.setScaleType(ScaleType.CENTER_INSIDE);
	layoutv.addView(image);


	text = new TextView(context);text.setText(searchcontact(context, phonenuminvit[num-1]));
	param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
	text.setLayoutParams(param);
	text.setTextColor(getResources().getColor(R.color.beige));
	text.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	layoutv.addView(text);
	param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);


	imgbutton = new ImageButton(context);
	imgbutton.setLayoutParams(param);
	imgbutton.setImageResource(R.drawable.validation);
	imgbutton.setBackgroundResource(R.drawable.mybutton);
	// The button reads its slot back from the content description when clicked.
	imgbutton.setContentDescription(String.valueOf(num-1));//on met l'index de l'invitation dans la description du bouton
	imgbutton.setOnClickListener(new View.OnClickListener() {//acceptation d'une invitation
        @Override
        public void onClick(View v) {
        	// Stores the number and slot for acceptinvit, then accepts at once if "dialog1" (the
        	// checkbox of dialog 21) is set, otherwise asks first.
        	tempphone=phonenuminvit[Integer.parseInt((String) v.getContentDescription())];
        	tempindex=Integer.parseInt((String) v.getContentDescription());
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			if(settings.getBoolean("dialog1", false))
				acceptinvit();
			else
				showDialog(21);
        }
    });
	// Accepting is blocked while the own invitation is pending.
	if(state!=0)
		imgbutton.setEnabled(false);
	layoutv.addView(imgbutton);

	imgbutton = new ImageButton(context);
	imgbutton.setLayoutParams(param);
	imgbutton.setImageResource(R.drawable.declinaison);
	imgbutton.setBackgroundResource(R.drawable.mybutton);
	imgbutton.setContentDescription(String.valueOf(num-1));//on met l'index de l'invitation dans la description du bouton
	imgbutton.setOnClickListener(new View.OnClickListener() {//refus d'une invitation
        @Override
        public void onClick(View v) {
      		// Sends refusal "4", then removes the slot from the three stored strings.
      		sendSMS(phonenuminvit[Integer.parseInt((String) v.getContentDescription())],"4");//le 4 pour le refus d'une invitation

	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		    String listphone = settings.getString("phone", "0:01:02:03:04:05:06:07:08:09:010:");
		    String listdate = settings.getString("dateinvit", "0:01:02:03:04:05:06:07:08:09:010:");
		    String listgame = settings.getString("gameinvit", "0:01:02:03:04:05:06:07:08:09:010:");

			// Re-parses the stored strings, writing every slot after the refused one one index
			// lower. Refusing slot 2: slots 0 to 2 keep their index, slot 3 overwrites index 2 and
			// so on up to slot 9 at index 8.
			int temp=0;
		    for(int i=0;i<10;i++){
		        String sub=listphone.substring(listphone.indexOf(String.valueOf(i)+":")+2, listphone.indexOf(String.valueOf(i+1)+":"));
		        phonenuminvit[i+temp]=sub;
		        String sub2=listdate.substring(listdate.indexOf(String.valueOf(i)+":")+2, listdate.indexOf(String.valueOf(i+1)+":"));
		        dateinvit[i+temp]=sub2;
		        String sub3=listgame.substring(listgame.indexOf(String.valueOf(i)+":")+2, listgame.indexOf(String.valueOf(i+1)+":"));
		        gameinvit[i+temp]=sub3;

		        // temp changes only after the refused slot has been written, so it is the next
		        // slot that overwrites it.
		        if(i==Integer.parseInt((String) v.getContentDescription()))
		        	temp=-1;
			}
			phonenuminvit[9]=dateinvit[9]=gameinvit[9]="0";//the last slot moved down or was this one

			String listphonemodif="";
			String listdatemodif="";
			String listgamemodif="";
			for(int i=0;i<10;i++){
				// Empty values become "0" so the rebuilt string keeps the "i:value" form that the
				// parser expects.
				if(phonenuminvit[i].length()==0)
					phonenuminvit[i]="0";
				if(dateinvit[i].length()==0)
					dateinvit[i]="0";
				if(gameinvit[i].length()==0)
					gameinvit[i]="0";

				listphonemodif=listphonemodif+String.valueOf(i)+":"+phonenuminvit[i];
				listdatemodif=listdatemodif+String.valueOf(i)+":"+dateinvit[i];
				listgamemodif=listgamemodif+String.valueOf(i)+":"+gameinvit[i];
			}
			 // The "10:" end marker is needed because the parse of slot 9 searches for it.
			 listphonemodif=listphonemodif+"10:";
			 listdatemodif=listdatemodif+"10:";
			 listgamemodif=listgamemodif+"10:";

			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = setting.edit();
			 editor.putString("phone", listphonemodif);
			 editor.putString("dateinvit",listdatemodif);
			 editor.putString("gameinvit",listgamemodif);
			 editor.commit();
			 actualiseinvit();
        }
    });
	layoutv.addView(imgbutton);

	// The stored value is multiplied by 1000 and subtracted from the current time in milliseconds,
	// and the result is formatted as a GMT time of day. If that difference is 125000 ms, "kk"
	// gives 24 and the text reads "02m05s".
	if(!dateinvit[num-1].equals("0"))
		try{
			text = new TextView(context);
			long now= System.currentTimeMillis();
			long temp=Long.parseLong(dateinvit[num-1]);
			Date date=new Date(now-(temp*1000));
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("kk");
			dateFormat1.setTimeZone(TimeZone.getTimeZone("gmt"));
			SimpleDateFormat dateFormat11;

			// "kk" counts hours from 1 to 24, so the first hour prints as 24; both values drop the
			// hour part.
			if(Integer.parseInt(dateFormat1.format(date))==0 || Integer.parseInt(dateFormat1.format(date))==24)
				dateFormat11 = new SimpleDateFormat("mm'm'ss's'");
			else
				dateFormat11 = new SimpleDateFormat("kk'h'mm'm'ss's'");
			dateFormat11.setTimeZone(TimeZone.getTimeZone("gmt"));

			text.setText(dateFormat11.format(date));
			param = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			text.setLayoutParams(param);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(getResources().getColor(R.color.beige));
			layoutv.addView(text);
			}catch(Exception e){}

}

/**
 * Accepts the invitation in slot tempindex: sends "2", removes the slot as a refusal does, then
 * starts the game as player 1.
 */
private void acceptinvit(){

	    sendSMS(phonenuminvit[tempindex],"2");//le 2 pour l'acceptation d'invitation
	    deleteNotification(context);

	    // The game is read before the shift below overwrites the slot.
	    String tempgame = gameinvit[tempindex];

	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		    String listphone = settings.getString("phone", "0:01:02:03:04:05:06:07:08:09:010:");
		    String listdate = settings.getString("dateinvit", "0:01:02:03:04:05:06:07:08:09:010:");
		    String listgame = settings.getString("gameinvit", "0:01:02:03:04:05:06:07:08:09:010:");

			int temp=0;
		    for(int i=0;i<10;i++){
		        String sub=listphone.substring(listphone.indexOf(String.valueOf(i)+":")+2, listphone.indexOf(String.valueOf(i+1)+":"));
		        phonenuminvit[i+temp]=sub;
		        String sub2=listdate.substring(listdate.indexOf(String.valueOf(i)+":")+2, listdate.indexOf(String.valueOf(i+1)+":"));
		        dateinvit[i+temp]=sub2;
		        String sub3=listgame.substring(listgame.indexOf(String.valueOf(i)+":")+2, listgame.indexOf(String.valueOf(i+1)+":"));
		        gameinvit[i+temp]=sub3;

		        // Same down-shift as the refuse button, keyed on tempindex.
		        if(i==tempindex)
		        	temp=-1;
			}
			phonenuminvit[9]=dateinvit[9]=gameinvit[9]="0";//the last slot moved down or was this one

			String listphonemodif="";
			String listdatemodif="";
			String listgamemodif="";
			for(int i=0;i<10;i++){
				if(phonenuminvit[i].length()==0)
					phonenuminvit[i]="0";
				if(dateinvit[i].length()==0)
					dateinvit[i]="0";
				if(gameinvit[i].length()==0)
					gameinvit[i]="0";

				listphonemodif=listphonemodif+String.valueOf(i)+":"+phonenuminvit[i];
				listdatemodif=listdatemodif+String.valueOf(i)+":"+dateinvit[i];
				listgamemodif=listgamemodif+String.valueOf(i)+":"+gameinvit[i];
			}
			 listphonemodif=listphonemodif+"10:";
			 listdatemodif=listdatemodif+"10:";
			 listgamemodif=listgamemodif+"10:";

			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = setting.edit();
			 editor.putString("phone", listphonemodif);
			 editor.putString("dateinvit",listdatemodif);
			 editor.putString("gameinvit",listgamemodif);
			 editor.commit();
			 actualiseinvit();

			Bundle objetbunble = new Bundle();
			objetbunble.putString("num", tempphone);//le num de la personne invite
			objetbunble.putInt("player", 1);
			objetbunble.putInt("coup", 0);

			// A save invitation passes savename "recep" to the game and drops the "Save_" prefix,
			// e.g. "Save_7" starts CHEActivity.
			if(tempgame.contains("Save_")){
				objetbunble.putString("savename", "recep");
				tempgame = tempgame.substring(5);
			}
			// imgbutton is the last button built, and its context is the activity; the new task
			// flag is set on the intent.
			Intent intent = new Intent(imgbutton.getContext(), gameclass[Integer.parseInt(tempgame)]);
			intent.putExtras(objetbunble);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			imgbutton.getContext().startActivity(intent);

}

	/**
	 * Request code that ties the contacts permission request to its answer in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CONTACT = 124; //code de la demande de permission des contacts

	/**
	 * Cancels the app's invitation notification by its fixed id.
	 */
	private void deleteNotification(Context context) {//suppresion de la notification

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(31880);
	}

    /**
     * If the contacts permission is granted the picker opens; if it is refused or the request is
     * cancelled (empty results), a toast says so.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions,int[] grantResults){
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CONTACT:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
					getContact();
                } else
                {
                    Toast.makeText(this,"No permission for contacts",Toast.LENGTH_LONG).show();
                }}
        }
    }

	/**
	 * Any RESULT_OK result is treated as a contact pick: reads the contact's id and whether it has
	 * a phone, then puts its first phone number into the number field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//contacte contactphone

		  if (resultCode == RESULT_OK) {
		    Uri contactData = data.getData();
		    Cursor c =  managedQuery(contactData, null, null, null, null);
		    if (c.moveToFirst()) {
		      String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

		      String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

		      if (hasPhone.equalsIgnoreCase("1")) {
		       Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
		       phones.moveToFirst();
		       // "data1" is the column name under which the contacts provider stores a phone row's
		       // number.
		       String cNumber = phones.getString(phones.getColumnIndex("data1"));
		       phones.close();
		       showSelectedNumber(0,
		         cNumber);
		      }
		    }
		  }
	}
	  /**
	   * Writes the number into the entry field; type is not used.
	   */
	  public void showSelectedNumber(int type, String number) {

		  phonenum.setText(number);
	}

	/**
	 * On a real exit, refuses every pending received invitation, withdraws the own one, clears the
	 * stored invitations and unregisters the receivers.
	 */
	@Override
	protected void onDestroy() {//fin de l'app
		super.onDestroy();
		if(!rotation && !ontuto){//the tutorial has loaded and registered nothing yet
		  for(int i=0; i<phonenuminvit.length; i++){
			  if(!phonenuminvit[i].contentEquals("0") && !phonenuminvit[i].contentEquals("null"))
        		sendSMS(phonenuminvit[i],"4");//on refuse toutes les invitations
		  }
		 if(state==1)
			 sendSMS(phoneinvit,"3");

		 // gameinvit is not reset; an empty phone value is enough to hide a slot.
		 SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		 SharedPreferences.Editor editor = setting.edit();
			 editor.putString("phone", "0:01:02:03:04:05:06:07:08:09:010:");
			 editor.putString("dateinvit","0:01:02:03:04:05:06:07:08:09:010:");
			 editor.commit();
		this.unregisterReceiver(SMSReceiver);
		this.unregisterReceiver(SMSsent);
		this.unregisterReceiver(SMSdelivered);
		}
	}

	/**
	 * Rotation is handled here instead of restarting: the layout is inflated again and either the
	 * tutorial or the main screen is rebuilt with its state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {//rotation d'écran
		// Set first so nothing that runs during the rebuild treats it as an exit, and cleared once
		// the rebuild is done.
		rotation=true;
		super.onConfigurationChanged(newConfig);
	if(ontuto){
		setContentView(R.layout.main);

		layouttuto =(LinearLayout) findViewById(R.id.layouttuto);
        layouttuto.setVisibility(View.VISIBLE);
		scrolltuto =(ScrollView) findViewById(R.id.scrollView2);

		texttuto = (TextSwitcher) findViewById(R.id.textSwitchertuto);
		texttuto.setFactory(this);

		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		texttuto.setInAnimation(in);
		texttuto.setOutAnimation(out);
		// The tutorial comes back on the page the user was reading.
		if(!tutopage)
			  texttuto.setCurrentText(context.getString(R.string.tuto1));
	  	else
		  texttuto.setCurrentText(context.getString(R.string.tuto2));

		final SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(context);
		findViewById(R.id.buttontuto).setOnClickListener(new View.OnClickListener() {

	          @Override
	          public void onClick(View v) {
	        	if(!tutopage){
	        		tutopage=true;
	        		texttuto.setText(context.getString(R.string.tuto2));
	        		scrolltuto.fullScroll(ScrollView.FOCUS_UP);
	        	}
	        	else{
	        		layouttuto.setVisibility(View.GONE);

	        		SharedPreferences.Editor editor = pref2.edit();
	        		editor.putBoolean("firstlaunch", false);
	        		editor.commit();

	        		start();
	        	}
	          }
	    });
		rotation=false;
	  }
	  else{//si on pas dans le tuto

		// Entry text, spinner choice and enabled states are read before setContentView replaces
		// the views.
		CharSequence tempstring=phonenum.getText();//on conserve le numéro entré
		int tempint=choosegameinvit.getSelectedItemPosition();//on conserve l'item choisit par l'utilisateur
		boolean tb1 = choosegameinvit.isEnabled();
		boolean tb2 = phonenum.isEnabled();

		setContentView(R.layout.main);
		initialise();

		rotation=false;

		phonenum.setText(tempstring);//et on le lui réecrit
		choosegameinvit.setSelection(tempint);
        choosegameinvit.setEnabled(tb1);
        phonenum.setEnabled(tb2);
        imgbutcontact.setEnabled(tb2);
        // setposition restyles the new tab views and shows the panel of the kept tab.
        setposition(position);
        // While waiting for an answer, the locked send controls and the waiting row with its
        // withdraw button are rebuilt for the new layout.
        if(state==1){
			buttonsend.setVisibility(View.GONE);
			phonenum.setText(phoneinvit);
			buttonsend.setVisibility(View.GONE);
			actualiseinvit();


	    	layoutmyinvit.removeAllViews();
	    	param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			text = new TextView(context);
			text.setText(context.getString(R.string.waitinganswer)+" "+searchcontact(context, phoneinvit)+" ...");
			text.setLayoutParams(param);
			text.setTextColor(getResources().getColor(R.color.beige));
			layoutmyinvit.addView(text);
			param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
			imgbutton = new ImageButton(context);
			imgbutton.setLayoutParams(param);
			imgbutton.setBackgroundResource(R.drawable.mybutton);
			imgbutton.setImageResource(R.drawable.declinaison);
			imgbutton.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        		sendSMS(phoneinvit,"3");//le 3 pour le refus d'invitation
		        		state=0;
		        		layoutmyinvit.removeAllViews();
		        		actualiseinvit();
		        		buttonsend.setVisibility(View.VISIBLE);
			        	phonenum.setEnabled(true);
				    	imgbutcontact.setEnabled(true);
				    	choosegameinvit.setEnabled(true);
						if(choosegameinvit.getSelectedItemId()==2)
							choosegameinvit.setSelection(0);
		          }
		    });
			layoutmyinvit.addView(imgbutton);
		}

	  }

	}

	/**
	 * Fades the intro overlay from opaque to transparent over 700 ms; fill-after keeps it
	 * transparent when the fade ends.
	 */
	Runnable ruintro=new Runnable(){//animation du début

		@Override
		public void run() {
	    	View intro =findViewById(R.id.viewmaintemp);
	        AlphaAnimation fondu = new AlphaAnimation(1, 0);
	        fondu.setDuration(700);
	        fondu.setFillEnabled(true);
	        fondu.setFillAfter(true);
	        intro.startAnimation(fondu);
		}

	};

	/**
	 * Redraws the invitation list and reposts itself every second while tab 2 is selected and the
	 * activity visible.
	 */
	Runnable ruactinvit=new Runnable(){//Action sur invitations

	@Override
			public void run() {
					actualiseinvit();
					if(actinvit && onscreen)
						tab2.postDelayed(ruactinvit, 1000);
			}

	};

	/**
	 * Selects a tab: highlights its button, text and icon, shows only its panel, and updates
	 * position and actinvit. Values other than 1 to 3 change nothing.
	 */
	private void setposition(int newposition){//changement d'onglet
        if(newposition==1){
        	butsend.setBackgroundResource(R.drawable.case_selec);
        	butrec.setBackgroundResource(R.drawable.case_non_selec);
        	butmore.setBackgroundResource(R.drawable.case_non_selec);

        	butsendtext.setTextColor(getResources().getColor(R.color.beige));
        	butrectext.setTextColor(getResources().getColor(R.color.rougefond));
        	butmoretext.setTextColor(getResources().getColor(R.color.rougefond));
        	butsendimag.setImageResource(R.drawable.icone_envois);
        	butrecimag.setImageResource(R.drawable.icone_reception_non_selec);
        	butmoreimag.setImageResource(R.drawable.icone_plus_non_selec);

    		tab1.setVisibility(View.VISIBLE);
    		tab2.setVisibility(View.GONE);
    		tab3.setVisibility(View.GONE);
    		position=1;
    		actinvit=false;
        }
        if(newposition==2){
        	butrec.setBackgroundResource(R.drawable.case_selec);
        	butsend.setBackgroundResource(R.drawable.case_non_selec);
        	butmore.setBackgroundResource(R.drawable.case_non_selec);

        	butrectext.setTextColor(getResources().getColor(R.color.beige));
        	butsendtext.setTextColor(getResources().getColor(R.color.rougefond));
        	butmoretext.setTextColor(getResources().getColor(R.color.rougefond));
        	butsendimag.setImageResource(R.drawable.icone_envois_non_selec);
        	butrecimag.setImageResource(R.drawable.icone_reception);
        	butmoreimag.setImageResource(R.drawable.icone_plus_non_selec);

    		tab2.setVisibility(View.VISIBLE);
    		tab1.setVisibility(View.GONE);
    		tab3.setVisibility(View.GONE);
    		position=2;
    		actinvit=true;
    		// Polling and notification clearing only start while the activity is visible; onResume
    		// starts them otherwise.
    		if(onscreen){
    			tab2.postDelayed(ruactinvit, 10);
			    deleteNotification(context);
    		}
        }
        if(newposition==3){
        	butmore.setBackgroundResource(R.drawable.case_selec);
        	butrec.setBackgroundResource(R.drawable.case_non_selec);
        	butsend.setBackgroundResource(R.drawable.case_non_selec);

        	butmoretext.setTextColor(getResources().getColor(R.color.beige));
        	butrectext.setTextColor(getResources().getColor(R.color.rougefond));
        	butsendtext.setTextColor(getResources().getColor(R.color.rougefond));
        	butsendimag.setImageResource(R.drawable.icone_envois_non_selec);
        	butrecimag.setImageResource(R.drawable.icone_reception_non_selec);
        	butmoreimag.setImageResource(R.drawable.icone_plus);

    		tab2.setVisibility(View.GONE);
    		tab1.setVisibility(View.GONE);
    		tab3.setVisibility(View.VISIBLE);
    		position=3;
    		actinvit=false;
        }
	}

	/**
	 * Returns a new bitmap the size of bmp1 with bmp1 drawn and bmp2 drawn over it, both at the
	 * top-left corner.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {//superposition de deux images

	       Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	       Canvas canvas = new Canvas(bmOverlay);
	       canvas.drawBitmap(bmp1, new Matrix(), null);
	       canvas.drawBitmap(bmp2, new Matrix(), null);
	       return bmOverlay;
	  }


	/**
	 * Fills the save chooser with one row per entry of the "listsave" preference, each with a load
	 * and a delete button.
	 */
	private void actualisesave(final LinearLayout layout, final Dialog dialog) {

		layout.removeAllViews();

		SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
		// The default ";" has length 1, so a missing list shows the "no saves" text and the loop
		// does not run.
		String listsave = pref.getString("listsave", ";");

		if(listsave.length()<2){
			text = new TextView(context);
			text.setText(context.getString(R.string.Nosave));
			param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(param);
			text.setPadding(3,10,3,10);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.addView(text);
		}

		// Each pass handles the text before the first ";" and then drops it: "3_0611;7_0622;"
		// gives rows for game 3 with "0611" and game 7 with "0622", then ends.
		while(listsave.length()>1){
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2);
			View v = new View(getBaseContext());
			v.setLayoutParams(param);
			v.setBackgroundColor(Color.rgb(110, 110, 110));
			layout.addView(v);

			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			LinearLayout layoutv = new LinearLayout(getBaseContext());
			layoutv.setLayoutParams(param);
			layoutv.setPadding(0, 10, 0, 10);
			layout.addView(layoutv);


			param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.3f);
			ImageView imagev= new ImageView(context);
			try{
				// The game index is the first character of the entry, so a single digit; a failure
				// leaves the icon empty.
				imagev.setImageResource(game_images[Integer.parseInt(listsave.substring(0, 1))]);
			}catch(Exception e){}
			imagev.setLayoutParams(param);
			imagev.setScaleType(ScaleType.CENTER_INSIDE);
			layoutv.addView(imagev);

			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
			text = new TextView(getBaseContext());
			text.setText(searchcontact(context, listsave.substring(2, listsave.indexOf(";"))));
			text.setLayoutParams(param);
			text.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			text.setTextColor(Color.WHITE);
			layoutv.addView(text);

			param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
			imgbutton = new ImageButton(getBaseContext());
			imgbutton.setLayoutParams(param);
			imgbutton.setBackgroundResource(R.drawable.mybutton_dialog);
			imgbutton.setImageResource(R.drawable.validation);
			imgbutton.setContentDescription(listsave.substring(0, listsave.indexOf(";")));
            imgbutton.setOnClickListener(new View.OnClickListener() {

			          @Override
			          public void onClick(View v) {
			        	  // Loading a save keeps the whole entry as savename, puts its number
			        	  // (after the two-character prefix) into the field and closes the
			        	  // chooser.
			        	  savename=(String) v.getContentDescription();
			        	  phonenum.setText(((String) v.getContentDescription()).substring(2));
			        	  removeDialog(10);
			          }
			    });
			layoutv.addView(imgbutton);

			imgbutton = new ImageButton(getBaseContext());
			imgbutton.setLayoutParams(param);
			imgbutton.setBackgroundResource(R.drawable.mybutton_dialog);
			imgbutton.setImageResource(R.drawable.declinaison);
			imgbutton.setContentDescription(listsave.substring(0, listsave.indexOf(";")));
            imgbutton.setOnClickListener(new View.OnClickListener() {
			          @Override
			          public void onClick(View v) {
			        	  // Deletion rebuilds the list in the same dialog, so the chooser stays
			        	  // open.
			        	  deletesave(context, (String) v.getContentDescription());
			        	  actualisesave(layout,dialog);
			          }
			    });
			layoutv.addView(imgbutton);

			 listsave=listsave.substring(listsave.indexOf(";")+1);
		}
	}

	 /**
	  * Opens the system share chooser with a recommendation text and a link.
	  */
	 private void partager() {//fonction qui permet de partager l'application
  		 	Intent MessIntent = new Intent(Intent.ACTION_SEND);
  	        MessIntent.setType("text/plain");
  	        MessIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.conseiltelecharge)+"  http://goo.gl/aLZpm");
  	        startActivity(Intent.createChooser(MessIntent, context.getString(R.string.sharewith)));
	 }

	 /**
	  * While the tutorial is shown every key is consumed; otherwise Back opens the quit dialog 0
	  * and Menu opens tab 3, and other keys return false.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {// action aux bouton menu fixe
		if(!ontuto){
	        if ((keyCode == KeyEvent.KEYCODE_BACK)){
	        		showDialog(0);
	        	return true;}
	        else
	        	if ((keyCode == KeyEvent.KEYCODE_MENU)){
	        		setposition(3);
		        	return true;}
		        	else
	        			return false;
		}
		else
	        return true;
	    }

	 	/**
	 	 * Builds a dialog for its id on the custom_dialog layout: 2 SMS error, 0 quit, 10 save
	 	 * chooser, 20 to 25 confirmations and info, 52 to 58 game help. Dialogs closed with
	 	 * removeDialog are built again on the next showDialog.
	 	 */
	 	@Override
	 	protected Dialog onCreateDialog(final int id) {// création des dialogues

	  		final Dialog dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
	  		dialog.setContentView(R.layout.custom_dialog);
	  		TextView text = (TextView) dialog.findViewById(R.id.text);
	  		TextView texttitle = (TextView) dialog.findViewById(R.id.texttitle);
	  		ImageView image = (ImageView) dialog.findViewById(R.id.image);
	  		Button but1 = (Button) dialog.findViewById(R.id.cusdial_but1);
			  Button but2 = (Button) dialog.findViewById(R.id.cusdial_but2);
			  CheckBox check = (CheckBox) dialog.findViewById(R.id.cusdial_checkBox);
          	LinearLayout layout1 = (LinearLayout) dialog.findViewById(R.id.layout_root);
			  	EditText editchat = (EditText)dialog.findViewById(R.id.editTextchat);
        		View viewchat = dialog.findViewById(R.id.viewchat3);

			// SMS error: retry resends lastsms, cancel only closes. This dialog is closed with
			// cancel, so it is not built again.
			if(id==2){
				viewchat.setVisibility(View.GONE);
				editchat.setVisibility(View.GONE);
				ScrollView scroll =(ScrollView) dialog.findViewById(R.id.scrollView1);
				scroll.setVisibility(View.GONE);
				texttitle.setText(context.getString(R.string.erreursms));
	  			text.setText(context.getString(R.string.cantdeliver)+"\n"+errordescrip);

	  			image.setVisibility(View.GONE);

	  			but1.setText(context.getString(R.string.retry));
	  			but1.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	          			sendSMS(lastsms[0],lastsms[1]);
	           			dialog.cancel();
	          		}
	            });

	  			but2.setText(context.getString(android.R.string.cancel));
	  			but2.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	           			dialog.cancel();
					        error=true;
	          		}
	            });

			}

			// Quit confirmation; Back inside this dialog also finishes the activity.
			if(id==0){
				viewchat.setVisibility(View.GONE);
				editchat.setVisibility(View.GONE);
				ScrollView scroll =(ScrollView) dialog.findViewById(R.id.scrollView1);
				scroll.setVisibility(View.GONE);
				texttitle.setText(context.getString(R.string.Quitter)+"?");
	  			text.setText(context.getString(R.string.surquitter));
	  			image.setImageResource(R.drawable.icone_renseignements2);
				but1.setText(context.getString(R.string.Quitter));
	  			but1.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	          			finish();
	          		}
	            });
	  			but2.setText(getString(android.R.string.cancel));
	  			but2.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	          			removeDialog(0);
	          		}
	            });
	  			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			        @Override
			        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)){
				            finish();
			                	return true;}
		    			else
			    		    return false;
			        }
			    });
			}

			// Game help, opened from the spinner rows at positions 2 to 8 as ids 52 to 58; only
			// the scroll text and the OK button are shown.
			if(id>50){

				LinearLayout layoutmid = (LinearLayout)dialog.findViewById(R.id.layout_middle);
				layoutmid.setVisibility(View.GONE);
				viewchat.setVisibility(View.GONE);
				editchat.setVisibility(View.GONE);
				TextView texts = (TextView)dialog.findViewById(R.id.textViewscroll);
				switch(id){
					case 52: texts.setText(R.string.savehelp); texttitle.setText(R.string.Save); break;
					case 53: texts.setText(R.string.Tictactoehelp); texttitle.setText("Tic-Tac-Toe"); break;
					case 54: texts.setText(R.string.rwghelp); texttitle.setText(R.string.rwg); break;
					case 55: texts.setText(R.string.inarowhelp); texttitle.setText(R.string.inarow); break;
					case 56: texts.setText(R.string.bashelp); texttitle.setText(R.string.bas); break;
					case 57: texts.setText(R.string.Chehelp); texttitle.setText(R.string.che); break;
					case 58: texts.setText(R.string.memhelp); texttitle.setText("Memory"); break;

				}
				but1.setVisibility(View.GONE);
				but2.setText(getString(android.R.string.ok));
        		but2.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	          			removeDialog(id);
	          		}
            	});
			}
			// Confirmation and info dialogs; the checkbox stores "dialog" plus id minus 20, so id
			// 20 writes "dialog0" (read by the send button) and 21 writes "dialog1" (read by the
			// accept button).
			if((id>19 && id<50)){
				viewchat.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
				editchat.setVisibility(View.GONE);
				ScrollView scroll =(ScrollView) dialog.findViewById(R.id.scrollView1);
				scroll.setVisibility(View.GONE);
				check.setVisibility(View.VISIBLE);
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			             SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			             SharedPreferences.Editor edit = pref.edit();
			             edit.putBoolean("dialog"+String.valueOf(id-20), isChecked);
			             edit.commit();
			           }
			       });

			// Default buttons: the first finishes the activity and the second closes the dialog;
			// the blocks below replace the first button's text and action for each id.
			if(id<22)   	but1.setText(context.getString(R.string.Quitter));
			but1.setOnClickListener(new View.OnClickListener() {
		      	  @Override
		      	  public void onClick(View v) {
		      		finish();
		      	  }
		    	});
			if(id<22)   	but2.setText(context.getString(android.R.string.cancel));
	    	else  			but2.setText(context.getString(R.string.continuer));
	    	but2.setOnClickListener(new View.OnClickListener() {
				      @Override
				      public void onClick(View v) {
				    	removeDialog(id);
				      }
				});

	    	// Send confirmation: continuing closes the dialog and sends the invitation.
	    	if(id==20){
	    		texttitle.setText(context.getString(R.string.sendinvitation));
	    		text.setText(context.getString(R.string.sendwarning)+" "+phoneinvit+".");
	    		but1.setText(context.getString(R.string.continuer));
	    		but1.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	removeDialog(20);
				 	sendinvit();
			      }
	    		});
	    	}
	    	// Accept confirmation: continuing closes the dialog and runs acceptinvit with the
	    	// stored slot.
	    	if(id==21){
				texttitle.setText(context.getString(R.string.acceptinvit));
		    	text.setText(context.getString(R.string.acceptwarning)+" "+tempphone+".");
		    	but1.setText(context.getString(R.string.continuer));
		    	but1.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	removeDialog(21);
				  	acceptinvit();
			      }
			});
    		}
	    	// Ids 22 to 25 each close themselves and then open an external page or the share
	    	// chooser.
	    	if(id==22){
	    		texttitle.setText(context.getString(R.string.Notez));
		    	text.setText(context.getString(R.string.notezcom));
		    	but1.setText("Market");
		    	but1.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		    		removeDialog(22);
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setData(Uri.parse("market://details?id=com.jalronix.android.SMSGames"));
			        startActivity(intent);
			      }
		    	});
	    	}
	    	if(id==23){
	    		texttitle.setText(context.getString(R.string.Partagez));
	    		text.setText(context.getString(R.string.partagezcom));
	    		but1.setText(context.getString(R.string.share));
	    		but1.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	removeDialog(23);
			    	partager();
			      }
			    });
	    	}
	    	if(id==24){
	    		texttitle.setText("FACEBOOK");
		    	text.setText(context.getString(R.string.facebookcom));
		    	but1.setText("Facebook");
		    	but1.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	removeDialog(24);
		        	Uri uri = Uri.parse("http://www.facebook.com/androidsmsgames");
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(intent);
		          }
		        });
	    	}
	    	if(id==25){
	    		texttitle.setText("GET SATISFACTION");
		    	text.setText(context.getString(R.string.getsatisfactioncom));
		    	but1.setText("GetSatisfaction");
		    	but1.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	removeDialog(25);
		            Uri uri = Uri.parse("http://getsatisfaction.com/smsgames");
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(intent);
		          }
		        });
	    	}
			}
			// Save chooser: cancel or Back resets the spinner to position 0, and the spinner
			// listener then clears savename and unlocks the number field.
			if(id==10){
            	texttitle.setText(context.getString(R.string.Choosesave));
    			LinearLayout layoutmid = (LinearLayout)dialog.findViewById(R.id.layout_middle);
    			layoutmid.setVisibility(View.GONE);
    			viewchat.setVisibility(View.GONE);
				editchat.setVisibility(View.GONE);
		  		LinearLayout layout2 = (LinearLayout)dialog.findViewById(R.id.linearLayoutchat);
				actualisesave(layout2,dialog);
				but1.setVisibility(View.GONE);
				but2.setText(getString(android.R.string.cancel));
        		but2.setOnClickListener(new View.OnClickListener() {
	          		@Override
	          		public void onClick(View v) {
	          			choosegameinvit.setSelection(0);
	          			removeDialog(10);
	          		}
            	});
        		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			        @Override
			        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)){
			    	  			choosegameinvit.setSelection(0);
		      					removeDialog(10);
			                	return true;}
		    			else
			    		    return false;
			        }
			    });
			}

	  		return dialog;
	  	}


}
