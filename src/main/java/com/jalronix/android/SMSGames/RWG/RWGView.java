/*
 * Draws and animates a two-player artillery duel on a grid 12 cells wide and 7 high: player 1
 * starts in column 0 and player 2 in column 11, the move arrows keep each soldier on his own half,
 * and a wall stands between the halves. The state field drives a turn. In state 1 onDraw shows the
 * controls that getitem hit-tests. setangleselection (state 2) sweeps the aim angle,
 * setvitesseselection then sweeps the speed, and setshoot (state 4) flies a shell along a
 * ballistic arc until it strikes ground, the wall or a soldier, or leaves the field. explosion
 * (state 5) applies hits and knock-back, and 500 ms later the view returns to state 1 and reports
 * the outcome to the listener. Every animation is a Runnable that reposts itself every 20 ms and
 * invalidates the view.
 */
package com.jalronix.android.SMSGames.RWG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jalronix.android.SMSGames.R;

public class RWGView extends View {
	
	
	/**
	 * Receives the end-of-turn outcome. It stays null until setOnRWGexplosionListener is called,
	 * and while null the outcome is not reported.
	 */
	OnRWGexplosionListener onRWGexplosionListener = null;

	
	public interface OnRWGexplosionListener {
		/**
		 * Outcome codes: 0 means neither player has taken three hits, 1 means player 2 has, 2
		 * means player 1 has, and 3 means both have.
		 */
		public void onRWGexplosionChecked(int i);
	}
	/**
	 * One flag per column marking a dug trench. A trench lowers the soldier and muzzle in that
	 * column, and the ground a shell must reach there, by one cell. getsave packs these flags as a
	 * 12-bit mask.
	 */
	private boolean[] tranche = new boolean[12];
	private Paint wallPaint;
	/**
	 * Pixel size of one grid cell: a twelfth of the measured width, with yunit a seventh of the
	 * measured height.
	 */
	private float xunit;
	private float yunit;
	private Paint groundPaint;
	private Bitmap Bitmaparrowright;
	private Bitmap Bitmaparrowleft;
	private Bitmap Bitmapgrenade;
	private Bitmap Bitmapgun;
	private Bitmap Bitmappickaxe;
	private Bitmap Bitmapexplo;
	private Bitmap Bitmaplittleexplo;
	private Bitmap Bitmapheart;
	private Bitmap Bitmaptranche;
	private Bitmap[] walkBitmap = new Bitmap[3];
	private Bitmap[] walkBitmapright = new Bitmap[3];
	private Bitmap[] walkBitmapleft = new Bitmap[3];
	private Paint play1Paint;
	private Paint play2Paint;
	private Paint defaultPaint;
	/**
	 * Launch speed used in the trajectory formula. In state 2 it also sets the aim arrow's length,
	 * in twelfths of a cell.
	 */
	private float vitposition;
	/**
	 * Launch angle in degrees above the horizontal, measured toward the opponent. onDraw mirrors
	 * it for player 2.
	 */
	private int angleposition;
	private int vitvariation;
	private int anglevariation;
	/**
	 * Muzzle point in pixels. shootxposs is the horizontal distance flown and shootyposs the
	 * height above the muzzle, so the shell is drawn at (shootxdepart + shootxposs *
	 * playershooting, shootydepart - shootyposs).
	 */
	private float shootxdepart;
	private float shootydepart;
	private boolean gun;
	private float shootxposs;
	private float shootyposs;
	/**
	 * +1 when player 1 fires rightward, -1 when player 2 fires leftward.
	 */
	private int playershooting;
	private float[] playerpos = new float[2];
	/**
	 * Hits taken by each player, not lives left. The stop task treats 3 as defeated.
	 */
	private int[] playerlife = new int[2];
	/**
	 * The side whose controls are shown, 1 or 2. It is used as an index through player - 1.
	 */
	private int player = 2;
	private int state = 1;
	/**
	 * The move animation has a single set of fields, so one move animates at a time, and each
	 * setplayermove call retargets them.
	 */
	private int playermoved;
	private int startplayerposition;
	private int endplayerposition;
	private long startTime;
	
