/*
 * Plays tic-tac-toe against the phone number in the intent, on top of GameActivity's messaging. A
 * tap on TTTView calls onAction, which ends our turn and sends "0" plus the square 0-8; the
 * opponent's "0d" comes back through ondatareceived and is played for othplayer, and each phone
 * checks the board after every move, opening dialog 10, 11 or 12 on a result. A save is two
 * digits, the saver's player and whose turn it is, then the nine squares; resuming one sends it as
 * "save" plus that data to the opponent, who waits in dialog 4 with savename "recep" and takes the
 * other side. A rematch swaps players 1 and 2, and player 1 moves first.
 */
package com.jalronix.android.SMSGames.TTT;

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

public class TTTActivity extends GameActivity {

	private TTTView tttview;
	private String atoi;
	private String atente;
	private boolean montour;
	private TextView textviewstate;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.tictactoe);
		GameID="3";
		default_dialog_id=R.drawable.boite_dialogue;
		icon_id=R.drawable.icone_ttt;
		daughterclass=TTTActivity.class;
		atoi=context.getString(R.string.yourturn);
		atente=context.getString(R.string.attenteother);

		initialise();
	}

	private void initialise()
	{
		textviewstate=(TextView)findViewById(R.id.textViewticstate);
		progress=(ProgressBar)findViewById(R.id.progressBartic);
		tttview=(TTTView)findViewById(R.id.tictactoeview);
		if (!rotation)
		{
			// Maps 1 to 2 and 2 to 1.
			othplayer=-player+3;
			tttview.setplayer(player);
			setturn(player==1);
		}

		// A stored save is sent to the opponent, deleted and then loaded, so both phones start
		// from the same board.
		if (!savename.contentEquals("")&&!savename.contentEquals("recep"))
		{
			SharedPreferences pref=context.getSharedPreferences("saves", Context.MODE_PRIVATE);
			String temp=pref.getString(savename, "");

			sendSMS(phonenumb, "save"+temp);
			deletesave(savename);
			loadsave(temp);
		}

		// The board stays blocked until the opponent's save arrives in ondatareceived, which
		// closes dialog 4.
		if (savename.contentEquals("recep"))
		{
			// waiting for the save to be loaded
			tttview.setmontour(false);
			showDialog(4);
		}

		buttonchat=(Button)findViewById(R.id.buttonticchat);
		// After a rotation the old button text is put back by onConfigurationChanged.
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

		tttview.setOnActionListener
		(
			new TTTView.OnActionListener()
			{
				public void onAction(int action)
				{
					// The view has already cleared its own turn flag; this updates the status line
					// and our copy.
					setturn(false);
					sendSMS(phonenumb, "0"+String.valueOf(action));
				}
			}
		);

		tttview.setOnVictoryListener
		(
				new TTTView.OnVictoryListener()
				{
					public void onVictory(int victory)
					{
						victory(victory);
					}
				}
		);
	}

	private void setturn(boolean b)
	{
		montour=b;
		tttview.setmontour(b);
		textviewstate.setText(b ? atoi : atente);
		progress.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
	}

	private void victory(int winner)
	{
		tttview.setmontour(false);
		finpartie();
		// winner is the mover's player number from TTTView, or 3 for a full board; finpartie
		// counts every result, draws included.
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
		// Only a phone waiting with savename "recep" accepts a save; clearing savename afterwards
		// makes later ones ignored.
		if (data.contains("save")&&savename.contentEquals("recep"))
		{
			String temp=data.substring(4);
			if (!issave(temp)) return;
			tttview.setgamedata(conv_str_intar(temp.substring(2), 9));
			// The first digit is the sender's player, so the receiver takes the other side:
			// "12..." makes it player 2, and the second digit 2 then makes it its turn.
			player=-Integer.parseInt(temp.substring(0, 1))+3;
			othplayer=-player+3;
			tttview.setplayer(player);
			setturn(player==Integer.parseInt(temp.substring(1, 2)));
			savename="";
			removeDialog(4);
		}
		else if (data.matches("0[0-8]") && !montour)
		{
			// A move is taken only when it is not our turn, so a repeat of the last move is
			// dropped.
			addnotifi(false);
			if (busy) {
				// Held until onResume, which passes it back through this method with busy now
				// false.
				databusy=data;
			}
			else
			{
				// Our turn is set before the move is played, so if that move ends the game,
				// victory() turning the board off comes last.
				setturn(true);
				tttview.setplay(Integer.parseInt(data.substring(1, 2)),othplayer);
			}
		}
	}

	private static boolean issave(String temp)
	{
		// Needs the two digits and something after them.
		return temp.length()>2&&Character.isDigit(temp.charAt(0))&&Character.isDigit(temp.charAt(1));
	}

	@Override
	protected void otherdialog(final int id, final Dialog dialog, TextView text, TextView texttitle, ImageView image, final Button but1, Button but2, Button but3, LinearLayout layout, LinearLayout layoutmid, ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut, View viewbut, final TextView textvicstate)
	{
		texttitle.setText("TIC-TAC-TOE");

			if (id==10) text.setText(context.getString(R.string.win));
			if (id==11) text.setText(context.getString(R.string.loose));
			if (id==12) text.setText(context.getString(R.string.nobodwon));

			image.setImageResource(R.drawable.icone_ttt);

			// Any id reaching here is a result dialog, so GameActivity keeps its status text and
			// replay button.
			victorydialogid=id;

			// The opponent may have abandoned or asked for a rematch before this dialog was built.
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
							// If the opponent's "0replay" comes later, GameActivity.received()
							// starts the rematch.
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
		String data=String.valueOf(player);
		// Example: player 1 on its turn gives "11", waiting gives "12", then the nine squares each
		// followed by a comma.
		if (montour) data+=String.valueOf(player);
		else data+=String.valueOf(-player+3);
		return data+conv_intar_str(tttview.getgamedata(), 9);
	}

	@Override
	protected boolean cantsavenow()
	{
		// Saving is allowed at any point of the game.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Makes initialise keep the turn, players and chat text, which are put back below.
		rotation=true;
		super.onConfigurationChanged(newConfig);
		CharSequence tempstring=buttonchat.getText();
		ColorStateList tempcolor=buttonchat.getTextColors();
		// Read before setContentView replaces the view with an empty board.
		int [] gamedata=tttview.getgamedata();
		setContentView(R.layout.tictactoe);
		initialise();
		rotation=false;
		tttview.setgamedata(gamedata);
		tttview.setplayer(player);
		setturn(montour);
		buttonchat.setText(tempstring);
		buttonchat.setTextColor(tempcolor);
	}

	@Override
	protected void loadsave(String temp)
	{
		tttview.setgamedata(conv_str_intar(temp.substring(2), 9));
		// Unlike a save received in ondatareceived, the saver keeps its player: "12..." makes it
		// player 1, not on its turn.
		player=Integer.parseInt(temp.substring(0, 1));
		othplayer=-player+3;
		tttview.setplayer(player);
		setturn(player==Integer.parseInt(temp.substring(1, 2)));
		savename="";
	}

	@Override
	protected void replay()
	{
		victotherstate=-1;
		victmystate=-1;
		// Sides swap, so the phone that was player 2 now moves first.
		player=-player+3;
		// Cleared before initialise; savename is empty by now, so no save is loaded again.
		tttview.setgamedata(new int[9]);
		initialise();
		// Removed so the next result builds a fresh dialog with the new text.
		removeDialog(victorydialogid);
		victorydialogid=-1;
	}

}
