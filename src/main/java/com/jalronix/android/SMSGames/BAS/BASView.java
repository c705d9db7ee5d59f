package com.jalronix.android.SMSGames.BAS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.jalronix.android.SMSGames.R;

import java.util.Random;

public class BASView extends View {
	OnShootListener onshootListener = null; 
	OnEndAnimListener onendanimListener = null; 
	private float unit;					//unit for the drawings, one square of the grid
	private Paint whitePaint;			//paint used for transparent white (the border)
	private String alpha = "ABCDEFGHIJ";	//names of the rows
	private String explosive;			//hurt by explosive string
	private String miss;				//missed string
	private String sunk;				//ship sunk string
	private String hit;					//hurted string
	private int[][] myships = new int[7][3];			//your position of your ships (x,y,orientation) orientation = 0/1 (0 = vertical, 1 = horizontal)
	private int[][] otherships = new int[7][3];		//position of the other ships (x,y,orientation) orientation = 0/1 (0 = vertical, 1 = horizontal)
	private int[][] myexplo = new int[10][2];			//position of your explosive (x,y)
	private int[][] otherexplo = new int[10][2];		//position of the other explosive (x,y)
	private Bitmap[][] shipsBitmap = new Bitmap[4][2];		//list of bitmaps of the ships
	private int shipping = 0;				//index of the ship being placed, number of ship places is shipping
	private int moving = -1;					//index of the ship being moved, -1 if no ship are being moved
	private int[] selectedcase = {-1, -1};		//coordinates where the player want to shoot when tapping
	private float[] missile = {-1, -1, 0, 0.5f};		//x, y, angle of the missile, size in unit
	private Bitmap Bitmapexplosif;
	private Bitmap Bitmapaleau;
	private int[] shiplong = new int[7];			//longueur de chaque bateau
	private boolean explosion = false;
	private Bitmap Bitmapfire;
	private int[][] myshoots = new int[10][10];		//0 = nothing, 1 = miss, 2 = hurt, 3 = danger
	private int[][] hisshoots = new int[10][10];		//liste de tir
	private int[][] hurtedships = new int[7][2];	//liste des bateaux touchés
	private int state = 0;				//0 = placing ships, 1 = choosing select, 2 = own shot animation, 3 = opponent shot animation, then 7 - state
	private Bitmap Bitmapfond;		//bitmap of the background
	private Bitmap Bitmapmis;
	private Bitmap Bitmapmisombre;
	private Bitmap Bitmapexplo;
	private Bitmap Bitmaplittlefire;
	private CountDownTimer mCountdownTillNextEvent;
	private Toast mFancyToast;
	private boolean mTakeEvent = false;
	private boolean mTimerRunning = false;

	public BASView(Context context) {
		super(context);
		initView();
	}

	public BASView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BASView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	//--------Listeners------------------------------------
	
	public interface OnShootListener {
	    void onShoot(int[] co);
	}
	
	public interface OnEndAnimListener {
		void onEndAnim(boolean victory);
	}
	
	//---------------------------------------------------
	
	public int[] getsave()	{
		// Flat save layout, in order: myships 7x3 (offset 0), otherships 7x3 (21), hurtedships 7x2
		// (42), myexplo 10x2 (56), otherexplo 10x2 (76), myshoots 10x10 (96), hisshoots 10x10
		// (196), state (296); 297 ints in all.
		int[] save = new int[3*7+3*7+2*7+2*10+2*10+10*10+10*10+1];
		for (int i = 0; i < 7; i++)	{
			System.arraycopy(myships[i], 0, save, i*3, 3);
			System.arraycopy(otherships[i], 0, save, 3*7+i*3, 3);
			System.arraycopy(hurtedships[i], 0, save, 3*7+3*7+i*2, 2);
		}
		for (int i = 0; i < 10; i++)	{
			System.arraycopy(myexplo[i], 0, save, 3*7+3*7+2*7+i*2, 2);
			System.arraycopy(otherexplo[i], 0, save, 3*7+3*7+2*7+2*10+i*2, 2);
			System.arraycopy(myshoots[i], 0, save, 3*7+3*7+2*7+2*10+2*10+i*10, 10);
			System.arraycopy(hisshoots[i], 0, save, 3*7+3*7+2*7+2*10+2*10+10*10+i*10, 10);
		}
		save[3*7+3*7+2*7+2*10+2*10+10*10+10*10] = state;
		return save;
	}
	