	private final int DELAY = 20;
	private final int DURATION = 500;
	private Runnable animationTask = new Runnable() {
		
		public void run() {

			long curTime = SystemClock.uptimeMillis();
			long totalTime = curTime - startTime;
			
			if (totalTime > DURATION) {
				// Once 500 ms have passed, snaps to the exact target column and stops reposting.
				playerpos[playermoved - 1] = endplayerposition;
				removeCallbacks(animationTask);
			} else {
				// Linear interpolation. For a move from 3 to 4, 250 ms in gives perCent 0.5 and
				// position 3.5. These fractional positions select the walk frames in drawplayer.
				float perCent = Math.min((float)totalTime / DURATION, 1.0f);
				playerpos[playermoved - 1] = startplayerposition + (endplayerposition - startplayerposition) * perCent;
				postDelayed(this, DELAY);
			}
			
			invalidate();
			
		}
		
	};
	
	private Runnable animationangleTask = new Runnable() {
		
		public void run() {

			// Bounces the angle in 2° steps every 20 ms, between -30° and 30° for the gun or -30°
			// and 85° for the grenade. Starting at 0 with +2, it reaches 30° after 15 ticks.
			if (gun) {
				if (angleposition <= -30) {
					anglevariation = 2;
				}
				if (angleposition >= 30) {
					anglevariation = -2;
				}
			} else {
				if (angleposition <= -30) {
					anglevariation = 2;
				}
				if (angleposition >= 85) {
					anglevariation = -2;
				}
			}
			angleposition = angleposition + anglevariation;
			postDelayed(this, DELAY);
			
			invalidate();
			
		}
		
	};
	private Runnable animationvitTask = new Runnable() {
		
		public void run() {

			// Starting from 1 (set by setvitesseselection), the speed climbs one per tick and then
			// bounces between 3 and 35.
			if (vitposition <= 3) {
				vitvariation = 1;
			}
			if (vitposition >= 35) {
				vitvariation = -1;
			}
			vitposition = vitposition + vitvariation;
			postDelayed(this, DELAY);
			
			invalidate();
			
		}
		
	};
	private Runnable animationshootTask = new Runnable() {
		
		public void run() {

			// The gun shell advances a tenth of a cell per tick and the grenade a fifth, so a
			// grenade crosses a column in 5 ticks and a bullet in 10.
			if (gun) {
				shootxposs = shootxposs + xunit / 10;
			} else {
				shootxposs = shootxposs + xunit / 5;
			}
			// Height from y = x·tanθ − g·x²/(2v²cos²θ), with x in cells, 4.905 = g/2 and 1 + tan²θ
			// = 1/cos²θ, scaled to pixels by yunit. For example θ = 45°, v = 10 and x = 2 give 2 −
			// 0.39 ≈ 1.61 cells above the muzzle.
			shootyposs = (float) (((-4.905 * Math.pow(shootxposs / xunit, 2) * (1 + Math.pow(Math.tan(Math.toRadians(angleposition)), 2))) / Math.pow(vitposition, 2) + shootxposs / xunit * Math.tan(Math.toRadians(angleposition))) * yunit);
			
			float temp = 0;
			// Checks for a trench in the column under the shell, which lets the shell fall one
			// cell deeper there. Off the board the index can leave 0..11, and the caught exception
			// then leaves temp at 0.
			try {
				if(tranche[(int) ((shootxdepart + (shootxposs * playershooting))/xunit)]){
					temp = yunit;
				}
			} catch (Exception e) {		}
			
			// Explodes when the shell reaches the ground, two cells above the bottom edge (one
			// lower over a trench). It also explodes inside the wall strip, 5.9 to 6.1 cells
			// across, when it is under 2.9 cells or between 3.2 and 4.5 cells above the bottom;
			// elsewhere in that strip it flies on.
			if (shootydepart - shootyposs  >= getMeasuredHeight() - 2f * yunit + temp || ((xunit * 5.9f) <= shootxdepart + (shootxposs * playershooting) && (xunit * 6.1f) >= shootxdepart + (shootxposs * playershooting) && 
					(shootydepart - shootyposs  >= getMeasuredHeight() - 2.9f * yunit || (shootydepart - shootyposs  >= getMeasuredHeight() - 4.5f * yunit && shootydepart - shootyposs  <= getMeasuredHeight() - 3.2f * yunit)))) {
				explosion();
			} else if (shootydepart - shootyposs  >= getMeasuredHeight() - 3.3 * yunit + temp && ((shootxdepart + (shootxposs * playershooting) > playerpos[0] * xunit && shootxdepart + (shootxposs * playershooting) < (playerpos[0] + 0.7) * xunit) || 
					(shootxdepart + (shootxposs * playershooting) > (playerpos[1] + 0.3) * xunit && shootxdepart + (shootxposs * playershooting) < (playerpos[1] + 1) * xunit))) {
						explosion();
			} else if (shootxdepart + (shootxposs * playershooting) < -4f * xunit || shootxdepart + (shootxposs * playershooting) > 17f * xunit) {
				explosion();
			} else {
				// Only this branch reposts, so every explosion ends the flight.
				postDelayed(this, DELAY);				
			}
		
			invalidate();
		}
	
	};
	private Runnable animationstopexloTask = new Runnable() {
		
		public void run() {
			
			// Runs 500 ms after explosion so the blast stays visible, then reopens the controls
			// and reports the outcome code.
			state = 1;
			if (onRWGexplosionListener != null) {
				if (playerlife[0] == 3 && playerlife[1] == 3) {
					onRWGexplosionListener.onRWGexplosionChecked(3);
				} else if (playerlife[0] == 3) {
					onRWGexplosionListener.onRWGexplosionChecked(2);
				} else if (playerlife[1] == 3) {
					onRWGexplosionListener.onRWGexplosionChecked(1);
				} else {
					onRWGexplosionListener.onRWGexplosionChecked(0);
				}
			}
			
			invalidate();
			
		}
		
	};
	
