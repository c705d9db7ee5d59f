/*
 * Runs a two-player memory card game whose moves travel by SMS between phones, while MEMView
 * handles the play. During its own turn a side collects each revealed pair as four coordinate
 * digits and sends them joined by '-' behind a leading '0' once the turn ends. The first move
 * message of a game also carries the card layout ahead of the first '-'. The receiving side
 * validates the text, plays the first pair and feeds the rest one at a time through the
 * next-listener. A save is a player digit, a whose-turn digit and the board data, exchanged with a
 * 'save' prefix when a game resumes.
 */
package com.jalronix.android.SMSGames.MEM;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalronix.android.SMSGames.GameActivity;
import com.jalronix.android.SMSGames.R;

public class MEMActivity extends GameActivity {

	private TextView textviewstate;

	private ProgressBar progress;

	private MEMView memview;

	/**
	 * Moves of the current own turn, each four digits followed by '-'.
	 */
	private String firstpart;

	/**
	 * Opponent moves still to be played after the one currently shown.
	 */
	private String nextpart;

	private String cartes;

	/**
	 * True until the first move message of a game is sent or received; that message carries the
	 * card layout.
	 */
	private boolean firstsms = true;

	private String atoi;

	private String atente;

	private boolean montour;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.memory);

		GameID = "8";
		default_dialog_id = R.drawable.boite_dialogue;
		icon_id = R.drawable.icone_mem;
		this.daughterclass = MEMActivity.class;

		atoi = context.getString(R.string.yourturn);
		atente = context.getString(R.string.attenteother);

		initialise();
	}

	private void initialise() {

		if (!rotation)
			firstpart = "";//a turn under way keeps its moves when the phone turns

		textviewstate = (TextView) findViewById(R.id.textViewticstate);

		progress = (ProgressBar) findViewById(R.id.progressBartic);

		memview = (MEMView) findViewById(R.id.memview);

		if (!rotation) {
			// Player 1 always starts: it gets the turn and view state 1, while player 2 waits in
			// state 0.
			if (player == 1) {
				othplayer = 2;

				montour = true;

				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
				memview.setplayer(1);

				memview.setstate(1);
			} else {
				othplayer = 1;

				montour = false;

				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
				memview.setplayer(2);

				memview.setstate(0);
			}
		}

		// A named local save is sent whole to the opponent and then loaded here. The cards travel
		// with the save, so the first move message needs no layout.
		if (!savename.contentEquals("") && !savename.contentEquals("recep")) {
			SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
			String temp = pref.getString(savename, "");

			sendSMS(phonenumb, "save" + temp);

			deletesave(savename);//before loadsave, which clears savename
			loadsave(temp);

			firstsms = false;
		}

		// 'recep' marks the side waiting for the opponent's save; dialog 4 stays open until
		// ondatareceived applies the save.
		if (savename.contentEquals("recep")) {
			showDialog(4);
			firstsms = false;

		}

		buttonchat = (Button) findViewById(R.id.buttonticchat);
		if (!rotation)
			buttonchat.setText(context.getString(R.string.clickchat));
		buttonchat.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		// Plays the next queued move of the opponent's turn
		memview.setOnNextListener(new MEMView.OnNextListener() {
           	public void onNext() {
   	           	// Example: nextpart '1203-4512' plays 1,2,0,3 with more to come and leaves '4512';
   	           	// the next call plays that move with nothing more and empties nextpart.
   	           	// substring(5) skips the four digits and the dash.
   	           	memview.setplay(Integer.parseInt(nextpart.substring(0,1)), Integer.parseInt(nextpart.substring(1,2)), Integer.parseInt(nextpart.substring(2,3)),Integer.parseInt(nextpart.substring(3,4)),othplayer,nextpart.contains("-"));
 	           	if(nextpart.contains("-"))
 	           		nextpart=nextpart.substring(5);
 	           	else
 	           		nextpart="";
           	}
        });
		
		memview.setOnActionListener(new MEMView.OnActionListener() {
           	public void onAction(int fx,int fy,int sx,int sy,boolean end) {

           		// Only the side whose turn it is records moves; the opponent's replayed moves come
           		// through here too.
           		if(montour){
           			if(firstsms && firstpart.length()==0)
           				cartes=memview.getcartes();//as dealt, before a pair of this turn leaves the board

           			if(!end)
           				firstpart+=String.valueOf(fx)+String.valueOf(fy)+String.valueOf(sx)+String.valueOf(sy)+"-";
           			else {
           				
           				// Example: a first turn that reveals 1203 and then ends on 4512 sends
           				// '0'+cartes+'-1203-4512'.
           				if(firstsms)
           					sendSMS(phonenumb,"0"+cartes+"-"+firstpart+String.valueOf(fx)+String.valueOf(fy)+String.valueOf(sx)+String.valueOf(sy));
           				else
           					sendSMS(phonenumb,"0"+firstpart+String.valueOf(fx)+String.valueOf(fy)+String.valueOf(sx)+String.valueOf(sy));
           				
               			firstpart="";
               			
           				firstsms=false;
           			}
           		}
           		// When montour is false these are the opponent's replayed moves, and the last of
           		// them hands the turn to this side.
           		if(end){
           			if(montour){
	           			montour=false;
	           			textviewstate.setText(atente);
	           			progress.setVisibility(View.VISIBLE);
           			}
           			else{
	           			montour=true;
	           			textviewstate.setText(atoi);
	           			progress.setVisibility(View.INVISIBLE);
           			}
           		}
            }
         });
		memview.setOnVictoryListener(new MEMView.OnVictoryListener() {
           	public void onVictory(int victory) {
           		if(montour && firstpart.length()>0)//the last pairs end the game without a miss: they leave now
           			sendSMS(phonenumb,"0"+(firstsms ? cartes+"-" : "")+firstpart.substring(0,firstpart.length()-1));
	           	victory(victory);
	           }
        });
	}
	
	/**
	 * 3 means a draw; any other value names the winner.
	 */
	private void victory(int victory) {
		finpartie();
		
		if(victory==player){
			showDialog(10);
			victory();
		}
		else if(victory==3)
			showDialog(12);
		else
			showDialog(11);
	}

	@Override
	protected void ondatareceived(String sms) {
		// A save is accepted only while this side waits for one.
		if (sms.contains("save") && savename.contentEquals("recep")) {

			if (!isvalidsave(sms))
				return;

			sms = sms.substring(4);
			memview.setgamedata(conv_str_intar(sms.substring(2), 20));
			// The first digit is the sender's own player number, so this side takes the other one:
			// '2' gives 3-2=1. The second digit names whose turn it is.
			player = -Integer.parseInt(sms.substring(0, 1)) + 3;
			memview.setplayer(player);
			if (player == Integer.parseInt(sms.substring(1, 2))) {
				montour = true;
				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
				memview.setstate(1);
			} else {
				montour = false;
				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
				memview.setstate(0);
			}
			othplayer = -player + 3;
			savename = "";
			removeDialog(4);

		} else if (!montour) {
			// Move texts are read only while waiting for the opponent; while busy, the text is
			// kept in databusy instead of being played.
			addnotifi(false);
			if (busy)
				databusy = sms;
			else {

				if(!isvalidmoves(sms, firstsms))
					return;

				if(firstsms){
					// The text between the leading '0' and the first '-' is the layout; the moves
					// after it get a '0' prefix again so the same parsing follows.
					memview.setcartes(sms.substring(1,sms.indexOf("-")));
					sms="0"+sms.substring(sms.indexOf("-")+1);
				}
				
				// Dropping the '0' makes the first four characters the first move.
				sms=sms.substring(1);
				memview.setplay(Integer.parseInt(sms.substring(0,1)), Integer.parseInt(sms.substring(1,2)), Integer.parseInt(sms.substring(2,3)),Integer.parseInt(sms.substring(3,4)),othplayer,sms.contains("-"));
				if(sms.contains("-"))
					nextpart=sms.substring(5);
				else
					nextpart="";
				
				firstsms=false;
			}
		}
	}

	/**
	 * Needs 'save' followed by two digits, each 1 or 2: the player number and whose turn it is.
	 */
	private static boolean isvalidsave(String sms) {
		return sms.length() >= 6 && sms.startsWith("save")
				&& (sms.charAt(4) == '1' || sms.charAt(4) == '2')
				&& (sms.charAt(5) == '1' || sms.charAt(5) == '2');
	}

	private static boolean isvalidmoves(String sms, boolean withcartes) {
		if (withcartes) {
			int sep = sms.indexOf("-");
			// The layout must be non-empty and follow the leading character.
			if (sep < 1)
				return false;
			sms = "0" + sms.substring(sep + 1);
		}
		// A '0' followed by one or more four-digit moves joined by '-', for example '01203-4512'.
		return sms.matches("0\\d{4}(-\\d{4})*");
	}

	@Override
	protected void otherdialog(int id, Dialog dialog, TextView text,
			TextView texttitle, ImageView image, Button but1, Button but2,
			Button but3, LinearLayout layout, LinearLayout layoutmid,
			ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut,
			View viewbut, TextView textvicstate) {
		
		texttitle.setText("MEMORY");

		if(id==10)
			text.setText(context.getString(R.string.win));
		if(id==11)
			text.setText(context.getString(R.string.loose));
		if(id==12)
			text.setText(context.getString(R.string.nobodwon));

		image.setImageResource(R.drawable.icone_mem);

		victorydialogid = id;

		// -1 means the other side has not answered yet; 1 means it left, which disables replay;
		// any other value means it asked to replay.
		if (victotherstate != -1) {
			textvicstate.setVisibility(View.VISIBLE);
			if (victotherstate == 1) {
				textvicstate.setText(R.string.otheraband);
				but1.setEnabled(false);
			} else
				textvicstate.setText(R.string.otherreplay);
		}

		but1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				victmystate = 2;
				// Replay starts at once if the other side already asked (state 2); otherwise this
				// side shows that it is waiting.
				sendSMS(phonenumb, "0replay");
				if (victotherstate == 2)
					replay();
				else {
					textvicstate.setVisibility(View.VISIBLE);
					textvicstate.setText(R.string.waitingother);
					but1.setEnabled(false);
				}
			}
		});

		but2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected String save() {

		// Example: player 2 waiting for player 1 saves '21' followed by the board data; loadsave
		// and the receiving side both read this layout.
		String saveing = String.valueOf(player);

		if (montour)
			saveing += String.valueOf(player);
		else
			saveing += String.valueOf(-player + 3);

		saveing += conv_intar_str(memview.getgamedata(), 20);

		return saveing;
	}
	
	@Override
	protected boolean cantsavenow() {
		
		// Saving is allowed only in view states up to 1, which are the values set here for waiting
		// and for the own turn.
		if (memview.getstate()<=1)
			return false;
		else
			return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// With rotation set, initialise keeps the turn state, firstpart and the chat label. The
		// board and the label are read before setContentView replaces the views.
		rotation = true;
		super.onConfigurationChanged(newConfig);

		CharSequence temp = buttonchat.getText();
		ColorStateList tempcolor = buttonchat.getTextColors();
		int[] saved = memview.getgamedata();

		setContentView(R.layout.memory);

		initialise();

		// Cleared before restoring, so later initialise calls reset the game normally.
		rotation = false;

		memview.setgamedata(saved);
		if (montour) {
			textviewstate.setText(atoi);
			progress.setVisibility(View.INVISIBLE);
			memview.setstate(1);
		} else {
			textviewstate.setText(atente);
			progress.setVisibility(View.VISIBLE);
			memview.setstate(0);
		}
		buttonchat.setText(temp);
		buttonchat.setTextColor(tempcolor);

		memview.setplayer(player);
	}

	@Override
	protected void loadsave(String saveload) {

		memview.setgamedata(conv_str_intar(saveload.substring(2), 20));
		// Unlike a received save, the first digit here is this side's own number.
		player = Integer.parseInt(saveload.substring(0, 1));
		memview.setplayer(player);
		if (player == Integer.parseInt(saveload.substring(1, 2))) {
			montour = true;
			textviewstate.setText(atoi);
			progress.setVisibility(View.INVISIBLE);
			memview.setstate(1);
		} else {
			montour = false;
			textviewstate.setText(atente);
			progress.setVisibility(View.VISIBLE);
			memview.setstate(0);
		}
		othplayer = -player + 3;
		// An empty savename makes later initialise calls skip both save branches.
		savename = "";
	}

	@Override
	protected void replay() {
		victotherstate = -1;
		victmystate = -1;

		// The two sides swap numbers and player 1 always starts, so the first move alternates from
		// game to game.
		player = -player + 3;

		initialise();

		memview.initialise();

		// A new game sends its freshly dealt layout with its first move.
		firstsms = true;

		removeDialog(victorydialogid);
		victorydialogid = -1;
	}
}
