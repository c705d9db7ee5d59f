/*
 * Runs one side of a two-player in-a-row game over SMS on top of GameActivity. Sides are numbered
 * 1 and 2, and the opponent is 3 minus the local side. initialise wires the IARView to the
 * activity, and a local move reported by the view is sent as "0" followed by its integer.
 * ondatareceived applies either an incoming move or, while waiting for one, a transferred save.
 * montour records whose turn it is and is passed to the view with setmontour in initialise and
 * after a save is received.
 */
package com.jalronix.android.SMSGames.IAR;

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

public class IARActivity extends GameActivity {

	private IARView rowview;
	private String atoi;
	private String atente;
	private boolean montour;
	private TextView textviewstate;
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.inarow);
		GameID="5";
		default_dialog_id=R.drawable.boite_dialogue;
		icon_id=R.drawable.icone_iar;
		daughterclass=IARActivity.class;
		atoi=context.getString(R.string.yourturn);
		atente=context.getString(R.string.attenteother);

		initialise();
	}
	
	private void initialise()
	{
		textviewstate=(TextView)findViewById(R.id.textViewticstate);
		progress=(ProgressBar)findViewById(R.id.progressBartic);
		rowview=(IARView)findViewById(R.id.inarowview);
		// On a fresh start, player 1 moves first; any other value is treated as the second side,
		// with othplayer set to 1.
		if (!rotation)
		{
			if (player==1)
			{
				othplayer=2;
				montour=true;
				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
				rowview.setplayer(1);
			}
			else
			{
				othplayer=1;
				montour=false;
				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
				rowview.setplayer(2);
			}
		}
		

		if (!savename.contentEquals("")&&!savename.contentEquals("recep"))
		{
			SharedPreferences pref=context.getSharedPreferences("saves", Context.MODE_PRIVATE);
			String temp=pref.getString(savename, "");

			sendSMS(phonenumb, "save"+temp);
			deletesave(savename);//before loadsave, which clears savename
			loadsave(temp);
		}
		// This runs after the save branch so the view gets the turn from a loaded save and not the
		// default one.
		rowview.setmontour(montour);
		
		if (savename.contentEquals("recep"))
		{
			// waiting for the save to be loaded
			showDialog(4);
		}

		buttonchat=(Button)findViewById(R.id.buttonticchat);
		if (!rotation) buttonchat.setText(context.getString(R.string.clickchat));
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

		rowview.setOnActionListener
		(
			new IARView.OnActionListener()
			{
				// A local move hands the turn to the opponent and sends the action after a "0"
				// prefix; for example, action 4 is sent as "04".
				public void onAction(int action)
				{
					montour=false;
					textviewstate.setText(atente);
					progress.setVisibility(View.VISIBLE);
					sendSMS(phonenumb, "0"+String.valueOf(action));
				}
			}
		);
		
		rowview.setOnVictoryListener
		(
				new IARView.OnVictoryListener()
				{
					public void onVictory(int victory)
					{
						victory(victory);
					}
				}
		);
	}
	
	/**
	 * A winner equal to the local side is a win, 3 is a draw, and any other value is a loss.
	 */
	private void victory(int winner)
	{
		finpartie();
		if (winner==player)
		{
			showDialog(10);
			victory();
		}
		else if (winner==3) showDialog(12);
		else
		{
			showDialog(11);
		}
	}
	
	@Override
	protected void ondatareceived(String data)
	{
		if (data.contains("save")&&savename.contentEquals("recep"))
		{
			String temp=data.substring(4);
			if (!issave(temp)) return;
			rowview.setgamedata(conv_str_intar(temp.substring(2), 42));
			// The sender's side is flipped, so a sender saving as 1 makes this device 2 (3-1). The
			// turn digit holds the side to move directly, so it is compared without adjustment.
			player=-Integer.parseInt(temp.substring(0, 1))+3;
			rowview.setplayer(player);
			if (player==Integer.parseInt(temp.substring(1, 2)))
			{
				montour=true;
				textviewstate.setText(atoi);
				progress.setVisibility(View.INVISIBLE);
			}
			else
			{
				montour=false;
				textviewstate.setText(atente);
				progress.setVisibility(View.VISIBLE);
			}
			rowview.setmontour(montour);
			othplayer=-player+3;
			savename="";
			removeDialog(4);
		}
		else
		{
			// The whole message must parse as an integer, and the played value is the single digit
			// at index 1, so "04" plays 4 for othplayer. Any exception here is swallowed and the
			// message is dropped.
			try
			{
				Integer.parseInt(data);//verifi que c'est un coup et pas un abandon
				if (!montour)
				{
					addnotifi(false);
					// While busy, the move is parked in databusy and neither played nor given the
					// turn.
					if (busy) {
						databusy=data;
					}
					else
					{
						rowview.setplay(Integer.parseInt(data.substring(1, 2)),othplayer);
						montour=true;
						textviewstate.setText(atoi);
						progress.setVisibility(View.INVISIBLE);
					}			
				}
			}
			catch (Exception e) {}
		}
	}
	
	private static boolean issave(String temp)
	{
		return temp.length()>2&&Character.isDigit(temp.charAt(0))&&Character.isDigit(temp.charAt(1));
	}
	
	@Override
	protected void otherdialog(final int id, final Dialog dialog, TextView text, TextView texttitle, ImageView image, final Button but1, Button but2, Button but3, LinearLayout layout, LinearLayout layoutmid, ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut, View viewbut, final TextView textvicstate)
	{
		texttitle.setText(context.getString(R.string.inarow).toUpperCase());

			if (id==10) text.setText(context.getString(R.string.win));
			if (id==11) text.setText(context.getString(R.string.loose));
			if (id==12) text.setText(context.getString(R.string.nobodwon));
			
			image.setImageResource(R.drawable.icone_iar);
			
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

	@Override
	protected String save()
	{
		// The save is the local side digit, then the side-to-move digit, then the 42 board
		// integers; for example, side 2 waiting for side 1 gives "21".
		String data=String.valueOf(player);
		if (montour) data+=String.valueOf(player);
		else data+=String.valueOf(-player+3);
		return data+conv_intar_str(rowview.getgamedata(), 42);
	}

	@Override
	protected boolean cantsavenow()
	{
		// Saving is never blocked for this game.
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// As in the chess activity, rotation stops initialise from resetting the sides, turn and
		// chat text. setplayer comes last because initialise skips it on rotation.
		rotation=true;
		super.onConfigurationChanged(newConfig);
		CharSequence tempstring=buttonchat.getText();
		ColorStateList tempcolor=buttonchat.getTextColors();
		int [] gamedata=rowview.getgamedata();
		setContentView(R.layout.inarow);
		initialise();
		rotation=false;
		rowview.setgamedata(gamedata);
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
		rowview.setplayer(player);
	} 

	@Override
	protected void loadsave(String temp)
	{
		rowview.setgamedata(conv_str_intar(temp.substring(2), 42));
		player=Integer.parseInt(temp.substring(0, 1));
		rowview.setplayer(player);
		if (player==Integer.parseInt(temp.substring(1, 2)))
		{
			montour=true;
			textviewstate.setText(atoi);
			progress.setVisibility(View.INVISIBLE);
		}
		else
		{
			montour=false;
			textviewstate.setText(atente);
			progress.setVisibility(View.VISIBLE);
		}
		othplayer=-player+3;
		savename="";
	}
	
	@Override
	protected void replay()
	{
		victotherstate=-1;
		victmystate=-1;
		// Sides swap for the new game, so side 2 becomes 1 and moves first. After initialise, the
		// board is replaced by a fresh 42-element array of zeros.
		player=-player+3;
		initialise();
		rowview.setgamedata(new int[42]);
		removeDialog(victorydialogid);
		victorydialogid=-1;
	}
	
}
