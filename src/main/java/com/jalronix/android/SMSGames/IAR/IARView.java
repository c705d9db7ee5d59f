/*
 * Draws and runs a seven-column, six-row board where each token falls to the lowest free cell of
 * the touched column. A touch on the local turn calls setplay, which schedules animationTask every
 * 15 ms to lower the token a quarter cell at a time until the cell below is taken or the bottom
 * row is reached. animfinished then stores the token in cases, reports a full board or a run of
 * four through the landed cell to the victory listener, and gives the turn back after an
 * opponent's move. The host passes moves in both directions through onAction and setplay, and
 * saves the board as a flat array.
 */
package com.jalronix.android.SMSGames.IAR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalronix.android.SMSGames.R;

public class IARView extends View
{
	private Paint circlePaint1;
	private Paint circlePaint2;

	private float unit;

	private Bitmap Bitmapcase;
	private Bitmap Bitmapjetonj;
	private Bitmap Bitmapjetonr;

	/**
	 * Indexed [column][row], with row 0 at the top; 0 is empty, and 1 and 2 are the two players'
	 * tokens.
	 */
	private int[][] cases=new int[7][6];
	
	OnActionListener onactionListener=null;
	public interface OnActionListener {
		void onAction(int position);
	}
	
	OnVictoryListener onvictoryListener=null;
	public interface OnVictoryListener {
		void onVictory(int state);
	}
	
	private boolean anim=false;
	/**
	 * True while the local player may touch to drop a token; a touch clears it, and it is set
	 * again when an opponent's token lands.
	 */
	private boolean montour=true;
	private int player=1;
	private	int playeranim;
	/**
	 * Column and row of the falling token, in cell units; ymov is fractional while the animation
	 * runs.
	 */
	private float xmov;
	private float ymov;
	
	public IARView(Context context) {
		super(context);
		initView();
	}