	public boolean getplaced()	{
		return shipping == 7;
	}
	
	public int[][] getmyexplo()	{
		return myexplo;
	}
	
	public int[][] getmyships()	{
		return myships;
	}
	
	public int[] getselectedcase()	{
		return selectedcase;
	}
	
	public int[][] gethurtedships()	{
		return hurtedships;
	}

	public int[][] getmyshoots()	{
		return myshoots;
	}
	
	public int[][] gethisshoots()	{
		return hisshoots;
	}



	public void reset()	{				//reset the view to the start
		state = 0;					//reset all the variables
		myships = new int[7][3];
		otherships = new int[7][3];
		shipping = 0;
		moving = -1;
		selectedcase[0] = -1;
		selectedcase[1] = -1;
		missile[0] = -1;
		missile[1] = -1;
		missile[2] = 0;
		missile[3] = 0.5f;
		explosion = false;
		myshoots = new int[10][10];
		hisshoots = new int[10][10];
		hurtedships = new int[7][2];
		int x, y;
		Random rand = new Random();
		for (int i = 0; i < 10; i++)	{
			// Starting at (0, 0) is out of the grid, so itemat returns -2 and the loop always
			// draws at least one random square; it repeats until the square holds neither ship nor
			// earlier explosive.
			x = 0;
			y = 0;
			while (itemat(x, y, 0, 1, true) != -1)			{
				x = rand.nextInt(10)+1;
				y = rand.nextInt(10)+1;
			}
			myexplo[i][0] = x;
			myexplo[i][1] = y;
		}
		invalidate();				//invalidating to update (draw) the view
	}
	
