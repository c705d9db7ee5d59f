/*
 * Runs one game of the artillery game against an opponent over SMS. The activity keeps a turn
 * state (0 waiting for the opponent, 1 picking an item, 2 aiming a grenade, 3 firing, 4 shell in
 * flight) and copies it into RWGView with setstate. Local touches move that state forward and text
 * the move to the opponent. Incoming texts in ondatareceived replay the opponent's move on the
 * view. The explosion listener closes each shot and passes the turn. Saves pack the view data plus
 * player and state into seven ints.
 */
package com.jalronix.android.SMSGames.RWG;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalronix.android.SMSGames.GameActivity;
import com.jalronix.android.SMSGames.R;

public class RWGActivity extends GameActivity{
//widgets divervs

	private RWGView rwgview;
//other
	private int state=1;
	/**
	 * Angle and speed of the local shot, kept from the touch until the explosion callback so they
	 * can be texted to the opponent.
	 */
	private int angle;
	private int speed;
	/**
	 * True for the gun, which needs one touch for the angle and uses a fixed speed of 175. False
	 * for the grenade, which takes an angle touch and then a speed touch.
	 */
	private boolean gun;
//save 
 	private boolean waitingforsave=false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rwg);
		// Matches index 4 of SMSReceiver's game tables, whose icon is also icone_soldat.
		GameID="4";
		default_dialog_id=R.drawable.boite_dialogue;
		icon_id=R.drawable.icone_soldat;
		daughterclass=RWGActivity.class; 
        initialise();
    }
    
    private void initialise() {
    	
    	rwgview = (RWGView)findViewById(R.id.RWGView1);
		// Player 2 opens waiting and player 1 opens choosing. replay swaps player, so the other
		// side moves first in the next game.
		if(player==2){
	    	rwgview.setstate(0);
	    	state=0;
    	}
		else{
			rwgview.setstate(1);
			state=1;
		}
    	
    	//Save  
    	if(!savename.contentEquals("")&&!savename.contentEquals("recep")){
    		SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
    		String temp=pref.getString(savename, "");   		
    		sendSMS(phonenumb, "save"+temp);
    		deletesave(savename);//before loadsave, which clears savename
    		loadsave(temp);
   }
   waitingforsave=false;
   // "recep" means the opponent holds the save. Dialog 4 stays open until ondatareceived removes
   // it.
   if(savename.contentEquals("recep")){
   		waitingforsave=true;
   		showDialog(4);
   	}
   
    	rwgview = (RWGView)findViewById(R.id.RWGView1);
    	rwgview.setplayer(player);
    	
    	// Maps 1 to 2 and 2 to 1.
    	othplayer=-player+3;
        
        //setting up chat button listener
        buttonchat = (Button) findViewById(R.id.buttonchat);	       
        buttonchat.setText(context.getString(R.string.clickchat));        
    	buttonchat.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(1);
			}   		
    	});
    	
    	//putting a listener on RWG view
    	rwgview.setOnRWGexplosionListener(new RWGView.OnRWGexplosionListener(){
			@Override
			public void onRWGexplosionChecked(int victory) {
				// State 4 means the local player fired. The turn goes to the opponent and the shot
				// is texted as the letter, the angle, "1;", the speed and "2;". For example, a gun
				// shot at angle 45 becomes "f451;1752;". Any other state means the shell came from
				// the opponent, so the local player gets the turn back.
				if(state==4){
					state=0;
					rwgview.setstate(0);
					if(gun){
						sendSMS(phonenumb,"f" + String.valueOf(angle) +"1;"+  String.valueOf(speed) +"2;");
						}
					else{
						sendSMS(phonenumb,"g" + String.valueOf(angle) +"1;"+  String.valueOf(speed) +"2;");
						}
				}
				else{
					rwgview.setstate(1);
					state=1;
				}
				// A victory value equal to player wins, 3 is a draw, and any other non-zero value
				// loses. 0 means the game goes on.
				if(victory!=0){
					finpartie();
					if(victory == player){
						showDialog(10);
						victory();
					}
					else if(victory==3){
						showDialog(12);
					}
					else{
						showDialog(11);
					}
				}	
			}  		
    	});
    	
        // setting up listener on the widget
        rwgview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();

				// The states are tested from 3 down to 1. A branch that raises state is then not
				// handled again by a later branch in the same touch, so each touch moves only one
				// step.
				if (action == MotionEvent.ACTION_DOWN) {
					if(state==0){//nothing
					}
					else{
						if(!waitingforsave){
							if(state==3){//shoot
								if(gun){
									angle=rwgview.getanglepos();
									speed=175;
								}
								else{
									speed=rwgview.getvitpos();
								}
								rwgview.setshoot(player,angle,speed,gun);
								state=4;
							}
							if(state==2){  // speed selection
								angle=rwgview.getanglepos();
								rwgview.setvitesseselection();
								state=3;
							}
							if(state==1){ //picking an item
									String item=rwgview.getitem(x,y);
									if(item.contentEquals("arrowright")){
										// A move sends "m" plus the new rounded position and ends
										// the turn. For example, position 3.4 rounds to 3 and
										// sends "m4".
										sendSMS(phonenumb,"m"+ String.valueOf(Math.round(rwgview.getplayerpos()[player-1])+1));
										rwgview.setplayermove(player, Math.round(rwgview.getplayerpos()[player-1])+1);
										rwgview.setstate(0);
										state=0;
									}
									if(item.contentEquals("arrowleft")){
										sendSMS(phonenumb,"m"+ String.valueOf(Math.round(rwgview.getplayerpos()[player-1])-1));
										rwgview.setplayermove(player, Math.round(rwgview.getplayerpos()[player-1])-1);
										rwgview.setstate(0);
										state=0;
									}
									if(item.contentEquals("pickaxe")){
										// Digging sends "p" plus the current rounded position and
										// also ends the turn.
										sendSMS(phonenumb,"p"+ String.valueOf(Math.round(rwgview.getplayerpos()[player-1])));
										rwgview.settranche(Math.round(rwgview.getplayerpos()[player-1]));
										rwgview.setstate(0);
										state=0;
									}
									if(item.contentEquals("grenade")){
										gun=false;
										rwgview.setangleselection(gun);
										state=2;
									}
									if(item.contentEquals("gun")){
										gun=true;
										rwgview.setangleselection(gun);
										state=3;
									}
							}
						}
					}
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});        
	}
    
	@Override
    public boolean onKeyDown(int keycode, KeyEvent event)
    {
      if (keycode == KeyEvent.KEYCODE_BACK)
      {
    	  abandonner();   
    	  return true; 
      }
      return super.onKeyDown(keycode, event);
    }
    
    @Override
    protected void ondatareceived(String data){
		// The save starts after the four characters of "save". Player and state were stored from
		// the sender's side, so both are inverted. For example, sender player 1 with state 1
		// becomes player 2 with state 0 here.
		if(data.contains("save")&&savename.contentEquals("recep")){
			String temp;
			temp=data.substring(4);
			int[] tempintar;
			tempintar=conv_str_intar(temp,7);
			rwgview.setsave(tempintar,true);
			player=-tempintar[5]+3;
			state=-tempintar[6]+1;
			othplayer=-player+3;
			savename="";
			waitingforsave=false;
			removeDialog(4);
		}
		else{
		// Moves are accepted only while it is the opponent's turn. While busy, the text is kept in
		// databusy. Shots do not change state here, because the explosion listener hands the turn
		// back. For example, "g301;902;" parses to angle 30 and speed 90.
		if(state==0&&!waitingforsave){
			addnotifi(false);
			if(busy){
				databusy=data;
			}
			else{
				if(data.contains("m")){//other player: move
					rwgview.setplayermove(othplayer, Integer.parseInt(data.substring(1)));
					rwgview.setstate(1);
					state=1;
				}
				if(data.contains("p")){//other player: move tranche
					rwgview.settranche( Integer.parseInt(data.substring(1)));
					rwgview.setstate(1);
					state=1;
				}
				if(data.contains("g")){//other player: shoot with grenade
					rwgview.setshoot(othplayer,Integer.parseInt(data.substring(data.indexOf("g")+1,data.indexOf("1;"))),Integer.parseInt(data.substring(data.indexOf("1;")+2,data.indexOf("2;"))),false);
				}
				if(data.contains("f")){//other player: shoot with gun
					rwgview.setshoot(othplayer,Integer.parseInt(data.substring(data.indexOf("f")+1,data.indexOf("1;"))),Integer.parseInt(data.substring(data.indexOf("1;")+2,data.indexOf("2;"))),true);
				}
			}
		}
    	}
    }


	
	//Other Alert Dialogs
	@Override 
		protected void otherdialog(int id,Dialog dialog,TextView text,TextView texttitle,ImageView image,final Button but1,
			Button but2,Button but3,LinearLayout layout,LinearLayout layoutmid,ScrollView scroll,LinearLayout layoutchat,
			LinearLayout layoutbut, View viewbut,final TextView textvicstate){
		
		texttitle.setText(context.getString(R.string.rwg).toUpperCase());
		if(id==10){
			text.setText(context.getString(R.string.win));
		}
			if(id==11){
				text.setText(context.getString(R.string.loose));
			}
				if(id==12){
					text.setText(context.getString(R.string.nobodwon));
				}
		image.setImageResource(R.drawable.icone_soldat);
		
		
		victorydialogid=id;
			
		
		//End Dialog
		if(victotherstate!=-1){
			textvicstate.setVisibility(View.VISIBLE);
			if(victotherstate==1){
				textvicstate.setText(R.string.otheraband);
				but1.setEnabled(false);
			}
			else{
				textvicstate.setText(R.string.otherreplay);
			}
		}
		
		//Button1 => yes,replay
		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The game restarts only when both sides have asked. Otherwise this side waits for
				// the opponent's "0replay".
				victmystate=2;
				sendSMS(phonenumb,"0replay");
				if(victotherstate==2){
					replay();
				}
				else{
					textvicstate.setVisibility(View.VISIBLE);
					textvicstate.setText(R.string.waitingother);
					but1.setEnabled(false);
				}
			}  	
		});
		
		//Button2 => no, abandonner
		but2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}  	
		});
	}
	

	
	@Override
	protected String save(){
		// Packs the view data into seven ints. loadsave reads index 5 as player and index 6 as
		// state.
		return conv_intar_str(rwgview.getsave(),7);	
	}
	
	@Override
	protected boolean cantsavenow(){
		// Saving is allowed only in states 0 and 1, never during aiming or while a shell is in
		// flight.
		return state>1;
	}
	
	@Override
	protected void loadsave(String temp){ 
		int[] tempintar;
		tempintar=conv_str_intar(temp,7);
		rwgview.setsave(tempintar,false);
		// A local save is read as stored, unlike a save received from the opponent, which is
		// inverted.
		player=tempintar[5];
		state=tempintar[6];
		othplayer=-player+3;
		savename="";
	}

	@Override
	protected void replay() {
		victotherstate=-1;
		victmystate=-1;
		// Swaps sides before initialise, so the player who waited now moves first.
		player=-player+3;
		initialise();
		rwgview.setresetgamedata();
		removeDialog(victorydialogid);
		victorydialogid=-1;
	}
}