    public RWGView( Context context, AttributeSet attrs) {

		super(context, attrs);
		initView();
		
	}
	
    public RWGView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		initView();
		
	}
	
	public RWGView(Context context) {

		super(context);
		initView();
		
	}
	
	/**
	 * Returns the live array. setresetgamedata replaces it, so a reference kept from an earlier
	 * call then goes stale.
	 */
	public float[] getplayerpos() {
		
		return playerpos;
	
	}
	
	public int getanglepos() {
		
		return angleposition;
	
	}
	
	public int getvitpos() {
		
		return Math.round(vitposition);
	
	}
	
	/**
	 * Tests a touch point in pixels against the state-1 controls in order and returns a name or
	 * "nothing". For example, with player 1 at column 2 and 100-pixel cells, a tap at (350, 400)
	 * lies in x 300..420 and y 320..500, giving "arrowright". Player 2's left arrow needs a column
	 * past 6, and player 1's right arrow needs a column below 5.
	 */
	public String getitem(float x, float y) {
		
		if (y > 5 * yunit && x < xunit * (playerpos[player - 1] + 2) && x > xunit * (playerpos[player - 1] - 1)) {
			return "pickaxe";
		} else if (y < 3 * yunit && x < xunit * 6 && x > xunit * 3) {
			return "gun";
		} else if (y < 3 * yunit && x < xunit * 9 && x > xunit * 7) {
			return "grenade";
		} else if (y > 3.2f * yunit && y < 5 * yunit && x < xunit * playerpos[player - 1] && x > xunit * (playerpos[player - 1] - 1.2f) && (player == 1 || playerpos[player - 1] > 6)) {
			return "arrowleft";
		} else if (y > 3.2f * yunit && y < 5 * yunit && x > xunit * (playerpos[player - 1] + 1) && x < xunit * (playerpos[player - 1] + 2.2f) && (player == 2 || playerpos[player - 1] < 5)) {
			return "arrowright";
		} else {
			return "nothing";
		}
		
	}
	
	/**
	 * Layout: [column 1, column 2, hits 1, hits 2, trench mask, player, state]. Trenches in
	 * columns 0 and 2 give the mask 1 + 4 = 5.
	 */
	public int[] getsave() {
		
		int[] data = new int[7];
		
		data[0] = Math.round(playerpos[0]);
		data[1] = Math.round(playerpos[1]);
		System.arraycopy(playerlife, 0, data, 2, 2);
		int t = 0;
		for (int n = 11; n > -1; n--) {
			if (tranche[n]){
				t = t + (int) Math.pow(2, n);
			}
		}
		data[4] = t;
		data[5] = player;
		data[6] = state;
		
		return data;
		
	}
	
	/**
	 * Starts a new board with the players in columns 0 and 11, no hits and no trenches. player and
	 * state are left as they are.
	 */
	public void setresetgamedata() {
		
		playerpos = new float[2];
		playerlife = new int[2];
		tranche = new boolean[12];
		playerpos[1] = 11;
		invalidate();
		
	}
	
	/**
	 * Inverse of getsave. Decoding from bit 11 down, the higher bits are already subtracted, so t
	 * / 2^n is 0 or 1: 5 sets column 2, leaving 1, which sets column 0. This needs a mask in
	 * 0..4095. A received save swaps the players with 3 − p and maps the state with 1 − s.
	 */
	public void setsave(int[] data, boolean received) {
		
		playerpos[0] = data[0];
		playerpos[1] = data[1];
		System.arraycopy(data, 2, playerlife, 0, 2);
		int t = data[4];
		for (int n = 11; n > -1; n--) {
			tranche[n] = (int)(t / Math.pow(2, n)) == 1;
			if (tranche[n]){
				t = t - (int) Math.pow(2, n);
			}
		}
		if (received) {
			player = - data[5] + 3;
			state = - data[6] + 1;
		} else {
			player = data[5];
			state = data[6];
		}
		invalidate();
		
	}
	
	public void setOnRWGexplosionListener(OnRWGexplosionListener listener) {
		this.onRWGexplosionListener = listener;
	}

	public void setplayer(int playernum) {
		
		player = playernum;
		
	}
	
	public void setstate(int wantedstate) {
		
		state = wantedstate;
		
	}
	
	/**
	 * position must be a column, 0..11.
	 */
	public void settranche(int position) {
		
		tranche[position] = true;
		invalidate();
		
	}
	/**
	 * Walks soldier playermovednow (1 or 2) from its rounded column to positionnext over 500 ms.
	 */
	public void setplayermove(int playermovednow, int positionnext) {
		
		startplayerposition = Math.round(playerpos[playermovednow - 1]);
		endplayerposition = positionnext;
		playermoved = playermovednow;
        startTime = SystemClock.uptimeMillis();
        postDelayed(animationTask, DELAY);
		
	}
	/**
	 * Enters state 2. The speed is fixed at 12 so the aim arrow is one cell long ((xunit / 12) ·
	 * 12). The muzzle sits 0.8 into player 1's cell or 0.2 into player 2's, and 0.9 cells lower
	 * over a trench.
	 */
	public void setangleselection(Boolean gunnow) {
		
		vitposition = 12f;
		state = 2;
		gun = gunnow;
		angleposition = 0;
		anglevariation = 2;
		shootxdepart = xunit * (playerpos[0] + 0.8f);
		shootydepart = yunit * 4;
		if(tranche[(int) playerpos[player - 1]]){
			shootydepart = yunit * 4.9f;
		}
		if (player == 2) {
			shootxdepart = xunit * (playerpos[1] + 0.2f);
		}
		postDelayed(animationangleTask, DELAY);
		
	}
	/**
	 * Removing the angle task freezes the chosen angle before the speed sweep starts.
	 */
	public void setvitesseselection() {
		
		removeCallbacks(animationangleTask);
		vitposition = 1;
		vitvariation = 1;
		postDelayed(animationvitTask, DELAY);
		
	}
	
	/**
	 * Both sweeps are stopped first because they would keep changing the angle and speed during
	 * the flight. The player parameter hides the field, so the firing side comes from the
	 * argument. Speed is divided by 4, so 48 gives 12.
	 */
	public void setshoot(int player, int angle, int speed, boolean gunnow) {
		
		removeCallbacks(animationvitTask);
		removeCallbacks(animationangleTask);
		playershooting = 1;
		gun = gunnow;
		state = 4;
		shootxposs = 0;
		shootyposs = 0;
		shootxdepart = xunit * (playerpos[0] + 0.8f);
		shootydepart = yunit * 4;
		if(tranche[(int) playerpos[player - 1]]){
			shootydepart = yunit * 4.9f;
		}
		vitposition = speed / 4.0f;
		angleposition = angle;
		if (player == 2) {
			playershooting = -1;
			shootxdepart = xunit * (playerpos[1] + 0.2f);
		}
		postDelayed(animationshootTask, DELAY);
		
	}
	
	/**
	 * A soldier whose centre, (pos+0.5) cells across and 4.5 cells down, is within 1.2 cells of
	 * the shell takes a hit. He is pushed one column away from the shell: right if it is left of
	 * him (unless at 11), left if it is right of him (unless at 0). A shell directly above pushes
	 * nothing.
	 */
	private void explosion() {
		
		state = 5;
		for  (int i = 0; i < 2; i++){
			if (Math.sqrt(Math.pow(shootxdepart + (shootxposs * playershooting) - (playerpos[i] + 0.5) * xunit,2) + Math.pow(shootydepart - shootyposs  - 4.5f * yunit, 2)) <= xunit * 1.2f){
				playerlife[i]++;
				if (shootxdepart + (shootxposs * playershooting) < playerpos[i] * xunit && playerpos[i] != 11) {
					setplayermove(i + 1, Math.round(playerpos[i]) + 1);
				} 
				if (shootxdepart + (shootxposs * playershooting) > (playerpos[i] + 1) * xunit && playerpos[i] != 0) {
					setplayermove(i + 1, Math.round(playerpos[i]) - 1);
				}
			}
		}
		postDelayed(animationstopexloTask, DURATION);
		
	}
	

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Fits the largest 12:7 rectangle into the offered size. For 1200×1000, 1000/7 ≈ 142.9
		// exceeds 1200/12 = 100, so the view measures 1200×700.
		int Width = MeasureSpec.getSize(widthMeasureSpec);
		int Height = MeasureSpec.getSize(heightMeasureSpec);
		if (Height / 7f > Width / 12f) {
				this.setMeasuredDimension(Width, (int) ((Width / 12f) * 7));
				xunit = Width / 12f;
				yunit = (((Width / 12f) * 7 + 1) / 7f);
		} if (Height / 7f <= Width / 12f) {
				this.setMeasuredDimension((int) ((Height / 7f) * 12), Height);
				xunit = (((Height / 7f) * 12 + 1) / 12f);
				yunit = Height / 7f;
		}
		// The units are recomputed from the measured size, replacing the values set in the
		// branches.
		xunit = getMeasuredWidth() / 12f;
		yunit = getMeasuredHeight() / 7f;
		// resize takes the height first. A negative width mirrors the image, so the left arrow is
		// the resized right arrow flipped.
		Bitmaparrowright = resize(Bitmaparrowright, Math.round(xunit), Math.round(xunit));
		Bitmaparrowleft = resize(Bitmaparrowright, Math.round(xunit), -Math.round(xunit));
		Bitmapgrenade = resize(Bitmapgrenade, Math.round(xunit * 2),
				Math.round(xunit * 2));
		Bitmapgun = resize(Bitmapgun, Math.round(xunit * 2),
				Math.round(xunit * 2));
		Bitmappickaxe = resize(Bitmappickaxe, Math.round(xunit * 2),
				Math.round(xunit * 2));
		Bitmapexplo = resize(Bitmapexplo, Math.round((xunit * 3)),
				Math.round(xunit * 3));
		// Built from the freshly resized big explosion, at a third of its size.
		Bitmaplittleexplo = resize(Bitmapexplo, Math.round((xunit)),
				Math.round(xunit));
		Bitmapheart = resize(Bitmapheart, Math.round((xunit / 2f)),
				Math.round(xunit / 2f));
		Bitmaptranche = resize(Bitmaptranche, Math.round(xunit * 2),
				Math.round(xunit * 2));
		// The walk sprites are rescaled from the originals decoded in initView, at 1.3 cells tall
		// and 1.2 wide, with mirrored copies facing left for player 2.
		for (int i = 0; i < 3; i++) {
		walkBitmapright[i] = resize(walkBitmap[i], Math.round((yunit * 1.3f)),
				Math.round(xunit * 1.2f));
		walkBitmapleft[i] = resize(walkBitmap[i], Math.round((yunit * 1.3f)),
				Math.round(-xunit * 1.2f));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Trenches on player 2's half shift 0.25 cell right, and those on player 1's half shift
		// 0.05 cell left.
		for (int i = 0; i < 12; i++) {
			if(tranche[i]){
				if(i > 5) {
					canvas.drawBitmap(Bitmaptranche, xunit * (i + 0.25f), yunit * 4.07f, groundPaint);
				} else {
					canvas.drawBitmap(Bitmaptranche, xunit * (i - 0.05f), yunit * 4.07f, groundPaint);
				}
			}
		}
		drawplayer(playerpos[0], 1, canvas);
		drawplayer(playerpos[1], 2, canvas);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				if (playerlife[i] <= j) {
					// Three hearts per player, with player 2's row starting 9.5 units to the
					// right. playerlife counts the hits taken: hearts already lost use the
					// red-filtered paint.
					canvas.drawBitmap(Bitmapheart,  xunit / 2f + j * xunit / 2f + i * 9.5f * xunit, yunit / 3f, defaultPaint);
				} else {
					canvas.drawBitmap(Bitmapheart,  xunit / 2f + j * xunit / 2f + i * 9.5f * xunit, yunit / 3f, play2Paint);
				}
			}
		}
		
		// Player 2's pickaxe is drawn one column further left. The pickaxe is hidden once the
		// player's rounded column already has a trench.
		if (state == 1){
			int temp = 0;
			if(player == 2){
				temp = -1;
			}
			if((playerpos[player - 1] > 0 & player == 1) || playerpos[player - 1] > 6) {
				canvas.drawBitmap(Bitmaparrowleft, xunit * (playerpos[player - 1] - 1), yunit * 4, defaultPaint);
			}
			if((playerpos[player - 1] < 11 &  player == 2) || playerpos[player - 1] < 5) {
				canvas.drawBitmap(Bitmaparrowright, xunit * (playerpos[player - 1] + 1), yunit * 4, defaultPaint);
			}
			canvas.drawBitmap(Bitmapgun, xunit * 3, yunit, defaultPaint);
			canvas.drawBitmap(Bitmapgrenade, xunit * 7, yunit, defaultPaint);
			if(!tranche[Math.round(playerpos[player - 1])]){
				canvas.drawBitmap(Bitmappickaxe, xunit * (playerpos[player - 1] + temp), yunit * 5, defaultPaint);
			}
		} 
		if (state == 2) {
			// Player 2's angle is mirrored (180 − θ) so the arrow points left, and its length is
			// (xunit / 12) · speed: a speed of 24 gives two cells. Eleven copies, offset 0.25 px
			// perpendicular to the shaft, thicken the shaft and the two barbs. The barbs are xunit
			// / 5 long and sit 135° either side of the shaft.
			int tempang = angleposition;
			if(player == 2) {
				tempang = 180 - angleposition;
			}
			float tempx = (float)(shootxdepart + ((xunit / 12f) * vitposition  * Math.cos(Math.toRadians(tempang))));
			float tempy = (float)(shootydepart - ((xunit / 12f) * vitposition  * Math.sin(Math.toRadians(tempang))));
			for (int n = -5; n < 6; n++) {
				float dy = 0.25f * n * (float) Math.cos(Math.toRadians(tempang));
				float dx = 0.25f * n * (float) Math.sin(Math.toRadians(tempang));
				canvas.drawLine(shootxdepart + dx, shootydepart + dy, tempx + dx, tempy + dy, play2Paint);
				canvas.drawLine((float) (dx + ((xunit / 5f) * Math.cos(Math
						.toRadians(Math.pow(-1, player - 1)
								* (angleposition + 135 - ((player - 1) * 90)))))
						+ tempx), dy + (float) ((xunit / 5f) * -Math.sin(Math
						.toRadians(Math.pow(-1, player - 1)
								* (angleposition + 135 - ((player - 1) * 90)))))
						+ tempy, dx + tempx, dy + tempy, play2Paint);
				canvas.drawLine((float) (dx + ((xunit / 5f) * Math.cos(Math
						.toRadians(Math.pow(-1, player - 1)
								* (angleposition - 135 + ((player - 1) * 90)))))
						+ tempx), dy + (float) ((xunit / 5f) * -Math.sin(Math
						.toRadians(Math.pow(-1, player - 1)
								* (angleposition - 135 + ((player - 1) * 90)))))
						+ tempy, dx + tempx, dy + tempy, play2Paint);
			}
		}
		// The shell radius is a twentieth of a cell for the gun and an eleventh for the grenade.
		if (state == 4) {
			if (gun){
			canvas.drawCircle(shootxdepart + shootxposs * playershooting, shootydepart - shootyposs, xunit / 20f, play2Paint);
			} else {
			canvas.drawCircle(shootxdepart + shootxposs * playershooting, shootydepart - shootyposs, xunit / 11f, play2Paint);
			}
		}
		// Centres the blast on the shell: 1 cell wide for the gun, 3 cells wide and raised a
		// further quarter cell for the grenade.
		if (state == 5) {
			if (gun){
				canvas.drawBitmap(Bitmaplittleexplo, shootxdepart - 0.5f * xunit + shootxposs * playershooting,
						shootydepart - 0.5f * yunit - shootyposs, defaultPaint);
			} else {
			canvas.drawBitmap(Bitmapexplo, shootxdepart - 1.5f * xunit + shootxposs * playershooting,
					shootydepart - 1.75f * yunit - shootyposs, defaultPaint);
			}
		}
		
		
	}
	/**
	 * The player parameter hides the field and chooses the tint and facing. The sprite drops one
	 * cell when the rounded column has a trench.
	 */
	private void drawplayer(float xpos, int player, Canvas canvas) {
		
		int temp = 0;
		if (tranche[Math.round(xpos)]) {
			temp = 1;
		}
		int i;
		// Picks the walk frame from the fractional part f: frame 1 for 0.2<f<0.4; frame 0 for
		// f<0.2, 0.4<f<0.6 or f>0.8; frame 2 otherwise. A move from 3 to 4 shows frames 0, 1, 0,
		// 2, 0.
		if (Math.floor(xpos) + 0.2 > xpos || (Math.floor(xpos) + 0.6 > xpos && Math.floor(xpos) + 0.4 < xpos) ||
				Math.floor(xpos) + 0.8 < xpos){
			i = 0;
		} else if (Math.floor(xpos) + 0.4 > xpos && Math.floor(xpos) + 0.2 < xpos){
			i = 1;
		} else {
			i = 2;
		}
		if (player == 1) {
			canvas.drawBitmap(walkBitmapright[i], xunit * xpos, yunit * (temp + 3.7f), play1Paint);
		} else {
			canvas.drawBitmap(walkBitmapleft[i], xunit * xpos, yunit * (temp + 3.7f), play2Paint);
		}
	}
	
	/**
	 * Scales with a Matrix into a new bitmap, and a negative size flips it. The source bitmap must
	 * not be null.
	 */
	private Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}
	
    private void initView(){
    	
    	groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	groundPaint.setColor(Color.rgb(107, 66, 38));
    	wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	wallPaint.setColor(Color.rgb(80, 45, 45));
    	play1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	// LightingColorFilter multiplies each channel by the first colour and adds the second.
    	// Player 1 keeps only blue and player 2 only red, and play2Paint also draws the aim arrow,
    	// the shell and lost hearts.
    	ColorFilter filter = new LightingColorFilter(0xFF0000FF, 0x00000001);
    	play1Paint.setColorFilter(filter);
    	defaultPaint = new  Paint(Paint.ANTI_ALIAS_FLAG);
        // The view is not measured yet, so these are zero. onMeasure sets the real units.
        xunit = getMeasuredWidth() / 12f;
        yunit = getMeasuredHeight() / 7f;
        walkBitmap[0] = BitmapFactory.decodeResource(getResources(), R.drawable.soldatwalk);
        walkBitmap[1] = BitmapFactory.decodeResource(getResources(), R.drawable.soldatwalkb);
        walkBitmap[2] = BitmapFactory.decodeResource(getResources(), R.drawable.soldatwalkt);
    	play2Paint = new  Paint();
    	ColorFilter filter2 = new LightingColorFilter(0xFFFF0000, 0x00000001);
    	play2Paint.setColorFilter(filter2);
    	Bitmaparrowright = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
    	Bitmapgrenade = BitmapFactory.decodeResource(getResources(), R.drawable.grenade);
    	Bitmapgun = BitmapFactory.decodeResource(getResources(), R.drawable.gun);
    	Bitmappickaxe = BitmapFactory.decodeResource(getResources(), R.drawable.ironpickaxe);
    	Bitmapexplo = BitmapFactory.decodeResource(getResources(), R.drawable.explosion);
    	Bitmapheart = BitmapFactory.decodeResource(getResources(), R.drawable.heart);
    	Bitmaptranche = BitmapFactory.decodeResource(getResources(), R.drawable.tranche);
    	playerpos[1] = 11;

    }
    
}
