/*
 * Runs one side of a two-player battleship game whose moves travel as SMS text between two phones.
 * Each side places seven ships on its own grid (basview) and sends them encoded in a "pos"
 * message. Play starts once our placement is sent and the other's has arrived, and player 1 shoots
 * first. A shot is chosen on the enemy grid (basviewenemy), sent as "sh" plus two digits and shown
 * on the receiving side. After each shot's animation both grids are synchronised, and the turn
 * passes through redirection or the game ends through victoryrun. The state field decides which
 * step is allowed, and a saved game is resent in eight "save" chunks so both phones resume the
 * same turn.
 */
package com.jalronix.android.SMSGames.BAS;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jalronix.android.SMSGames.GameActivity;
import com.jalronix.android.SMSGames.R;

import java.util.Random;

/**
 * Receives gestures for both grids through one GestureDetector, and only onFling acts on them,
 * switching between the two grids.
 */
public class BASActivity extends GameActivity implements GestureDetector.OnGestureListener{
	
	private TextView textviewstate;
	private TextView textmy;
	private Button buttonorder;
	private ImageButton buttonmy;
	private ImageButton buttonhis;
	private BASView basview;
	private BASView basviewenemy;
	private ViewSwitcher viewswitcher;
	/**
	 * True while our own grid (basview) is shown; previousView and nextView flip it, and each of
	 * them acts only from the matching side.
	 */
	private boolean dispmy;
	private GestureDetector gesturedetector = null;
	/**
	 * Becomes true once both placements are exchanged or a save is loaded; until then the grids
	 * cannot be switched, and replay clears it again.
	 */
	private boolean nonpos;
	/**
	 * Holds the eight chunks of an incoming save, indexed by the digit after "save"; each slot
	 * starts empty so completeness can be tested.
	 */
	private String[] save = new String[8];
	private int state = 0;//0 : placing ships;1 : choosing a cell;2 : shooting;3 : being shot at;6 : waiting for the other's shot;7 : receiving a save
	/**
	 * Index 0 is set when our placement is sent and index 1 when the other's "pos" message
	 * arrives; whichever comes second starts the game.
	 */
	private boolean[] received = new boolean[2];
	/**
	 * Column letters; a 1-based column c maps to the letter at index c-1.
	 */
	private String alpha = "ABCDEFGHIJ";
	
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bas);
		GameID = "6";
		
		default_dialog_id = R.drawable.boite_dialogue;
		icon_id = R.drawable.icone_bas;
		daughterclass = BASActivity.class;
		
		initialise();
	}
	
	private void initialise() {
		textviewstate = (TextView) findViewById(R.id.textViewbasstate);
		textmy = (TextView) findViewById(R.id.textbasmy);
		buttonorder = (Button) findViewById(R.id.bas_buttonorder);
		buttonmy = (ImageButton) findViewById(R.id.bas_buttonmy);
		buttonhis = (ImageButton) findViewById(R.id.bas_buttonhis);
		basview = (BASView) findViewById(R.id.basview);
		basviewenemy = (BASView) findViewById(R.id.basview1);
		viewswitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher1);
		dispmy = true;
		nonpos = false;
		
		// One detector serves both grids, so a fling on either view switches the display.
		gesturedetector = new GestureDetector(this,this);
		
		
		basview.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	return gesturedetector.onTouchEvent(event);
		    }
		});
		
		basviewenemy.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	return gesturedetector.onTouchEvent(event);
		    }
		});
		
		// A named save other than "recep" means this phone restarts a stored game: the string is
		// resent to the other phone in chunks, loaded here, then removed from storage.
		if (!savename.contentEquals("")&&!savename.contentEquals("recep")){//retrieve save
			SharedPreferences pref = context.getSharedPreferences("saves", Context.MODE_PRIVATE);
			String temp = pref.getString(savename, "");
			// Chunks 0 to 6 carry 80 characters each (offsets 0-559) and chunk 7 carries the rest,
			// so the stored string must be at least 560 characters long.
			for (int i =0;i<7;i++)
				sendSMS(phonenumb, "save"+String.valueOf(i)+temp.substring(i*80, (i+1)*80));
			sendSMS(phonenumb, "save7"+temp.substring(560));
			loadsave(temp);
			deletesave(savename);
			
		}
		
		// "recep" means this phone waits for the other to send a save; the slots are emptied so
		// ondatareceived can test them with contentEquals, and dialog 4 is shown meanwhile.
		if (savename.contentEquals("recep")){
			for (int i=0;i<8;i++)
				save[i]="";
			state = 7;
			showDialog(4);		
		}
		
	
		// othplayer is the other side's number, 1 or 2.
		if (player == 1)
			othplayer = 2;
		else
			othplayer = 1;
		
		basviewenemy.setOnShootListener(new BASView.OnShootListener(){
			public void onShoot(int[] coordonees)
			{
				// Shows the chosen cell as column letter then row; for example coordonees {3, 2}
				// reads as B3.
				textviewstate.setText(context.getString(R.string.shootin)+ " " + alpha.substring(coordonees[1]-1, coordonees[1]) + String.valueOf(coordonees[0]));
				buttonorder.setEnabled(true);
			}
		});
		
		// After a shot animation, the shot and hit arrays are copied into the other grid so both
		// views show the same board; 1.5 seconds later the game ends or the turn passes.
		basview.setOnEndAnimListener(new BASView.OnEndAnimListener(){
			public void onEndAnim(boolean victory) {
				basviewenemy.setmyshoots(basview.getmyshoots());
				basviewenemy.sethisshoots(basview.gethisshoots());
				basviewenemy.sethurtedships(basview.gethurtedships());
				if (victory)
					basview.postDelayed(victoryrun,1500);
				else
					basview.postDelayed(redirection,1500);	
			}
			
		});
		basviewenemy.setOnEndAnimListener(new BASView.OnEndAnimListener(){
			public void onEndAnim(boolean victory) {
				basview.setmyshoots(basviewenemy.getmyshoots());
				basview.sethisshoots(basviewenemy.gethisshoots());
				basview.sethurtedships(basviewenemy.gethurtedships());
				if (victory)
					basview.postDelayed(victoryrun,1500);
				else
					basview.postDelayed(redirection,1500);
			}
			
		});
		
		buttonmy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousView();
			}
			});
		buttonhis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextView();
			}
			});		
		buttonorder.setOnClickListener(new View.OnClickListener() {//Button used to confirm the shot and, before the game, the ship placement
			public void onClick(View v) {
				// The chosen cell is sent with both coordinates lowered by one so that each fits
				// in one digit; the receiver adds one back.
				if (state == 1){
					previousView();
					int [] cootemp = basviewenemy.getselectedcase();
					sendSMS(phonenumb,"sh"+String.valueOf(cootemp[0]-1)+String.valueOf(cootemp[1]-1));
					basviewenemy.setstate(2);
					state = 2;
				}
				
				if (state == 0){
					if (!basview.getplaced()){
						Toast toast = Toast.makeText(context, context.getString(R.string.placeall), Toast.LENGTH_SHORT);
						toast.show();
					}
					else{	
					int[][] myships = basview.getmyships();
					int[][] myexplo = basview.getmyexplo();
					Random rand = new Random();
					// Placement message layout: "pos", four random filler digits, four key digits,
					// two random filler digits, then two 2-digit fields per ship and one digit
					// pair per explo entry.
					String data = "pos"+String.valueOf(rand.nextInt(9000) + 1000);
					int code1 = rand.nextInt(4) + 1;
					int code2 = rand.nextInt(4);
					int code3 = rand.nextInt(6) + 1;
					int code4 = rand.nextInt(4);
					data = data + String.valueOf(code1)+ String.valueOf(code2)+ String.valueOf(code3)+ String.valueOf(code4); 
							
					// The key digits give an offset added to every ship field; for example digits
					// 2,1,3,0 give code (2+1)*10+(3+0) = 33, and the possible range is 11 to 79.
					int code = (code1 + code2)*10 + (code3 + code4);
					
					data = data +String.valueOf(rand.nextInt(90)+10);
					for (int i=0;i<7;i++){
						// The first field is ship[0]+code+3, so with code 33 and ship[0]=4 it is
						// sent as 40; values below 10 get a leading zero so each field keeps two
						// characters.
						if (myships[i][0] + code + 3 <10)
							data=data+"0"+String.valueOf(myships[i][0] + code + 3);
						else
							data=data+String.valueOf(myships[i][0] + code + 3);	
						// The second field packs ship[2] into the tens: ship[1]=5, ship[2]=1 and
						// code 33 give 5+33+10 = 48, and the receiver subtracts code and treats a
						// remainder above 9 as flag 1.
						if (myships[i][1] + code + myships[i][2]*10 < 10)
							data=data+"0"+String.valueOf(myships[i][1] + code+ myships[i][2]*10);
						else
							data=data+String.valueOf(myships[i][1] + code+ myships[i][2]*10);
					}
					// Each of the ten explo pairs is sent as two digits, each lowered by one.
					for (int i=0;i<10;i++)
						data = data+String.valueOf(myexplo[i][0]-1)+String.valueOf(myexplo[i][1]-1);
					sendSMS(phonenumb,data);
					received[0] = true;
					if (received[0]&&received[1]){
						buttonmy.setVisibility(View.VISIBLE);
						nonpos = true;
						// Player 1 takes the first shot: the enemy grid is shown and opened for
						// selection, and the confirm button stays off until onShoot reports a
						// cell.
						if (player == 1){
							
							basview.setstate(4);
							basviewenemy.setstate(1);
							state = 1;
							textviewstate.setText(context.getString(R.string.chooseshoot));
							buttonorder.setEnabled(false);
							previousView();
						}
						else{
	
							// Player 2 waits in state 6 with its own grid shown until a "sh"
							// message arrives.
							basview.setstate(4);
							basviewenemy.setstate(5);
							nextView();
							state = 6;
							textviewstate.setText(context.getString(R.string.waitingshoot));
							buttonorder.setEnabled(false);
						}
					}
					else{
						// The other placement has not arrived yet, so our grid is locked and the
						// start happens later in ondatareceived.
						basview.setstate(4);
						textviewstate.setText(context.getString(R.string.waitingplace));
						buttonorder.setEnabled(false);
					}
			
			}
			}
			}
		});
	buttonchat = (Button) findViewById(R.id.buttonticchat);
	buttonchat.setText(context.getString(R.string.clickchat));
	buttonchat.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(1);
		}
		});
	
	}
	
	/**
	 * Runs 1.5 seconds after an animation that did not end the game: state 3 means the other just
	 * shot at us, so now it is our turn; otherwise we just shot and now wait in state 6.
	 */
	private Runnable redirection = new Runnable(){
		public void run() {
			if (state == 3){
				basview.setstate(4);
				basviewenemy.setstate(1);
				state = 1;
				previousView();
				textviewstate.setText(context.getString(R.string.chooseshoot));
				buttonorder.setEnabled(false);
			}
			else{	
				basview.setstate(4);
				basviewenemy.setstate(5);
				nextView();
				state = 6;
				textviewstate.setText(context.getString(R.string.waitingshoot));
				buttonorder.setEnabled(false);
			}
			
		}
	};
	
	

	/**
	 * Handles incoming game messages: "save" chunks while waiting for a save, and "sh" shots and
	 * "pos" placements otherwise.
	 */
	protected void ondatareceived(String data) {
			if (data.contains("save")&&savename.contentEquals("recep")){
				// The digit after "save" selects the slot, so "save3xyz" stores "xyz" in save[3].
				save[Integer.parseInt(data.substring(4,5))] = data.substring(5);
				boolean temp = true;
				for (int i=0;i<8;i++)
					if (save[i].contentEquals(""))
						temp = false;
				if (temp){
					// Once all eight slots are filled they are joined in order into save[0], and
					// element 296 of the decoded array is the sender's saved state.
					save[0]=save[0]+save[1]+save[2]+save[3]+save[4]+save[5]+save[6]+save[7];
					basview.setsave(conv_str_intar(save[0],297),true);
					basviewenemy.setsave(conv_str_intar(save[0],297),true);
					// The sender can only save in state 1 or 6, so its state 1 means it shoots
					// next and this phone waits, while its state 6 means this phone shoots.
					state = conv_str_intar(save[0],297)[296];
					if (state == 1){//the other player has to shoot
					basview.setstate(4);
					basviewenemy.setstate(5);
					nextView();
					state = 6;
					textviewstate.setText(context.getString(R.string.waitingshoot));
					buttonorder.setEnabled(false);
					}
					else{//I have to shoot
						basviewenemy.setstate(1);
						basview.setstate(4);
						state = 1;
						textviewstate.setText(context.getString(R.string.chooseshoot));
						buttonorder.setEnabled(false);
						previousView();
					}
					buttonmy.setVisibility(View.VISIBLE);
					nonpos = true;
				}
				removeDialog(4);
			}
			else 
		{				if (data.contains("sh")){
						addnotifi(false);
						// While busy, the raw shot message is kept in databusy instead of being
						// applied now.
						if (busy)
							databusy = data;
						else
						{
							// The two digits are row and column lowered by one; adding one
							// restores the 1-based cell, and state 3 marks that we are being shot
							// at.
							data = data.substring(2);
							nextView();
							basview.setselectedcase(Integer.parseInt(data.substring(0,1))+1, Integer.parseInt(data.substring(1,2))+1);
							basview.setstate(3);
							state = 3;
						}
				}
				
				if (data.contains("pos")){
					// Dropping seven characters removes "pos" and the four filler digits, leaving
					// the key digits at offsets 0-3 and two filler digits at 4-5, so ship fields
					// start at offset 6.
					data = data.substring(7) +"0";
					int code = (Integer.parseInt(data.substring(0,1)) + Integer.parseInt(data.substring(1,2)))*10 + (Integer.parseInt(data.substring(2,3))+Integer.parseInt(data.substring(3,4))); 
					int[][] hisships = new int[7][3];
					for (int i=0;i<7;i++){
						// Ship i's two fields sit at offsets 6+4i and 8+4i, and the arithmetic
						// undoes the sender's +code+3 and +code.
						hisships[i][0]= Integer.parseInt(data.substring(6+i*4,8+i*4))-code-3;
						hisships[i][1]= Integer.parseInt(data.substring(8+i*4,10+i*4))-code;
						hisships[i][2]=0;
						if (hisships[i][1] > 9){
							hisships[i][2]=1;
							hisships[i][1]= hisships[i][1] - 10;
						}
					}
					basview.setotherships(hisships);
					basviewenemy.setotherships(hisships);	
					// Offset 34 is 6 plus seven ships of four digits, where the ten explo digit
					// pairs begin; each digit gets one added back.
					data = data.substring(34);
					int[][] hisexplo = new int[10][2];
					for (int i=0;i<10;i++){
						hisexplo[i][0] = Integer.parseInt(data.substring(i*2,i*2+1)) + 1;
						hisexplo[i][1] = Integer.parseInt(data.substring(i*2+1,i*2+2)) + 1;
					}
					basview.setotherexplo(hisexplo);
					basviewenemy.setotherexplo(hisexplo);
					received[1] = true;
					if (received[0]&&received[1]){
						buttonmy.setVisibility(View.VISIBLE);
						nonpos = true;
						if (player == 1){
							basview.setstate(4);
							basviewenemy.setstate(1);
							state = 1;
							textviewstate.setText(context.getString(R.string.chooseshoot));
							buttonorder.setEnabled(false);
							addnotifi(false);
							previousView();
						}
						else{
							basview.setstate(4);
							basviewenemy.setstate(5);
							nextView();
							state = 6;
							textviewstate.setText(context.getString(R.string.waitingshoot));
							buttonorder.setEnabled(false);
						}
					}
				}
			}
	}
	
	/**
	 * Fills the end-of-game dialog, where id 10 is a win and 11 a loss; victotherstate -1 means no
	 * answer from the other yet, 1 that the other left (replay disabled), and any other value that
	 * the other asked to replay.
	 */
	protected void otherdialog(int id, Dialog dialog, TextView text,TextView texttitle, ImageView image, Button but1, Button but2, Button but3, LinearLayout layout, LinearLayout layoutmid, ScrollView scroll, LinearLayout layoutchat, LinearLayout layoutbut, View viewbut,TextView textvicstate) 
	{
		texttitle.setText(context.getString(R.string.bas).toUpperCase());
		if (id==10)
			text.setText(context.getString(R.string.win));
		if (id==11)
			text.setText(context.getString(R.string.loose));
		image.setImageResource(R.drawable.icone_bas);
		
		victorydialogid = id;
		
		if (victotherstate != -1){
			textvicstate.setVisibility(View.VISIBLE);
			if (victotherstate == 1){
				textvicstate.setText(R.string.otheraband);
				but1.setEnabled(false);
			}
			else
				textvicstate.setText(R.string.otherreplay);
		}
		
		// Replay asks the other phone with "0replay"; the game restarts at once only if the other
		// already asked (victotherstate 2), otherwise the button is disabled while waiting.
		but1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				victmystate = 2;
				sendSMS(phonenumb,"0replay");
				if (victotherstate == 2)
					replay();
				else{
					textvicstate.setVisibility(View.VISIBLE);
					textvicstate.setText(R.string.waitingother);
					but1.setEnabled(false);
				}
			}
			});
		
		but2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
			});
	}
	
	/**
	 * Takes basview's 297-value save array and writes the current state into its last slot, index
	 * 296, so a reload knows whose turn it was.
	 */
	protected String save(){
		int[] temp;
		temp = basview.getsave();
		temp[296] = state;
		return conv_intar_str(temp,297);
		}

	/**
	 * Saving is allowed only between turns, in state 1 or 6, and loadsave and the save exchange
	 * rely on the state being one of these two.
	 */
	protected boolean cantsavenow(){
		if (state != 1 && state!=6)
			return true;
		else
			return false;
	}
	
	/**
	 * Restores a local save: saved state 6 means the other shoots next, and any other value
	 * restores our turn in state 1.
	 */
	protected  void loadsave(String temp){
		basview.setsave(conv_str_intar(temp,297),false);
		basviewenemy.setsave(conv_str_intar(temp,297),false);
		state = conv_str_intar(temp,297)[296];
		if (state == 6){//the other player has to shoot
		basview.setstate(4);
		basviewenemy.setstate(5);
		nextView();
		state = 6;
		textviewstate.setText(context.getString(R.string.waitingshoot));
		buttonorder.setEnabled(false);
		}
		else{//I have to shoot
			basviewenemy.setstate(1);
			basview.setstate(4);
			state = 1;
			textviewstate.setText(context.getString(R.string.chooseshoot));
			buttonorder.setEnabled(false);
			previousView();
		}
		buttonmy.setVisibility(View.VISIBLE);
		nonpos = true;
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Minimum horizontal fling speed (pixels per second) and travel (pixels) needed to switch
	 * grids.
	 */
	int SWIPE_MIN_VELOCITY = 100;
	int SWIPE_MIN_DISTANCE = 100;
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float ev1X = e1.getX();
		float ev2X = e2.getX();
		float distance = Math.abs(ev1X - ev2X);
		float velocity = Math.abs(velocityX);
		if (velocity > SWIPE_MIN_VELOCITY
                && distance > SWIPE_MIN_DISTANCE) {
			// A right-to-left fling (start x larger) shows the enemy grid and a left-to-right
			// fling shows our own; the event is never reported as consumed.
			if (ev1X > ev2X)
				previousView();
			else
				nextView();
			return false;
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
		
	/**
	 * Switches to the enemy grid only if our grid is shown and the game has started; otherwise the
	 * call has no effect.
	 */
	private void previousView()
    {
		if (dispmy&&nonpos){
	        viewswitcher.setInAnimation(this, R.anim.in_animation1);
	        viewswitcher.setOutAnimation(this, R.anim.out_animation1);
	        viewswitcher.showPrevious();
	        dispmy = false;
	        textmy.setText("Enemy ships");
		}
        
    }
	
	/**
	 * Switches back to our grid only if the enemy grid is shown and the game has started.
	 */
	private void nextView()
    {
		if (!dispmy&&nonpos){
	        viewswitcher.setInAnimation(this, R.anim.in_animation);
	        viewswitcher.setOutAnimation(this, R.anim.out_animation);
	        viewswitcher.showNext();
	        dispmy = true;
	        textmy.setText("Your ships");
		}
        
    }
	
	
	/**
	 * Runs 1.5 seconds after a winning animation; state 2 means this phone made the final shot, so
	 * it shows win dialog 10 and calls victory, otherwise loss dialog 11.
	 */
	private Runnable victoryrun = new Runnable(){
		public void run() {
			finpartie();
			if (state == 2){
				showDialog(10);
				victory();
			}
			else
				showDialog(11);
		}
	};
	
	/**
	 * Resets both grids and the game flags for a new game with the player numbers swapped.
	 */
	protected void replay(){
		
		victotherstate = -1;
		victmystate = -1;
		basview.reset();
		basviewenemy.reset();
		received = new boolean[2];
		// nextView runs before nonpos is cleared because it only switches while nonpos is true, so
		// this returns the switcher to our grid for placement.
		nextView();
		nonpos = false;
		
		// Maps 1 to 2 and 2 to 1, so the other phone becomes player 1 and shoots first in the next
		// game.
		player = -player+3;
		state = 0;
		buttonorder.setEnabled(true);
		textviewstate.setText(context.getString(R.string.placeships));
		removeDialog(victorydialogid);
		victorydialogid = -1;
	}
	
}
