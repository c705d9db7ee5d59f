/*
 * Runs one side of a two-player chess game played over SMS, on top of GameActivity. initialise
 * wires the CHEView board to the activity. Local moves reported by the view are sent as
 * "0"-prefixed messages, and ondatareceived parses incoming moves or a transferred save and
 * applies them to the view. The local side is kept in player (1 or -1), the opponent in othplayer
 * and the turn in montour, and the status text and progress spinner are kept in step with montour.
 * Saves encode the side, the side to move and 73 board integers as digits, and loadsave and the
 * save-receiving branch decode that layout from the two ends of the exchange.
 */
package com.jalronix.android.SMSGames.CHE;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalronix.android.SMSGames.GameActivity;
import com.jalronix.android.SMSGames.R;

public class CHEActivity extends GameActivity {

	private CHEView cheview;
	private String atoi;
	private String atente;
	/**
	 * True while it is the local player's turn; set false when a local move is sent, set true when
	 * an opponent move is applied, and written by save() as the second digit.
	 */
	private boolean montour;
	private TextView textviewstate;
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.chess);
		GameID="7";
		default_dialog_id=R.drawable.boite_dialogue;
		icon_id=R.drawable.icone_che;
		daughterclass=CHEActivity.class;
		// The status strings are read before initialise because initialise writes them into the
		// status text.
		atoi=context.getString(R.string.yourturn);
		atente=context.getString(R.string.attenteother);

		initialise();
	}
	
	private void initialise()
	{
		textviewstate=(TextView)findViewById(R.id.textViewticstate);
		progress=(ProgressBar)findViewById(R.id.progressBartic);
		cheview=(CHEView)findViewById(R.id.cheview);
		// On rotation the sides and turn are already set, so only a fresh start assigns them;
		// player arrives as 1 or 2, and 2 is mapped to -1 so that othplayer is always the negation
		// of player.
		if (!rotation)
		{
			if (player==2) player=-1;
			if (player==1)
			{
				othplayer=-1;
				montour=true;
				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
				cheview.setplayer(1);
			}
			else
			{
				othplayer=1;
				montour=false;
				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
				cheview.setplayer(-1);				
			}
		}

		// A non-empty savename other than "recep" names a local save to resume: the stored string
		// is sent to the opponent with a "save" prefix, deleted, then applied here.
		if (!savename.contentEquals("")&&!savename.contentEquals("recep"))
		{
			SharedPreferences pref=context.getSharedPreferences("saves", Context.MODE_PRIVATE);
			String temp=pref.getString(savename, "");

			sendSMS(phonenumb, "save"+temp);
			deletesave(savename);//before loadsave, which clears savename
			loadsave(temp);
		}
		
		// "recep" means the opponent is resuming and will send its save; the board is put in state
		// 0 and dialog 4 stays up until ondatareceived removes it.
		if (savename.contentEquals("recep"))
		{
			cheview.setstate(0);	
			// waiting for the save to be loaded
			showDialog(4);
		}

		buttonchat=(Button)findViewById(R.id.buttonticchat);
		buttonchat.setOnClickListener
		(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// chat dialog
						showDialog(1);
					}
				}
		);
		
		// Only a fresh start resets the chat label; onConfigurationChanged restores the previous
		// label and colour itself.
		if (!rotation) buttonchat.setText(context.getString(R.string.clickchat));

		
		cheview.setOnActionListener
		(
			new CHEView.OnActionListener()
			{
				public void onAction(String action)
				{
					// A "promotion" action opens the piece-choice dialog and does not end the
					// turn; any other action is a move string sent with a leading "0", which
					// ismove skips on the receiving side.
					if (action.contentEquals("promotion"))
					{
						// promotion choice dialog
						showDialog(20);
					}
					else
					{
						montour=false;
						textviewstate.setText(atente);
						progress.setVisibility(View.VISIBLE);
						sendSMS(phonenumb, "0"+action);
					}
				}
			}
		);
		
		cheview.setOnVictoryListener
		(
				new CHEView.OnVictoryListener()
				{
					public void onVictory(int victory)
					{
						victory(victory);
					}
				}
		);
	}
	
	/**
	 * The winner is compared with the local side: equal means a win, 0 a draw and anything else a
	 * loss, and finpartie runs first in all three cases.
	 */
	private void victory(int winner)
	{
		finpartie();
		if (winner==player)
		{
			showDialog(10);
			victory();
		}
		else if (winner==0) showDialog(12);
		else
		{
			showDialog(11);
		}
	}
	
	@Override
	protected void ondatareceived(String data)
	{
		// A save is accepted only while waiting for one, and its first four characters are dropped
		// as the "save" prefix. The side here is the negation of the sender's: a sender with
		// player 1 writes "2", and -(2-1) gives -1.
		if (data.contains("save")&&savename.contentEquals("recep"))
		{
			String temp=data.substring(4);
			if (!issave(temp)) return;
			cheview.setgamedata(conv_str_intar(temp.substring(2), 73));
			player=-(Integer.parseInt(temp.substring(0, 1))-1);
			cheview.setplayer(player);
			// The second digit is the side to move plus one, so a sender's "20" means side -1
			// moves, which in the example above is this device's turn.
			if (player==Integer.parseInt(temp.substring(1, 2))-1)
			{
				montour=true;
				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
				cheview.setstate(1);
			}
			else
			{
				montour=false;
				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
				cheview.setstate(0);
			}
			othplayer=-player;
			savename="";
			removeDialog(4);
		}
		else
		{
			// Text that fails ismove is ignored, and a move that arrives on the local turn is
			// dropped. While busy, the message is parked in databusy and not applied. Otherwise
			// the digits at positions 1 to 4 and the integer from position 5 on are played for
			// othplayer; for example, "0123415" gives 1, 2, 3, 4 and 15.
			if (!ismove(data)) return;
			if (!montour)
			{
				addnotifi(false);
				if (busy) {
					databusy=data;
				}
				else
				{
					cheview.setplay(Integer.parseInt(data.substring(1, 2)), Integer.parseInt(data.substring(2, 3)), Integer.parseInt(data.substring(3, 4)), Integer.parseInt(data.substring(4, 5)), othplayer, Integer.parseInt(data.substring(5)));
					montour=true;
					textviewstate.setText(atoi);
					progress.setVisibility(View.INVISIBLE);
				}
				
			}
		}
	}
	
	/**
	 * A save payload needs two leading digits plus at least one more character for the board data.
	 */
	private static boolean issave(String temp)
	{
		return temp.length()>2&&Character.isDigit(temp.charAt(0))&&Character.isDigit(temp.charAt(1));
	}
	
	/**
	 * At least six characters are needed: a prefix character, four single-digit fields and a
	 * trailing integer. Integer.parseInt serves only to test that each part parses.
	 */
	private static boolean ismove(String data)
	{
		if (data.length()<6) return false;
		try
		{
			for (int i=1;i<5;i++) Integer.parseInt(data.substring(i, i+1));
			Integer.parseInt(data.substring(5));
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		return true;
	}
	
	@Override
	protected void otherdialog(final int id, final Dialog dialog, TextView text,TextView texttitle, ImageView image, final Button but1, Button but2, Button but3, LinearLayout layout, LinearLayout layoutmid, ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut, View viewbut, final TextView textvicstate)
	{
		// Dialog 20 offers four promotion choices as two rows of image buttons built into
		// layoutchat, which is emptied first; every other id gets the end-of-game dialog.
		if (id==20)
		{
			scroll.setVisibility(View.VISIBLE);
			texttitle.setText(context.getString(R.string.promotiontitle));
			layoutmid.setVisibility(View.GONE);
			layoutbut.setVisibility(View.GONE);

			layoutchat.removeAllViews();

			ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);

			final LinearLayout layoutv=new LinearLayout(context);
			layoutv.setLayoutParams(param);
			layoutchat.addView(layoutv);

			ImageButton imgbut=new ImageButton(context);
			ViewGroup.LayoutParams param1=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);	
			imgbut.setLayoutParams(param1);	
			// For each k in 5, 4, 3 and 2, the button shows bitmap 6+player*k and sends k*player.
			// For player -1 and k=5 that is bitmap 1 and -5; for player 1 it is bitmap 11 and 5.
			imgbut.setImageBitmap(cheview.getbitmap(6+player*5));
			imgbut.setOnClickListener
			(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							cheview.setpromo(5*player);
							dismissDialog(id);
						}
					}
			);
			layoutv.addView(imgbut);
			ImageButton imgbut1=new ImageButton(context);
			imgbut1.setLayoutParams(param1);	
			imgbut1.setImageBitmap(cheview.getbitmap(6+player*4));
			imgbut1.setOnClickListener
			(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							cheview.setpromo(4*player);
							dismissDialog(id);
						}
					}
			);
			layoutv.addView(imgbut1);

			ViewGroup.LayoutParams param2=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);

			final LinearLayout layoutv1=new LinearLayout(context);
			layoutv1.setLayoutParams(param2);
			layoutchat.addView(layoutv1);

			ImageButton imgbut2=new ImageButton(context);
			ViewGroup.LayoutParams param3=new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);	
			imgbut2.setLayoutParams(param3);	
			imgbut2.setImageBitmap(cheview.getbitmap(6+player*3));
			imgbut2.setOnClickListener
			(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							cheview.setpromo(3*player);
							dismissDialog(id);
						}
					}
			);
			layoutv1.addView(imgbut2);
			ImageButton imgbut3=new ImageButton(context);
			imgbut3.setLayoutParams(param3);	
			imgbut3.setImageBitmap(cheview.getbitmap(6+player*2));
			imgbut3.setOnClickListener
			(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							cheview.setpromo(2*player);
							dismissDialog(id);
						}
					}
			);
			layoutv1.addView(imgbut3);
		}
		else
		{
			texttitle.setText(context.getString(R.string.che).toUpperCase());

			if (id==10) text.setText(context.getString(R.string.checkmate)+"\n"+context.getString(R.string.win));
			if (id==11) text.setText(context.getString(R.string.checkmate)+"\n"+context.getString(R.string.loose));
			if (id==12) text.setText(context.getString(R.string.pat)+"\n"+context.getString(R.string.nobodwon));
			image.setImageResource(R.drawable.icone_che);
			
			// The id is stored so replay can remove this dialog. victotherstate is -1 until the
			// opponent answers, 1 when they abandoned (which also disables replay), and any other
			// value shows that they asked for a replay.
			victorydialogid=id;
			if (victotherstate!=-1)
			{
				textvicstate.setVisibility(View.VISIBLE);
				
				if (victotherstate==1)
				{
					textvicstate.setText(R.string.otheraband);
					but1.setEnabled(false);
				}
				else textvicstate.setText(R.string.otherreplay);
			}
			
			but1.setOnClickListener
			(
					new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// Marks the local player as ready and tells the opponent. The game
							// restarts at once only if the opponent is already at state 2;
							// otherwise the button is disabled while waiting.
							victmystate=2;
							sendSMS(phonenumb, "0replay");
							if (victotherstate==2) replay();
							else 
							{
								textvicstate.setVisibility(View.VISIBLE);
								textvicstate.setText(R.string.waitingother);
								but1.setEnabled(false);
							}
						}
					}
			);
			
			but2.setOnClickListener
			(
					new View.OnClickListener()
					{
						public void onClick(View v)
						{
							finish();
						}
					}
			);			
		}
	}

	@Override
	protected String save()
	{
		// The save is two digits followed by the board: the local side plus one (2 or 0), then the
		// side to move plus one. For example, player -1 gives "00" on its own turn and "02" while
		// waiting.
		String data=String.valueOf(player+1);
		if (montour) data+=String.valueOf(player+1);
		else data+=String.valueOf(-player+1);
		return data+conv_intar_str(cheview.getgamedata(), 73);
	}

	@Override
	protected boolean cantsavenow()
	{
		// Saving is refused while the board view reports itself busy.
		return cheview.getbusy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// rotation is set before initialise so that it keeps the sides, turn and chat text, and it
		// is cleared afterwards. The board array is taken from the old view before setContentView
		// replaces it, then written into the new view together with the side.
		rotation=true;
		super.onConfigurationChanged(newConfig);
		CharSequence tempstring=buttonchat.getText();
		ColorStateList tempcolor=buttonchat.getTextColors();
		int [] gamedata=cheview.getgamedata();
		setContentView(R.layout.chess);
		initialise();
		rotation=false;
		cheview.setgamedata(gamedata);
		cheview.setplayer(player);
		if (montour)
		{
			textviewstate.setText(atoi);
			progress.setVisibility(View.INVISIBLE);
		}
		else
		{
			textviewstate.setText(atente);
			progress.setVisibility(View.VISIBLE);
		}	
		buttonchat.setText(tempstring);
		buttonchat.setTextColor(tempcolor);
	} 
	
	@Override
	protected void loadsave(String temp)
	{
		cheview.setgamedata(conv_str_intar(temp.substring(2), 73));
		// Unlike the receiving branch in ondatareceived, the side is used as saved, because this
		// save was written on this device.
		player=Integer.parseInt(temp.substring(0, 1))-1;
		cheview.setplayer(player);
		if (player==Integer.parseInt(temp.substring(1, 2))-1)
		{
			montour=true;
			textviewstate.setText(atoi);
			progress.setVisibility(View.INVISIBLE);
			cheview.setstate(1);
		}
		else
		{
			montour=false;
			textviewstate.setText(atente);
			progress.setVisibility(View.VISIBLE);
			cheview.setstate(0);
		}
		othplayer=-player;
		savename="";
	}
	
	@Override
	protected void replay()
	{
		victmystate=-1;
		victotherstate=-1;
		// Sides swap for the new game, so the previous side -1 becomes 1 and moves first in
		// initialise; both victory states return to -1.
		player=-player;
		initialise();
		cheview.initView();
		removeDialog(victorydialogid);
		victorydialogid=-1;
	}
	
}