	public IARView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initView();
	}

	public IARView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		initView();
	}

	/**
	 * Flattens the board column by column, so cell [i][j] goes to index i*6+j; for example, [2][3]
	 * lands at 15. setgamedata reads the same order and needs at least 42 entries.
	 */
	public int[] getgamedata() {
		
		int[] temp=new int[42];

		for(int i=0;i<7;i++)
			System.arraycopy(cases[i], 0, temp, i*6, 6);
		return temp;
	}
	
	public void setOnActionListener(OnActionListener listener) {
		onactionListener=listener;
	}
	
	public void setOnVictoryListener(OnVictoryListener listener) {
		onvictoryListener=listener;
	}
	
	public void setgamedata(int[] casesaved) {

		for(int i=0;i<7;i++)
			System.arraycopy(casesaved, i*6, cases[i], 0, 6);
		invalidate();
	}
	
	public void setplayer(int i) {
		player=i;
	}

	public void setmontour(boolean b) {
		montour=b;
	}

	/**
	 * Columns out of range are ignored. Whether the column has room is checked only in
	 * onTouchEvent, and the first animation step runs 15 ms later.
	 */
	public void setplay(int position,int playermoving) {
		if(position<0||position>=cases.length)
			return;
		xmov=position;
		ymov=0;
		anim=true;
		playeranim=playermoving;
		postDelayed(animationTask, 15);
	}

	// Drops the moving token a quarter cell at a time until it lands
	private Runnable animationTask = new Runnable() {
		public void run() {
			ymov+=0.25;
			// Example: in an empty column ymov reaches 5.0, fails this test and lands in row 5. If
			// row 1 is taken, the first step (ymov 0.25) sees it and the token lands in row 0.
			if((int)ymov<5)
			{
				if(cases[(int) xmov][(int) (ymov+1)]==0)
					postDelayed(animationTask, 15);
				else
					animfinished();
			}
			else
				animfinished();
			invalidate();
		}
	};
	
	private void animfinished() {
		anim=false;
		// Truncating ymov gives the row the token stopped in.
		cases[(int) xmov][(int) ymov]=playeranim;
		// The board is full when every column's top cell is taken; a full board without a win
		// reports 3.
		boolean full=true;
		for(int i=0;i<7;i++)
			full&=cases[i][0]!=0;
		if(full&&!checkvictory()&&onvictoryListener!=null)
			onvictoryListener.onVictory(3);
		
		if(checkvictory())
			if(onvictoryListener!=null)
				onvictoryListener.onVictory(playeranim);

		// Only the landing of an opponent's token hands the turn back.
		if(playeranim!=player)
			montour=true;
	}

	/**
	 * Counts consecutive playeranim tokens along the landed row, along its column and along both
	 * diagonals through (xmov, ymov); a count above 3 means four in a row.
	 */
	private boolean checkvictory() {
		int cont=0;
		
		for(int i=0;i<7;i++){
			if(cases[i][(int) ymov]==playeranim)
				cont++;
			else
				cont=0;
			if(cont>3)
				return true;
		}
		cont=0;
		for(int i=0;i<6;i++){
			if(cases[(int) xmov][i]==playeranim)
				cont++;
			else
				cont=0;
			if(cont>3)
				return true;
		}
		cont=0;
		// Each diagonal scan starts at the board edge. Example: for a landing at (3,2) the min is
		// 2, so the scan runs from (1,0) to (6,5).
		for(int i=(int) xmov-Math.min((int) xmov,(int) ymov),j=(int) ymov-Math.min((int) xmov,(int) ymov);i<7&&j<6;i++,j++){

			if(cases[i][j]==playeranim)
				cont++;
			else
				cont=0;
			if(cont>3)
				return true;
		}
		cont=0;
		// Anti-diagonal example: a landing at (3,2) gives min(3,3)=3, so the scan starts at (0,5)
		// and runs through (1,4) down to (5,0).
		for(int i=(int) xmov-Math.min((int) xmov,5-(int) ymov),j=(int) ymov+Math.min((int) xmov,5-(int) ymov);i<7&&j>-1;i++,j--){
			if(cases[i][j]==playeranim)
				cont++;
			else
				cont=0;
			if(cont>3)
				return true;
		}
		return false;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		// Fits a 7:6 board inside the given size. Example: with 700x900, 150 per row exceeds 100
		// per column, so the view becomes 700x600 with unit 100.
		if(((float)heightSize)/6>((float)widthSize)/7){
			setMeasuredDimension(widthSize, (int)(((float)widthSize)/7*6));
			unit = ((float)widthSize)/7;
		}
		if(((float)heightSize)/6<=((float)widthSize)/7){
			setMeasuredDimension((int)(((float)heightSize)/6*7), heightSize);
			unit = ((float)heightSize)/6;
		}
		

		Bitmapcase = BitmapFactory.decodeResource(getResources(),
				R.drawable.cases);
		// Tiles are scaled to two pixels more than a cell, so neighbouring tiles overlap slightly.
		Bitmapcase=resize(Bitmapcase,(int)(unit)+2,(int)(unit)+2);
		
		Bitmapjetonj = BitmapFactory.decodeResource(getResources(),
				R.drawable.jetonj);
		Bitmapjetonr = BitmapFactory.decodeResource(getResources(),
				R.drawable.jetonr);
		Bitmapjetonj=resize(Bitmapjetonj,(int)(unit)+2,(int)(unit)+2);
		Bitmapjetonr=resize(Bitmapjetonr,(int)(unit)+2,(int)(unit)+2);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(anim&&playeranim==1)
			canvas.drawBitmap(Bitmapjetonj, xmov*unit,ymov*unit, circlePaint1);
		if(anim&&playeranim==2)
			canvas.drawBitmap(Bitmapjetonr, xmov*unit,ymov*unit, circlePaint2);
		for(int i=0;i<6;i++)
			for(int j=0;j<7;j++) {
				if(cases[j][i]==1)
					canvas.drawBitmap(Bitmapjetonj, j*unit,i*unit, circlePaint1);
				if(cases[j][i]==2)
					canvas.drawBitmap(Bitmapjetonr, j*unit,i*unit, circlePaint2);

				// The cell image is drawn after the token, so it lies over the token.
				canvas.drawBitmap(Bitmapcase, j*unit,i*unit, circlePaint1);
			}
	}

	private void initView() {
		circlePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint1.setColor(Color.BLUE);
		
		circlePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint2.setColor(Color.RED);

		Bitmapcase = BitmapFactory.decodeResource(getResources(),
				R.drawable.cases);
		
		Bitmapjetonj = BitmapFactory.decodeResource(getResources(),
				R.drawable.jetonj);
		Bitmapjetonr = BitmapFactory.decodeResource(getResources(),
				R.drawable.jetonr);
	}

	/**
	 * Scales each axis separately to the requested size, so the aspect ratio is not kept.
	 */
	private Bitmap resize(Bitmap image, int maxHeight, int maxWidth) {
		int width = image.getWidth();
		int height = image.getHeight();
		float scaleWidth = ((float) maxWidth) / width;
		float scaleHeight = ((float) maxHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height,
				matrix, true);

		return resizedBitmap;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x=event.getX();

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			if(montour&&cases[(int) (x/unit)][0]==0) {
				setplay((int)(x/unit), player);
				montour=false;
				
				if(onactionListener!=null)
					onactionListener.onAction((int)(x/unit));
			}
		return true;
	}
}