	/**
	 * With received set, the buffer comes from the other side, so every "my" block is read into
	 * the "other" array and the two columns of hurtedships are swapped; the saved state in the
	 * last slot is not read back here.
	 */
	public void setsave(int[] save, boolean received)	{
		if (received)	{
			for (int i = 0; i < 7; i++)	{
				System.arraycopy(save, i*3, otherships[i], 0, 3);
				System.arraycopy(save, 3*7+i*3, myships[i], 0, 3);
				System.arraycopy(save, 3*7+3*7+i*2, hurtedships[i], 0, 2);
				int temp = hurtedships[i][0];
				hurtedships[i][0] = hurtedships[i][1];
				hurtedships[i][1] = temp;
			}
			for (int i = 0; i < 10; i++)	{
				System.arraycopy(save, 3*7+3*7+2*7+i*2, otherexplo[i], 0, 2);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+i*2, myexplo[i], 0, 2);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+2*10+10*10+i*10, myshoots[i], 0, 10);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+2*10+i*10, hisshoots[i], 0, 10);
			}
		}
		else	{
			for (int i = 0; i < 7; i++)	{
				System.arraycopy(save, i*3, myships[i], 0, 3);
				System.arraycopy(save, 3*7+i*3, otherships[i], 0, 3);
				System.arraycopy(save, 3*7+3*7+i*2, hurtedships[i], 0, 2);
			}
			for (int i = 0; i < 10; i++)	{
				System.arraycopy(save, 3*7+3*7+2*7+i*2, myexplo[i], 0, 2);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+i*2, otherexplo[i], 0, 2);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+2*10+i*10, myshoots[i], 0, 10);
				System.arraycopy(save, 3*7+3*7+2*7+2*10+2*10+10*10+i*10, hisshoots[i], 0, 10);
			}			
		}
		shipping = 0;				//reset all the variables
		moving = -1;
		selectedcase[0] = -1;
		selectedcase[1] = -1;
		missile[0] = -1;
		missile[1] = -1;
		missile[2] = 0;
		missile[3] = 0.5f;
		explosion = false;
		invalidate();				//invalidating to update (draw) the view
	}

	public void sethurtedships(int[][] hurted)	{
		hurtedships = hurted;
	}
	
	public void setmyshoots(int[][] myshootsb)	{
		myshoots = myshootsb;
	}

	public void sethisshoots(int[][] hisshootsb)	{
		hisshoots = hisshootsb;
	}
	
	public void setotherships(int[][] position)	{
		otherships = position;
	}
	
	public void setotherexplo(int[][] positione)	{
		otherexplo = positione;
	}
	
	public void setselectedcase(int x, int y)	{
		selectedcase[0] = x;
		selectedcase[1] = y;
	}
	
	public void setOnShootListener(OnShootListener onShootListener) {
		this.onshootListener = onShootListener;
	}
	
	public void setOnEndAnimListener(OnEndAnimListener onEndAnimListener) {
		this.onendanimListener = onEndAnimListener;
	}
	
	public void setstate(int astate)	{
		state = astate;
		if (astate == 2 || astate == 3)	{
			explosion = false;
			missile[0] = 6;
			missile[1] = 0;
			// Aim angle from the launch point (6, 0) to the centre of the target square. Example:
			// target (8, 3) gives -atan(2.5/3.5), about -35.5 degrees.
			missile[2] = (float) -Math.toDegrees(Math.atan((selectedcase[0]-5.5f)/(selectedcase[1]+0.5f)));
			postDelayed(animationshootTask, 1);
		}
		invalidate();
	}

	//--------onMeasure-------------------------------------
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 		{
		int d = 0;
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);				//Get the width 	measured by the OS
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);			//Get the height 	measured by the OS
		d = Math.min(measuredWidth, measuredHeight);							//Find which is smaller
		setMeasuredDimension(d, d);												//The View will make itself square
		// The grid is 11 units wide: one label strip plus 10 squares.
		unit = d/11f;															//Find the unit size
		
		shipsBitmap[0][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship2);	//Load ships Bitmaps
		shipsBitmap[1][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship3);
		shipsBitmap[2][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship4);
		shipsBitmap[3][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship5);
		Bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.bas_fond);			//Load background Bitmap
		Bitmapmis = BitmapFactory.decodeResource(getResources(), R.drawable.bas_mis);
		Bitmapmisombre = BitmapFactory.decodeResource(getResources(), R.drawable.bas_misombre);
		Bitmapexplo = BitmapFactory.decodeResource(getResources(), R.drawable.explosion);
		Bitmapfire = BitmapFactory.decodeResource(getResources(), R.drawable.bas_fire);
		Bitmapaleau = BitmapFactory.decodeResource(getResources(), R.drawable.bas_aleau);
		Bitmaplittlefire = BitmapFactory.decodeResource(getResources(), R.drawable.bas_littlefire);
		Bitmapexplosif = BitmapFactory.decodeResource(getResources(), R.drawable.bas_explosif);
		
		// The background tile covers 2x2 squares plus one pixel so the 6x6 tiling has no gaps.
		Bitmapfond = resize(Bitmapfond, Math.round(unit*2)+1, Math.round(unit*2)+1);		//Redrawing at the asked unit size
		Bitmapmisombre = resize(Bitmapmisombre, Math.round(unit), Math.round(unit));
		Bitmapfire = resize(Bitmapfire, Math.round(unit), Math.round(unit));
		Bitmapaleau = resize(Bitmapaleau, Math.round(unit), Math.round(unit));
		Bitmapexplo = resize(Bitmapexplo, Math.round(2*unit), Math.round(2*unit));
		Bitmaplittlefire = resize(Bitmaplittlefire, Math.round(unit), Math.round(unit));
		Bitmapexplosif = resize(Bitmapexplosif, Math.round(unit), Math.round(unit));
		for (int i = 0; i < 4; i++)	{
			// Only column 0 of shipsBitmap is filled; ship bitmap index is length - 2, so lengths
			// 2..5 map to 0..3.
			shipsBitmap[i][0] = resize(shipsBitmap[i][0], (int)unit, (int)((i+2)*unit));
		}

	}
	
	//-------onDraw--------------------------------------
	
	@Override
	protected void onDraw(Canvas canvas) 		{
		Paint paint = null;											//Reserves paint for reuse
		for (int i = 0; i < 6; i++)	{								//Draw the background
			for (int j = 0; j < 6; j++)	{
				canvas.drawBitmap(Bitmapfond, i*2*unit+1, j*2*unit+1, new Paint());
			}
		}
		
		canvas.drawRect(0, 0, unit*11, unit, whitePaint);								//Draw the top white strip
		canvas.drawRect(0, unit, unit, unit*11, whitePaint);								//Draw the left white strip
		
		for (int i = 0; i < 12; i++)		{							//Draw the mesh
			canvas.drawLine(0, unit*i, unit*11, unit*i, new Paint(Color.BLACK));
			canvas.drawLine(unit*i, 0, unit*i, unit*11, new Paint(Color.BLACK));
		}
		
		canvas.drawLine(unit-1, unit-1, unit*11, unit-1, new Paint(Color.BLACK));	//Draw the thicker top line
		canvas.drawLine(unit-1, unit, unit-1, unit*11, new Paint(Color.BLACK));	//Draw the thicker side line
		
		for (int i = 1; i < 11; i++)		{							//Draw the name of the columns
			paint = new Paint(Color.BLACK);
			paint.setTextSize(unit/3);
			canvas.drawText(alpha, i-1, i, Math.round(0.4*unit), Math.round((i+0.6)*unit), paint);
			canvas.drawText(String.valueOf(i), Math.round((i+0.4)*unit), Math.round(0.6*unit), paint);
		}

		//Draw the ships-------------------------------
		int[][] shipsdraw;											//Temp array for reuse of who we want to draw (his ship of mine)
		// States 0, 3 and 4 show our own board; all others show the opponent's, where only sunk
		// ships are drawn.
		if (state == 0 || state == 3 || state == 4)						//If we see the view of the player then we want to draw his position
			shipsdraw = myships;
		else														//Else the view of the ennemy we want to display his position
			shipsdraw = otherships;
		
		for (int i = 0; i < 7; i++)	{								//For each ships
			if (shipsdraw[i][0] > 0)	{							//If it is placed
				paint = new Paint();
				paint.setAntiAlias(true);
				if (i == moving && state == 0)	{						//If we are moving it
					paint.setARGB(100, 255, 160, 40);					//Draw it differently floating above the grid
					canvas.drawRect(shipsdraw[i][0]*unit, shipsdraw[i][1]*unit,
							(shipsdraw[i][0]+1+((shiplong[i]-1)*(shipsdraw[i][2])))*unit, (shipsdraw[i][1]+1+((shiplong[i]-1)*(-shipsdraw[i][2]+1)))*unit, paint);
					paint.setAlpha(170);
				}
				// On the opponent's board a ship appears only once its hit count in column 1
				// equals its length.
				if (state == 0 || state == 3 || state == 4 || hurtedships[i][1] == shiplong[i])	{		//And if at end, draw them all, even the drowned ones
					if (shipsdraw[i][2] == 0)	{						//If the ship is vertical
						canvas.save();
						// Vertical ships use the horizontal bitmap rotated 90 degrees about the
						// top-left corner of their square, hence the y offset of -1.
						canvas.rotate(90, shipsdraw[i][0]*unit, shipsdraw[i][1]*unit);
						canvas.drawBitmap(shipsBitmap[shiplong[i]-2][0], shipsdraw[i][0]*unit,
								(shipsdraw[i][1]-1)*unit, paint);			//Draw the ship at the appropriate place
						canvas.restore();
					}
					else	{											//Else 
						canvas.drawBitmap(shipsBitmap[shiplong[i]-2][0], shipsdraw[i][0]*unit, shipsdraw[i][1]*unit, paint);
					}
				}
			}
		}
		//Drawing the shoots-------------------------------
		if (state > 0)	{
			int temp = 1;
			int[][] tempshoots = myshoots;
			if (state == 4 || state == 3)	{
				temp = 0;
				tempshoots = hisshoots;
			}
			for (int i = 0; i < 10; i++)	{
				for (int j = 0; j < 10; j++)	{
					if (tempshoots[i][j] == 1)	{					//Miss
						canvas.drawBitmap(Bitmapaleau, (i+1)*unit, (j+1)*unit, new Paint());
					}
					if (tempshoots[i][j] == 2)	{					//Hurted
						Bitmap bitmaptemp = Bitmapfire;
						// A hit on a sunk ship is drawn with the small fire, an ongoing hit with
						// the big one.
						if (hurtedships[itemat(i+1, j+1, 0, 1, state == 4 || state == 3)][temp] == shiplong[itemat(i+1, j+1, 0, 1, state == 4 || state == 3)])	{
							bitmaptemp = Bitmaplittlefire;
						}
						canvas.drawBitmap(bitmaptemp, (i+1)*unit, (j+1)*unit, new Paint());
					}
					if (tempshoots[i][j] == 3)	{					//Décompte d'explosif
						canvas.drawBitmap(Bitmaplittlefire, (i+1)*unit, (j+1)*unit, new Paint());
					}
				}
			}
		}
		
		int[][] explodraw;
		boolean tb;
		if (state == 0 || state == 3 || state == 4)	{
			explodraw = myexplo;
			tb = true;
		}
		else	{
			explodraw = otherexplo;
			tb = false;
		}
		for (int i = 0; i < 10; i++)	{
			// Opponent explosives stay hidden until our shot has marked their square 3; this reads
			// myshoots even when showing our own board, where tb already makes it pass.
			if (tb || myshoots[ explodraw[i][0]-1][ explodraw[i][1]-1 ] == 3)	{
				canvas.drawBitmap(Bitmapexplosif, explodraw[i][0]*unit, explodraw[i][1]*unit, new Paint());

			}
		}
		
		if (state == 1) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setARGB(50, 255, 40, 40);
			canvas.drawRect(unit, selectedcase[1]*unit, unit*11, (selectedcase[1]+1)*unit, paint);
			canvas.drawRect(selectedcase[0]*unit, unit, (selectedcase[0]+1)*unit, unit*11, paint);
			paint.setARGB(150, 255, 0, 0);
			canvas.drawRect(selectedcase[0]*unit, selectedcase[1]*unit,	(selectedcase[0]+1)*unit, (selectedcase[1]+1)*unit, paint);
		}
		
		if (state == 2 || state == 3)	{
			Bitmap Bitmapmistemp = resize(Bitmapmis, Math.round(2*missile[3]*unit), Math.round(2*missile[3]*unit));
			if (explosion)	{
				canvas.drawBitmap(Bitmapexplo, (selectedcase[0]-0.5f)*unit, (selectedcase[1]-0.5f)*unit, new Paint());
			}
			else	{
				canvas.save();
				canvas.rotate(missile[2], (missile[0]+2*missile[3]-1)*unit, (missile[1]+missile[3]-0.5f)*unit);
				canvas.drawBitmap(Bitmapmisombre, (missile[0]+2*missile[3]-1.5f)*unit, (missile[1]+missile[3]-1)*unit, new Paint());
				canvas.restore();
				
				canvas.save();
				canvas.rotate(missile[2], missile[0]*unit, missile[1]*unit);
				canvas.drawBitmap(Bitmapmistemp, (missile[0]-missile[3])*unit, (missile[1]-missile[3])*unit, new Paint());
				canvas.restore();
			}
		}
		
	}
	
	//-----Utility methods-----------------------
	
	private Bitmap resize(Bitmap bitmap, int newHeight, int newWidth)	{		//Used to enlarge or shrink bitmaps
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}
	
	private void initView() 		{	//Initialization of all, called in the constructors
		
		whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.argb(130, 255, 255, 255));
        
		shipsBitmap[0][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship2);	//Load ships Bitmaps
		shipsBitmap[1][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship3);
		shipsBitmap[2][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship4);
		shipsBitmap[3][0] = BitmapFactory.decodeResource(getResources(), R.drawable.bas_ship5);
		Bitmapfond = BitmapFactory.decodeResource(getResources(), R.drawable.bas_fond);			//Load background Bitmap
		Bitmapmis = BitmapFactory.decodeResource(getResources(), R.drawable.bas_mis);
		Bitmapmisombre = BitmapFactory.decodeResource(getResources(), R.drawable.bas_misombre);
		Bitmapexplo = BitmapFactory.decodeResource(getResources(), R.drawable.explosion);
		Bitmapfire = BitmapFactory.decodeResource(getResources(), R.drawable.bas_fire);
		Bitmapaleau = BitmapFactory.decodeResource(getResources(), R.drawable.bas_aleau);
		Bitmaplittlefire = BitmapFactory.decodeResource(getResources(), R.drawable.bas_littlefire);
		
		for (int i=0; i < 7; i++){
			myships[i][0] = -1; myships[i][1] = -1;
		}
		// Seven ships: one of 5, two of 4, two of 3, two of 2. Indexes match myships, otherships
		// and hurtedships.
		shiplong[0] = 5;
		shiplong[1] = 4;
		shiplong[2] = 4;
		shiplong[3] = 3;
		shiplong[4] = 3;
		shiplong[5] = 2;
		shiplong[6] = 2;
		
		View fancyToast = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fancy_toast, null);
		fancyToast.setBackgroundResource(R.drawable.boite_dialogue);
		mFancyToast = new Toast(getContext());
		mFancyToast.setGravity(Gravity.BOTTOM, 0, 0);
		mFancyToast.setDuration(Toast.LENGTH_LONG);
		mFancyToast.setView(fancyToast);
		
		int x, y;
		Random rand = new Random();
		for (int i = 0; i < 10; i++)	{
			x = 0;
			y = 0;
			while (itemat(x, y, 0, 1, true) != -1)			{
				x = rand.nextInt(10)+1;
				y = rand.nextInt(10)+1;
			}
			myexplo[i][0] = x;
			myexplo[i][1] = y;
		}
		
		explosive = getResources().getString(R.string.explosif);
		miss = getResources().getString(R.string.miss);
		sunk = getResources().getString(R.string.sunk);
		hit = getResources().getString(R.string.hit);
		
	}
	


	
	@Override
	public boolean onTouchEvent(MotionEvent event) 		{	//All touch event handled there
		int x = (int) (event.getX()/unit);							//Get x and y in unit of the grid
		int y = (int) (event.getY()/unit);
		if(event.getAction()==MotionEvent.ACTION_DOWN) 	{		//Beginning a move (or a shoot)
			// Squares already shot (non-zero in myshoots) cannot be selected again.
			if (state == 1 && x < 11 && x > 0 && y < 11 && y > 0)	{		//S'il doit tirer et qu'il est dans les limites de la grille
				if (myshoots[x-1][y-1] == 0)	{		//S'il n'a pas déjà tiré ici
					selectedcase[0] = x;
					selectedcase[1] = y;
					if (onshootListener != null)	{
						onshootListener.onShoot(selectedcase);
					}
					invalidate();
				}
			}
			if (state == 0)	{
				// Index 10 is an explosive and -1 or -2 mean empty or off-grid, so only a real
				// ship can be picked up.
				if (itemat(x, y, 0, 1, true) > -1 && itemat(x, y, 0, 1, true) != 10)			{							//If we did press on a ship
					moving = itemat(x, y, 0, 1, true);											//We update the moving ship
					if (!mTakeEvent)
						mTakeEvent = true;
		            // First tap on a ship starts a timer lasting the double-tap timeout; a second
		            // tap before it finishes rotates the ship.
		            if (mCountdownTillNextEvent == null && !mTimerRunning)
		            {
		            	mTimerRunning = true;
		                mCountdownTillNextEvent = new CountDownTimer(ViewConfiguration.getDoubleTapTimeout(), 1)
		                {
		                    @Override
		                    public void onTick(long millisUntilFinished)
		                    {	
		                    	//do nothing
		                    }

		                    @Override
		                    public void onFinish()
		                    {
		                    	mTakeEvent = false;
		                        mCountdownTillNextEvent = null;
		                        mTimerRunning = false;
		                    }
		                };
		                mCountdownTillNextEvent.start();                    
		            }
		            else if (mCountdownTillNextEvent != null && mTimerRunning)
		            {
		            	mTakeEvent = false;
		            	mCountdownTillNextEvent = null;
		            	mTimerRunning = false;
		                // Orientation toggles between 0 (vertical) and 1 (horizontal).
		                if (myships[moving][2] == 0)	{							//Changing the orientation
		    				myships[moving][2] = 1;
		    			}
		    			else	{
		    				myships[moving][2] = 0;
		    			}
		                // If the rotated ship would overlap something or leave the grid, placeship
		                // searches nearby for a free spot.
		                if (itemat(x, y, myships[moving][2], shiplong[moving], true) != -1)	{	//If it is on other ships
		                	placeship(x, y);								//Trying to find another place
		                }
		            }
					invalidate();
				}
				else if (shipping < 7 && itemat(x, y, myships[shipping][2], shiplong[shipping], true) == -1)	{			//If we have not finished placing ships and not on an other
					myships[shipping][0] = x;
					myships[shipping][1] = y;
					moving = shipping;
					shipping++;
					invalidate();
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && (moving > -1 || state == 1))	{		//Moving while a ship is selected
			if (state == 1 && x < 11 && x > 0 && y < 11 && y > 0)	{		//S'il doit tirer et qu'il est dans les limites de la grille
				if (myshoots[x-1][y-1] == 0)	{		//S'il n'a pas déjà tiré ici
					selectedcase[0] = x;
					selectedcase[1] = y;
					if (onshootListener != null)	{
						onshootListener.onShoot(selectedcase);
					}
					invalidate();
				}
			}
			// Dragging moves the ship only to squares where it fits, so it stays at its last valid
			// place otherwise.
			if (state == 0 && itemat(x, y, myships[moving][2], shiplong[moving], true) == -1)	{	//Updating the position if not on other
				myships[moving][0] = x;
				myships[moving][1] = y;
				invalidate();
			}
		}
		// The state == 0 test makes the release branch run only while placing ships.
		if (event.getAction() == MotionEvent.ACTION_UP && (moving > -1 || state == 1) && state == 0)	{		//Stops moving
			if (itemat(x, y, myships[moving][2], shiplong[moving], true) == -1)	{						//If we are on another we stay at the before place
				myships[moving][0] = x;
				myships[moving][1] = y;
			}
			moving = -1;
			invalidate();
		}
		return true;
	}

	private Runnable animationshootTask = new Runnable() {
		public void run() {
				// Each step moves the missile 0.2 units along its heading; it stops once y passes
				// the target centre.
				missile[0] = (float) (missile[0] - Math.sin(Math.toRadians(missile[2]))*0.2f);
				missile[1] = (float) (missile[1] + Math.cos(Math.toRadians(missile[2]))*0.2f);
				missile[3] = (float) Math.sqrt(Math.pow(selectedcase[1]-missile[1]+0.5f, 2) + Math.pow(selectedcase[0]+0.5f-missile[0], 2));
				// Size follows a parabola of remaining distance d: 0.5 at d = 0, 2.0 at d = 10, so
				// the missile looks larger mid-flight.
				missile[3] = (float) (-0.015f*Math.pow(missile[3], 2) + 0.3f*missile[3] + 0.5f);
				invalidate();
				if (missile[1] < selectedcase[1]+0.5f)	{
					postDelayed(animationshootTask, 20);
				}
				else	{
					// The target is tested on the opponent's board when state is 2 (my false) and
					// on ours when state is 3 (my true).
					if (itemat(selectedcase[0], selectedcase[1], 0, 1, state == 3) > -1)	{
						explosion = true;
						postDelayed(animationexplostop, 1000);
					}
					else	{
						endanimat(selectedcase[0], selectedcase[1], state == 3);
						((TextView) mFancyToast.getView()).setText(miss);
						showToast(getRootView());
						selectedcase[0] = -1;
						selectedcase[1] = -1;
						// 7 - state swaps between 2 and 5 or 3 and 4, moving to the matching
						// post-animation state.
						state = -state+7;
						if (onendanimListener != null)	{
							onendanimListener.onEndAnim(false);
						}
					}
				}
				invalidate();
		}
	};
	
	private Runnable animationexplostop = new Runnable() {
		public void run() {
				explosion = false;
				endanimat(selectedcase[0], selectedcase[1], state == 3);
				selectedcase[0] = -1;
				selectedcase[1] = -1;
				if (onendanimListener != null)	{
					// checkvictory reads state, so it has to be called before state becomes 7 -
					// state on the next line.
					onendanimListener.onEndAnim(checkvictory());
				}
				state = -state+7;
				
				invalidate();
		}
	};
	
	private void endanimat(int x, int y, boolean my)	{
		// -2 means out of grid, so a shot there changes nothing and shows no toast.
		if (itemat(x, y, 0, 1, my) != -2)	{
			if (itemat(x, y, 0, 1, my) == -1)	{
				if (!my)
					myshoots[x-1][y-1] = 1;
				else
					hisshoots[x-1][y-1] = 1;
			}
			else	{
				if (itemat(x, y, 0, 1, my) == 10)	{
					((TextView) mFancyToast.getView()).setText(explosive);
					// An explosive marks its square 3 and then recurses into every unshot
					// neighbour, so a chain of explosives or ships around it is revealed at once;
					// marking before recursing stops it from revisiting the same square.
					int[][] tshoot;
					if (!my)	{
						tshoot = myshoots;
						myshoots[x-1][y-1] = 3;
					}
					else	{
						tshoot = hisshoots;
						hisshoots[x-1][y-1] = 3;
					}
					// Array indexes are grid coordinates minus 1, so x-1+1 is the square to the
					// right; the bounds checks keep x and y within 1..10.
					if (x < 10 && tshoot[x-1+1][y-1] == 0)
						endanimat(x+1, y, my);
					if (x > 1 && tshoot[x-1-1][y-1] == 0)
						endanimat(x-1, y, my);
					if (y < 10 && tshoot[x-1][y-1+1] == 0)
						endanimat(x, y+1, my);
					if (y > 1 && tshoot[x-1][y-1-1] == 0)
						endanimat(x, y-1, my);
				}
				else	{
					if (!my)	{
						hurtedships[itemat(x, y, 0, 1, my)][1]++;
						myshoots[x-1][y-1] = 2;
					}
					else	{
						hurtedships[itemat(x, y, 0, 1, my)][0]++;
						hisshoots[x-1][y-1] = 2;
					}
					((TextView) mFancyToast.getView()).setText(hit);
					// -state+3 gives column 1 in state 2 and 0 in state 3, matching which column
					// was just incremented above.
					if (hurtedships[itemat(x, y, 0, 1, my)][-state+3] == shiplong[itemat(x, y, 0, 1, my)])	{
						((TextView) mFancyToast.getView()).setText(sunk);
					}
				}
				showToast(getRootView());
			}
		}
	}
	
	private boolean checkvictory()	{
		boolean victory = true;
		for (int i = 0; i < 7; i++)	{
			// Same column rule as in endanimat: state 2 checks column 1 (opponent ships hit by
			// us), state 3 checks column 0. Must run before state is flipped below.
			if (hurtedships[i][-state+3] != shiplong[i])	{
				victory = false;
				break;
			}
		}
		return victory;
	}
	
	private void placeship(int x, int y) {                  //Find another place for the ship with length around x and y
    	int dx, dy;
    	// Searches rings of growing distance d around (x, y), checking top, bottom, right and left
    	// edges; if no spot fits within distance 11 the ship keeps the rotated position.
    	for (int d = 1; d < 12; d++) {
	    	dy = -d;
	    	for (dx = -d; dx < d+1; dx++) {
	    		if (itemat(x+dx, y+dy, myships[moving][2], shiplong[moving], true) == -1) 	{
	    			myships[moving][0] = x+dx; 
	    			myships[moving][1] = y+dy; 
	    			return;
	    		}
	    	}
	    	dy = d;
	    	for (dx = -d; dx < d+1; dx++) {
	    		if (itemat(x+dx, y+dy, myships[moving][2], shiplong[moving], true) == -1) 	{
	    			myships[moving][0] = x+dx; 
	    			myships[moving][1] = y+dy; 
	    			return; 
	    		}
	    	}
	    	dx = d;
	    	for (dy = -d; dy < d+1; dy++) {
	    		if (itemat(x+dx, y+dy, myships[moving][2], shiplong[moving], true) == -1) 	{
	    			myships[moving][0] = x+dx; 
	    			myships[moving][1] = y+dy; 
	    			return; 
	    		}
	    	}
	    	dx = -d;
	    	for (dy = -d; dy < d+1; dy++) {
	    		if (itemat(x+dx, y+dy, myships[moving][2], shiplong[moving], true) == -1) 	{
	    			myships[moving][0] = x+dx; 
	    			myships[moving][1] = y+dy; 
	    			return; 
	    		}
	    	}
    	}
    }

	private int itemat(int x, int y, int orientation, int longueur, boolean my)		{	//Returns the index of the item at position x and y, -1 otherwise, -2 if untrusted position (above 10 or under 1)
		//THis -moving is to remove the moving ship from the list of existing ship, for easier collision detection
		if (x < 1 || x > 9-((longueur-1)*orientation)+1 || y > 10-((longueur-1)*(-orientation+1)) || y < 1) 			//Out of count for the grid 10x10
			return -2;
		int[][] tempships;
		if (my)
			tempships = myships;
		else 
			tempships = otherships;
		int[][] tempexplo;												//Utility array to contains my or other explosives
		if (my)
			tempexplo = myexplo;
		else 
			tempexplo = otherexplo;
		// Scans every square the item would cover; orientation 1 extends along x, 0 along y. The
		// ship at index moving is skipped so a dragged ship never collides with itself.
		for (int i=x; i < (1 + (longueur-1)*orientation) +x; i++)			//Check every square of the item to find item collision
			for (int j=y; j < (1 + (longueur-1)*(-orientation+1)) +y; j++) 	{
				for (int u=0; u < 7; u++)	{
					// A ship whose x is -1 or 0 gives an empty range for any in-grid i, so
					// unplaced ships never match.
					if (u != moving && i > tempships[u][0]-1 && i < tempships[u][0]+(shiplong[u]-1)*tempships[u][2]+1 
										&& j > tempships[u][1]-1 && j < tempships[u][1]+(shiplong[u]-1)*(-tempships[u][2]+1)+1) 
						return u;
				}	
				// 10 marks an explosive, so callers must test for 10 before using the result as a
				// ship index.
				for (int u=0; u < 10; u++)	{
					if (i == tempexplo[u][0] && j == tempexplo[u][1])
						return 10;
				}
			}
		return -1;
	}
	
	public void showToast(View view) {	//Toast
		mFancyToast.show();    
	}
}
