/*
 * Draws a 3-by-3 board in a square view and holds its nine squares, a cross bitmap for player 1
 * and a circle for player 2. A touch while montour is set becomes a square index, calls the action
 * listener and then plays that square for player; setplay, also called for the opponent's moves,
 * marks the square and reports a winner or a draw to the victory listener. The winning row is kept
 * in line and drawn as a stretched bar across it.
 */
package com.jalronix.android.SMSGames.TTT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalronix.android.SMSGames.R;

public class TTTView extends View
{
	private Paint linePaint;

	private float unit;

	private Bitmap Bitmapcroix;
	private Bitmap Bitmapcercle;
	private Bitmap Bitmaptrait;

	// squares 0..8 row by row: 0 free, 1 player 1 (cross), 2 player 2 (circle)
	private int[] cases=new int[9];
	// the three squares in a row, or null
	private int[] line=null;

	/**
	 * Three rows, three columns, two diagonals.
	 */
	private static final int[][] lines={{0,1,2},{3,4,5},{6,7,8},{0,3,6},{1,4,7},{2,5,8},{0,4,8},{2,4,6}};

	OnActionListener onactionListener=null;
	public interface OnActionListener {
		void onAction(int position);
	}

	OnVictoryListener onvictoryListener=null;
	public interface OnVictoryListener {
		void onVictory(int state);
	}

	private boolean montour=false;
	private int player=1;

	public TTTView(Context context) {
		super(context);
		initView();
	}

	public TTTView(Context context, AttributeSet attrs) {
		super(context,attrs);
		initView();
	}

	public TTTView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		initView();
	}

	public int[] getgamedata() {
		// A copy, so callers cannot change the board.
		return cases.clone();
	}

	public void setOnActionListener(OnActionListener listener) {
		onactionListener=listener;
	}

	public void setOnVictoryListener(OnVictoryListener listener) {
		onvictoryListener=listener;
	}

	public void setgamedata(int[] casesaved) {
		// Copies the first nine values and drops the bar, since the board changed.
		System.arraycopy(casesaved, 0, cases, 0, 9);
		line=null;
		invalidate();
	}

	public void setplayer(int i) {
		player=i;
	}

	public void setmontour(boolean b) {
		montour=b;
	}

	public void setplay(int position,int playermoving) {
		// Out-of-range or taken squares are ignored without a report.
		if(position<0||position>8||cases[position]!=0)
			return;
		cases[position]=playermoving;
		invalidate();
		// three in a row wins, a full board without one is a draw (3)
		for(int[] l : lines)
			if(cases[l[0]]==playermoving&&cases[l[1]]==playermoving&&cases[l[2]]==playermoving) {
				// Only the mover's rows can be complete after this move.
				line=l;
				if(onvictoryListener!=null)
					onvictoryListener.onVictory(playermoving);
				return;
			}
		// A draw is reported only when no square is 0 and no row matched.
		for(int i=0;i<9;i++)
			if(cases[i]==0)
				return;
		if(onvictoryListener!=null)
			onvictoryListener.onVictory(3);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Side is the smaller size, e.g. 300 wide by 400 high gives 300, so unit 100 and a stroke
		// of 5.
		int size=Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
		unit=((float)size)/3;
		linePaint.setStrokeWidth(unit/20);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inner lines only, at one and two units.
		for(int i=1;i<3;i++) {
			canvas.drawLine(i*unit, 0, i*unit, 3*unit, linePaint);
			canvas.drawLine(0, i*unit, 3*unit, i*unit, linePaint);
		}
		for(int i=0;i<9;i++) {
			// Square i is column i%3, row i/3, inset by a tenth: i 5 at unit 100 gives 210,110 to
			// 290,190.
			Rect dest=new Rect((int)((i%3+0.1f)*unit), (int)((i/3+0.1f)*unit), (int)((i%3+0.9f)*unit), (int)((i/3+0.9f)*unit));
			if(cases[i]==1)
				canvas.drawBitmap(Bitmapcroix, null, dest, null);
			if(cases[i]==2)
				canvas.drawBitmap(Bitmapcercle, null, dest, null);
		}
		if(line!=null) {
			// the bar is drawn from the centre of the first square to the centre of the last
			float x0=(line[0]%3+0.5f)*unit, y0=(line[0]/3+0.5f)*unit;
			float x1=(line[2]%3+0.5f)*unit, y1=(line[2]/3+0.5f)*unit;
			Matrix matrix=new Matrix();
			// Centre to centre plus one unit, so the bar reaches half a square past each end; for
			// {0,4,8} at unit 100 that is about 283+100.
			float length=(float)Math.hypot(x1-x0, y1-y0)+unit;
			// Scaled to length by one unit, centred on the origin, turned to the row's angle, then
			// moved to the midpoint of the two centres.
			matrix.postScale(length/Bitmaptrait.getWidth(), unit/Bitmaptrait.getHeight());
			matrix.postTranslate(-length/2, -unit/2);
			matrix.postRotate((float)Math.toDegrees(Math.atan2(y1-y0, x1-x0)));
			matrix.postTranslate((x0+x1)/2, (y0+y1)/2);
			canvas.drawBitmap(Bitmaptrait, matrix, null);
		}
	}

	private void initView() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.WHITE);

		Bitmapcroix = BitmapFactory.decodeResource(getResources(), R.drawable.ttt_croix);
		Bitmapcercle = BitmapFactory.decodeResource(getResources(), R.drawable.ttt_cercle);
		Bitmaptrait = BitmapFactory.decodeResource(getResources(), R.drawable.ttt_trait);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// unit is 0 until measured, so earlier touches are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN && unit>0) {
			// Row times 3 plus column: x 150, y 250 at unit 100 gives 7.
			int position=(int)(event.getY()/unit)*3+(int)(event.getX()/unit);
			if(montour&&position>=0&&position<9&&cases[position]==0) {
				// Cleared before the listener runs, so a second tap cannot play again before the
				// opponent answers.
				montour=false;
				if(onactionListener!=null)
					onactionListener.onAction(position);
				// Played after the listener, so a winning tap is sent before the victory listener
				// fires.
				setplay(position, player);
			}
		}
		// Every event is consumed.
		return true;
	}
}
