/*
 * Draws an 8×8 chess board, takes taps to select and play moves, checks them against chess rules,
 * and animates each move before committing it. Pieces are signed ints in cases, positive for
 * player 1 and negative for player -1, from 1 pawn to 6 king. Rule checks run on copies of that
 * grid, so the shown position stays untouched. A move goes onTouchEvent → canmove → setplay →
 * anim; animationTask then ticks until animfinished writes the piece, tests check, checkmate and
 * stalemate, and advances state. Castling, en passant and promotion chain extra Runnables through
 * postDelayed, reusing pendingmove between steps.
 */
package com.jalronix.android.SMSGames.CHE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalronix.android.SMSGames.R;

public class CHEView extends View {

	/**
	 * Receives either "promotion", when a pawn reaching the last row needs a piece chosen, or a
	 * move as five concatenated values: start row, start column, target row, target column and
	 * promotion value (0 for none).
	 */
	public interface OnActionListener{
		public void onAction(String action);
	}
	
	/**
	 * Called with the winning player (1 or -1) after checkmate, or with 0 after stalemate.
	 */
	public interface OnVictoryListener{
		public void onVictory(int player);
	}
	
	OnActionListener onactionListener=null;
	OnVictoryListener onvictoryListener=null;

	
	private Paint casePaint1, casePaint2;
	private Paint movingcasePaint, movablecasePaint;
	/**
	 * Indexed by piece value + 6: values -6..-1 map to 0..5 and +1..+6 to 7..12. Slot 6 stays null
	 * because 0 is an empty square.
	 */
	private Bitmap[] pionBitmap=new Bitmap[13];
	/**
	 * Side this view plays, 1 or -1; -1 also mirrors the drawing and the touch coordinates.
	 */
	private int player=1;
	/**
	 * Side of one square in pixels, set in onMeasure; it is 0 until the first measure.
	 */
	private float unit;
	/**
	 * Board as [row][column]; at the start row 0 holds player -1's back rank.
	 */
	private int[][] cases=new int[8][8];
	/**
	 * Scratch board shared by canmove and by the tempocases=true paths of canmovebis and
	 * iscontroled; each canmove call overwrites it.
	 */
	private int[][] tempcases=new int[8][8];
	/**
	 * Selected square as {row, column}, meaningful while state is 2.
	 */
	private int[] movingcase=new int[2];
	private boolean promotion;
	private boolean onanim;
	/**
	 * xmov and ymov are the animated piece's fractional column and row; animx and animy are the
	 * step added per tick.
	 */
	private float xmov, ymov, animx, animy;
	private int animavance, movingpiece;
	private int playeranim;
	private boolean[] havemoved=new boolean[6];
	private boolean[] echec={false,false};
	/**
	 * Column of a pawn that just advanced two rows, or -1.
	 */
	private int priseenpassant=-1;
	/**
	 * Reused between a move and its delayed follow-up: start and target for castling, target
	 * square and then promotion value for promotion, captured pawn square for en passant.
	 */
	private int[] pendingmove=new int[4];
	/**
	 * coupspe tells animationTask that a castling king just moved and the rook must follow; side
	 * is true when the king went toward column 7.
	 */
	private boolean coupspe, side;
	/**
	 * 0 waits for the other side, 1 lets the player pick a piece, 2 means a piece is selected;
	 * touches only act in states 1 and 2.
	 */
	private int state=1;
	private String roque,promotionstr, check, checkmate, patstr, passant;
	private Toast mFancyToast;
	
	/**
	 * Second half of castling: puts the king on its target, then animates the rook from column 7
	 * to 5 or from column 0 to 3. coupspe is cleared first so that the rook animation ends in
	 * animfinished instead of starting another castling step.
	 */
	private Runnable roqueTask = new Runnable() {
		public void run() {
				cases[pendingmove[2]][pendingmove[3]]=movingpiece;							
				coupspe=false;
				if(side){
					movingpiece=cases[pendingmove[0]][7];
					anim(pendingmove[0],7,pendingmove[2],5);
					cases[pendingmove[0]][7]=0;
				}else{
					movingpiece=cases[pendingmove[0]][0];
					anim(pendingmove[0],0,pendingmove[2],3);
					cases[pendingmove[0]][0]=0;
				}
				}
	};
	
	/**
	 * Removes the pawn taken en passant, which stands on the mover's start row in the target
	 * column, not on the target square.
	 */
	private Runnable prisepassantTask = new Runnable() {
		public void run() {
				cases[pendingmove[0]][pendingmove[1]]=0;
				invalidate();
				}
	};
	
	/**
	 * Swaps movingpiece, the value animfinished puts on the target square, for the promotion
	 * value, so the pawn ends as the chosen piece.
	 */
	private Runnable promotionTask = new Runnable() {
		public void run() {
				movingpiece= pendingmove[0];
				promotion=false;
			}
    };
    
	
	/**
	 * Each tick moves the piece 1/20 of the way and reposts itself every 10 ms until 20 ticks have
	 * run; e.g. from column 4 to 6, animx is 0.1 and xmov reaches about 6.0. A castling king hands
	 * over to roqueTask instead of finishing.
	 */
	private Runnable animationTask = new Runnable() {
		public void run() {
				xmov=xmov+animx;
				ymov=ymov+animy;
				animavance++;
		        if (animavance<20){
		        	postDelayed(this,10);
		        }else{
		        	if (coupspe){
		        		postDelayed(roqueTask,50);
		        	}else{
		        		animfinished();
		        	}
		        }
		        invalidate();
		        }
    };
	
    
	
	
	public CHEView(Context context) {
		super(context);
		initView();	
	}

	public CHEView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CHEView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	
	/**
	 * Packs the game into 73 ints: 64 board cells row by row, six havemoved flags and two check
	 * flags as 1 or 0, then the en passant column; setgamedata reads the same layout.
	 */
	public int[] getgamedata(){
		int[] data=new int[73];
		for(int i=0;i<8;i++){
			System.arraycopy(cases[i],0,data,i*8,8);
		}
		for(int i=0;i<6;i++){
			if(havemoved[i]){
				data[64+i]=1;
			}else{
				data[64+i]=0;
			}
		}
		for(int i=0;i<2;i++){
			if(echec[i]){
				data[70+i]=1;
			}else{
				data[70+i]=0;
			}
		}
		data[72]=priseenpassant;

		return data;
	}
	
	/**
	 * True while a move animates or a promotion waits for setpromo.
	 */
	public boolean getbusy(){
		return (onanim|promotion);
	}
	
	public Bitmap getbitmap(int i){
		return pionBitmap[i];
	}
	
	public void setOnActionListener(OnActionListener listener) {
		onactionListener=listener;
	}
	
	public void setOnVictoryListener(OnVictoryListener listener) {
		onvictoryListener=listener;
	}
	
	/**
	 * Expects at least 73 values in the getgamedata layout, and any flag value other than 1 reads
	 * as false. Turn state and selection are left unchanged.
	 */
	public void setgamedata(int[] data){
		for(int i=0;i<8;i++){
			System.arraycopy(data,i*8,cases[i],0,8);
		}
		for(int i=0;i<6;i++){
			havemoved[i]=(data[64+i]==1);
		}
		for(int i=0;i<2;i++){
			echec[i]=(data[70+i]==1);
		}
		priseenpassant=data[72];
		invalidate();
	}
	
	/**
	 * Player -1 starts in state 0 and player 1 in state 1, so player 1 moves first.
	 */
	public void setplayer(int i){
		player=i;
		if (i==-1) state=0;
		else state=1;
	}
	
	public void setstate(int i){
		state=i;
	}
	
	/**
	 * Finishes a promotion started in onTouchEvent, which stored the target square in
	 * pendingmove[0..1]. The listener string is built before setplay because setplay overwrites
	 * pendingmove[0] with promo.
	 */
	public void setpromo(int promo){
		if (onactionListener!=null){
			onactionListener.onAction(String.valueOf(movingcase[0])+String.valueOf(movingcase[1])+String.valueOf(pendingmove[0])+String.valueOf(pendingmove[1])+String.valueOf(promo));
		}
		setplay(movingcase[0],movingcase[1],pendingmove[0],pendingmove[1],player,promo);
	}
	
	public void setplay(int ystart, int xstart, int ystop, int xstop, int player, int promo){
		// havemoved slots are the corner and king squares: 0..2 are row 0 at columns 0, 4, 7, and
		// 3..5 are row 7 at the same columns. Castling tests these flags, so any move starting on
		// one of those squares, or any capture landing on one, marks it.
		playeranim=player;
		if(ystart==0 && xstart==0 || ystop==0 && xstop==0) havemoved[0]=true;
		if(ystart==0 && xstart==4 || ystop==0 && xstop==4) havemoved[1]=true;
		if(ystart==0 && xstart==7 || ystop==0 && xstop==7) havemoved[2]=true;
		if(ystart==7 && xstart==0 || ystop==7 && xstop==0) havemoved[3]=true;
		if(ystart==7 && xstart==4 || ystop==7 && xstop==4) havemoved[4]=true;
		if(ystart==7 && xstart==7 || ystop==7 && xstop==7) havemoved[5]=true;
		// Castling is recognised as a king moving two columns; the king animates first and
		// roqueTask moves the rook afterwards.
		int pion=Math.abs(cases[ystart][xstart]);
		if (pion==6 && Math.abs(xstart-xstop)==2){
			((TextView)mFancyToast.getView()).setText(roque);
			mFancyToast.show(); 
			if (xstop>xstart){
				coupspe=true;
				movingpiece=cases[ystart][xstart];							
				anim(ystart,xstart,ystop,xstop);
				cases[ystart][xstart]=0;	
				side=true;
				pendingmove[0]=ystart;
				pendingmove[1]=xstart;
				pendingmove[2]=ystop;
				pendingmove[3]=xstop;
			}else{
				coupspe=true;
				movingpiece=cases[ystart][xstart];							
				anim(ystart,xstart,ystop,xstop);
				cases[ystart][xstart]=0;	
				side=false;
				pendingmove[0]=ystart;
				pendingmove[1]=xstart;
				pendingmove[2]=ystop;
				pendingmove[3]=xstop;
			}
		}else if(pion==1 && promo!=0){
			((TextView)mFancyToast.getView()).setText(promotionstr);
			mFancyToast.show(); 
			coupspe=false;
			movingpiece=cases[ystart][xstart];
			anim(ystart,xstart,ystop,xstop);	
			cases[ystart][xstart]=0;
			pendingmove[0]=promo;
			postDelayed(promotionTask,200);
		}else if (pion==1 && Math.abs(xstart-xstop)==1 && (xstop==priseenpassant) && (cases[ystop][xstop]==0) ){
			((TextView)mFancyToast.getView()).setText(passant);
			mFancyToast.show();
			coupspe=false;
			movingpiece=cases[ystart][xstart];
			anim(ystart,xstart,ystop,xstop);	
			cases[ystart][xstart]=0;
			pendingmove[0]=ystart;
			pendingmove[1]=xstop;
			postDelayed(prisepassantTask,200);
		}else{
			coupspe=false;
			movingpiece=cases[ystart][xstart];
			anim(ystart,xstart,ystop,xstop);	
			cases[ystart][xstart]=0;
		}
		// Reset after every move so en passant is possible only right after the double step; e.g.
		// a pawn going from row 6 to row 4 in column 3 sets it to 3.
		priseenpassant=-1;
		if (pion==1 && Math.abs(ystart-ystop)==2){
			priseenpassant=xstop;
		}
		invalidate();
	}
	
	/**
	 * The caller clears the start square right after this call, and onDraw shows movingpiece at
	 * xmov/ymov until animfinished puts it back on the board.
	 */
	private void anim(int ystart, int xstart, int ystop, int xstop){
		onanim=true;
		xmov=xstart;
		ymov=ystart;
		animx=(float)(xstop-xstart)/20;
		animy=(float)(ystop-ystart)/20;
		animavance=0;
		postDelayed(animationTask,10);
	}
	
	private void animfinished(){
		onanim=false;
		// Rounding absorbs the float error left after 20 added steps.
		cases[Math.round(ymov)][Math.round(xmov)]=movingpiece;
		// The side to check is the opponent of the player who just moved: echec[0] holds the check
		// of player -1 and echec[1] that of player 1, e.g. playeranim=1 gives (int)(0.5-0.5)=0. The
		// king value is -6*playeranim, and y=-1 makes iscontroled look up its square.
		echec[(int) (0.5+0.5*-playeranim)]=iscontroled(-6*playeranim,-1,-playeranim,false);
		// verifpat(playeranim) looks at the opponent's pieces, so pat means the opponent has no
		// legal move. With check that is checkmate and playeranim wins; without it, stalemate.
		Boolean pat=verifpat(playeranim);
		if(pat){
			if(echec[(int) (0.5+0.5*-playeranim)]){
				Toast toast = Toast.makeText(getContext(), 
		                checkmate, 
		                Toast.LENGTH_LONG); 
				toast.show();
				if (onvictoryListener!=null){
					onvictoryListener.onVictory(playeranim);
				}
			}else{
				Toast toast = Toast.makeText(getContext(), 
		                patstr, 
		                Toast.LENGTH_LONG); 
				toast.show();
				if (onvictoryListener!=null){
					onvictoryListener.onVictory(0);
				}
			}
		}
		if(!pat && echec[(int) (0.5+0.5*-playeranim)]){
			((TextView)mFancyToast.getView()).setText(check);
			mFancyToast.show();
		}				
		
		// State 0 becomes 1 after the other side's move, while states 1 and 2 become 0, since 0.5
		// and 0 truncate to 0.
		state=(int) (-0.5*state+1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the view square using the smaller side; e.g. 720×1200 gives 720 and a unit of 90.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int d = Math.min(widthSize, heightSize);
		setMeasuredDimension(d, d);
		unit=d/8f;
		// Bitmaps are decoded and scaled to 90% of a square on each measure, so they follow the
		// current size.
		pionBitmap[0]=BitmapFactory.decodeResource(getResources(), R.drawable.che_roi_b);
		pionBitmap[1]=BitmapFactory.decodeResource(getResources(), R.drawable.che_rei_b);
		pionBitmap[2]=BitmapFactory.decodeResource(getResources(), R.drawable.che_fou_b);
		pionBitmap[3]=BitmapFactory.decodeResource(getResources(), R.drawable.che_cav_b);
		pionBitmap[4]=BitmapFactory.decodeResource(getResources(), R.drawable.che_tou_b);
		pionBitmap[5]=BitmapFactory.decodeResource(getResources(), R.drawable.che_pio_b);
		pionBitmap[6]=null;
		pionBitmap[7]=BitmapFactory.decodeResource(getResources(), R.drawable.che_pio_w);
		pionBitmap[8]=BitmapFactory.decodeResource(getResources(), R.drawable.che_tou_w);
		pionBitmap[9]=BitmapFactory.decodeResource(getResources(), R.drawable.che_cav_w);
		pionBitmap[10]=BitmapFactory.decodeResource(getResources(), R.drawable.che_fou_w);
		pionBitmap[11]=BitmapFactory.decodeResource(getResources(), R.drawable.che_rei_w);
		pionBitmap[12]=BitmapFactory.decodeResource(getResources(), R.drawable.che_roi_w);
		for (int i=0;i<13;i++){
			if (i!=6) pionBitmap[i]=resize(pionBitmap[i], Math.round(unit*0.9f),Math.round(unit*0.9f));
		}
		// The stroke width is set again here because unit was still 0 when initView ran.
		movingcasePaint.setStrokeWidth(unit*0.15f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Boolean temp=false;		
		// i is the column and j the row. temp flips after each square and again after each column,
		// since with eight rows a single flip would give every column the same colours; square
		// (0,0) uses casePaint2. Each rectangle reaches one pixel further so it overlaps its
		// neighbours.
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				if (temp){
					canvas.drawRect(unit*i,unit*j,1+unit*(i+1),1+unit*(j+1),casePaint1);
				}else{
					canvas.drawRect(unit*i,unit*j,1+unit*(i+1),1+unit*(j+1),casePaint2);
				}
				temp=!temp;
			}
			temp=!temp;
		}
		// Player 1 sees row 0 at the top; the other branch mirrors both axes with 7-i and 7-j so
		// player -1's pieces sit at the bottom.
		if (player==1){
			for(int i=0;i<8;i++){
				for(int j=0;j<8;j++){
					if (state==2 && !onanim){
						if (j==movingcase[0] && i==movingcase[1]){
							canvas.drawRect(unit*(i+0.05f),unit*(j+0.05f),unit*(i+0.95f),unit*(j+0.95f),movingcasePaint);
						}
						// Each square is tested with canmove, which replays the move on tempcases
						// to check king safety, so the dots mark only legal targets; arguments go
						// column before row.
						if (canmove(movingcase[1],movingcase[0],i,j,false)) {
							canvas.drawCircle(unit*(i+0.5f),unit*(j+0.5f),unit*0.3f,movablecasePaint);
						}
					}
				}
			}
	
			for (int i=0;i<8;i++){
				for (int j=0;j<8;j++){
					// During an animation the start square already holds 0, so the moving piece is
					// drawn once, on top, below.
					if (cases[j][i]!=0){
						canvas.drawBitmap(pionBitmap[cases[j][i]+6], unit*(i+0.05f), unit*(j+0.0f),casePaint1);
					}
				}
			}
			
			if(onanim){
				canvas.drawBitmap(pionBitmap[movingpiece+6], unit*(xmov+0.05f), unit*ymov,casePaint1);
				canvas.drawRect(unit*(xmov+0.05f),unit*(ymov+0.05f),unit*(xmov+0.95f),unit*(ymov+0.95f),movingcasePaint);
			}
		}else{
			for(int i=0;i<8;i++){
				for(int j=0;j<8;j++){
					if (state==2 && !onanim){
						if (j==movingcase[0] && i==movingcase[1]){
							canvas.drawRect(unit*((7-i)+0.05f),unit*((7-j)+0.05f),unit*((7-i)+0.95f),unit*((7-j)+0.95f),movingcasePaint);
						}	
						if (canmove(movingcase[1],movingcase[0],i,j,false)) {
							canvas.drawCircle(unit*(7-i+0.5f),unit*(7-j+0.5f),unit*0.3f,movablecasePaint);
						}
					}
				}
			}
	
			for (int i=0;i<8;i++){
				for (int j=0;j<8;j++){
					if (cases[j][i]!=0){
						canvas.drawBitmap(pionBitmap[cases[j][i]+6], unit*((7-i)+0.05f), unit*(7-j),casePaint1);
					}
				}
			}
			
			if(onanim){
				canvas.drawBitmap(pionBitmap[movingpiece+6], unit*((7-xmov)+0.05f), unit*(7-ymov),casePaint1);
				canvas.drawRect(unit*((7-xmov)+0.05f),unit*((7-ymov)+0.05f),unit*((7-xmov)+0.95f),unit*((7-ymov)+0.95f),movingcasePaint);
			}			
		}
	}

	public void initView(){
		casePaint1= new Paint(Paint.ANTI_ALIAS_FLAG);
		casePaint1.setColor(Color.rgb(209,139,61));
		casePaint2= new Paint(Paint.ANTI_ALIAS_FLAG);
		casePaint2.setColor(Color.rgb(255,206,158));
		movingcasePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		movingcasePaint.setColor(Color.argb(190,255,0,0));
        movingcasePaint.setStyle(Paint.Style.STROKE);
        movingcasePaint.setStrokeWidth(unit*0.15f);
		movablecasePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		movablecasePaint.setColor(Color.argb(160,255,0,0));
		roque=getResources().getString(R.string.Roque);
		promotionstr=getResources().getString(R.string.Promotion);
		passant=getResources().getString(R.string.passant);
		check=getResources().getString(R.string.Check);
		checkmate=getResources().getString(R.string.checkmate);
		patstr=getResources().getString(R.string.pat);
		
        // Opening position, with player 1's positive pieces on rows 6 and 7.
        cases=new int[][]{
        		{-2,-3,-4,-5,-6,-4,-3,-2},
        		{-1,-1,-1,-1,-1,-1,-1,-1},
        		{0,0,0,0,0,0,0,0},
        		{0,0,0,0,0,0,0,0},
        		{0,0,0,0,0,0,0,0},
        		{0,0,0,0,0,0,0,0},
        		{1,1,1,1,1,1,1,1},
        		{2,3,4,5,6,4,3,2}};
        havemoved=new boolean[6];
        echec=new boolean[2];
        priseenpassant=-1;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fancy_toast, null);
        layout.setBackgroundResource(R.drawable.boite_dialogue);
		// One toast is kept for check, castling, promotion and en passant messages. setplay and
		// animfinished cast its view to TextView to change the text, so the fancy_toast layout
		// root must be a TextView.
		mFancyToast = new Toast(getContext());
		mFancyToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		mFancyToast.setDuration(Toast.LENGTH_LONG);
		mFancyToast.setView(layout);
		invalidate();
	}
	
	/**
	 * Scales to exactly maxWidth×maxHeight without keeping the aspect ratio; callers pass a square
	 * size.
	 */
	private Bitmap resize(Bitmap image, int maxHeight, int maxWidth) {
		int width = image.getWidth();
		int height = image.getHeight();
		float scaleWidth = ((float) maxWidth) / width;
		float scaleHeight = ((float) maxHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}
	
	/**
	 * Legal-move test: canmovebis checks the piece's movement, then, unless tempocases is set, the
	 * move is played on tempcases and rejected if the mover's king (value pionsign*6) is attacked
	 * there. Arguments are column before row, the reverse of cases[row][column].
	 */
	private boolean canmove(int xstart, int ystart, int xstop, int ystop, boolean tempocases){
		boolean result=false;
		if (canmovebis(xstart,ystart,xstop,ystop,tempocases)){
			if (tempocases){
				result=true;
			}else{
				// play the move on a copy of the board and reject it if it leaves the own king in check
				int pionsign=(int) Math.signum(cases[ystart][xstart]);
				for (int i=0;i<8;i++){
					System.arraycopy(cases[i],0,tempcases[i],0,8);
				}
				tempcases[ystop][xstop]=cases[ystart][xstart];
				tempcases[ystart][xstart]=0;
				if (!iscontroled(pionsign*6,-1,pionsign,true)){
					result=true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Pseudo-legal test on a copy of cases or tempcases: movement pattern, blocking pieces and not
	 * landing on its own side. It ignores whether the move exposes the king, which canmove adds.
	 */
	private boolean canmovebis(int xstart, int ystart, int xstop, int ystop, boolean tempocases){
		boolean result=false;
		int[][] tcases=new int[8][8];
		if (tempocases){
			for (int i=0;i<8;i++){
				System.arraycopy(tempcases[i],0,tcases[i],0,8);
			}
		}else{
			for (int i=0;i<8;i++){
				System.arraycopy(cases[i],0,tcases[i],0,8);
			}
		}
		int pion=Math.abs(tcases[ystart][xstart]);
		int pionsign=(int) Math.signum(tcases[ystart][xstart]);
		if (xstart==xstop && ystart==ystop){
			result=false;
		}else if ((int) Math.signum(tcases[ystop][xstop])==pionsign){
			result=false;
		}else if(pion==1){
			// En passant: a diagonal step onto the en passant column, landing on row 2 for player
			// 1 (3.5-1.5) or on row 5 for player -1.
			if (Math.abs(xstart-xstop)==1 && ystart==ystop+pionsign && xstop==priseenpassant && ystop==3.5f+(-1.5f*pionsign)){
				result=true;
			}else{
				// One step forward, or two from the start row (6 for player 1, 1 for player -1)
				// with the skipped square empty; either way the target must be empty.
				if (xstart==xstop && ystart==ystop+pionsign || xstart==xstop && ystart==ystop+2*pionsign && ystart==3.5+2.5*pionsign && tcases[ystop+pionsign][xstop]==0){
					if ((int) Math.signum(tcases[ystop][xstop])==0){
						result=true;
					}else{
						result=false;
					}
				}else{
					// A diagonal capture needs an opposing piece on the target.
					if (Math.abs(xstart-xstop)==1 && ystart==ystop+pionsign && ((int) Math.signum(tcases[ystop][xstop]))==-pionsign){
						result=true;
					}else{
						result=false;
					}
				}
			}
		}else if (pion==2){
			// Rook walk: tb records that an opposing piece was passed, so the next square fails
			// and a capture is possible only on the target. E.g. from column 0 to 3 along a row
			// with an opponent on column 2, the step onto column 3 fails.
			if (xstart==xstop || ystart==ystop){
				result=true;
				int dx=(int) Math.signum(xstop-xstart);
				int dy=(int) Math.signum(ystop-ystart);
				int tx=xstart;
				int ty=ystart;
				boolean tb=false;
				while(tx!=xstop || ty!=ystop){
					tx=tx+dx;
					ty=ty+dy;
					if((int) Math.signum(tcases[ty][tx])==pionsign || tb){
						result=false;
						break;
					}else if((int) Math.signum(tcases[ty][tx])==-pionsign){
						tb=true;
					}
				}
			}else{
				result=false;
			}
		}else if (pion==3){
			// Knight: any L jump, with no blocking check.
			if ((Math.abs(xstart-xstop)==2 && Math.abs(ystart-ystop)==1) || (Math.abs(xstart-xstop)==1 && Math.abs(ystart-ystop)==2)){
				result=true;
			}else{
				result=false;
			}
		}else if (pion==4){
			// Bishop: equal row and column distances, walked square by square like the rook.
			int dx=Math.abs(xstop-xstart);
			int dy=Math.abs(ystop-ystart);
			if (dx==dy){

				result=true;
				int sdx=(int) Math.signum(xstop-xstart);
				int sdy=(int) Math.signum(ystop-ystart);
				int tx=xstart;
				int ty=ystart;
				boolean tb=false;
				while(tx!=xstop || ty!=ystop){
					tx=tx+sdx;
					ty=ty+sdy;
					if((int) Math.signum(tcases[ty][tx])==pionsign || tb){
						result=false;
						break;
					}else if((int) Math.signum(tcases[ty][tx])==-pionsign){
						tb=true;
					}
				}
			}else{
				result=false;
			}
		}else if (pion==5){
			int dx=Math.abs(xstop-xstart);
			int dy=Math.abs(ystop-ystart);
			if (dx==dy){
				result=true;
				int sdx=(int) Math.signum(xstop-xstart);
				int sdy=(int) Math.signum(ystop-ystart);
				int tx=xstart;
				int ty=ystart;
				boolean tb=false;
				while(tx!=xstop || ty!=ystop){
					tx=tx+sdx;
					ty=ty+sdy;
					if((int) Math.signum(tcases[ty][tx])==pionsign || tb){
						result=false;
						break;
					}else if((int) Math.signum(tcases[ty][tx])==-pionsign){
						tb=true;
					}
				}
			}else{
				if (xstart==xstop || ystart==ystop){
					result=true;
					dx=(int) Math.signum(xstop-xstart);
					dy=(int) Math.signum(ystop-ystart);
					int tx=xstart;
					int ty=ystart;
					boolean tb=false;
					while(tx!=xstop || ty!=ystop){
						tx=tx+dx;
						ty=ty+dy;
						if((int) Math.signum(tcases[ty][tx])==pionsign || tb){
							result=false;
							break;
						}else if((int) Math.signum(tcases[ty][tx])==-pionsign){
							tb=true;
						}
					}
				}else{
					result=false;
				}
			}
		}else if (pion==6){
			// Castling picks the check flag with the view's player. It is skipped when tempocases
			// is set, which keeps iscontroled → canmovebis from calling back into canmove through
			// this branch.
			if (Math.abs(xstart-xstop)==2 && ystart==ystop && !echec[(int) (0.5+0.5*player)] && !tempocases){
				int line=0;
				int column=-1;
				if (ystart==7){
					line=1;
				}
				// line picks havemoved slots 0..2 or 3..5; column is the step, -1 toward column 0
				// and +1 toward column 7, so slot 1+3*line+column is that side's rook corner.
				if (xstop==6){
					column=1;
				}
				if (!havemoved[1+3*line] && !havemoved[1+3*line+column]){
					result=true;
					// Every square between the king and its rook must be empty, and the king must
					// not stand attacked on the square it crosses.
					for (int i=column;xstart+i>0 && xstart+i<7;i+=column){
						// From column 4 this checks columns 3, 2 and 1 for column=-1, and 5 and 6
						// for column=+1; the rook's own column ends the loop.
						if (cases[ystart][xstart+i]!=0) {
							result=false;
						}
					}
					// When reached through canmove, the landing square is then covered by
					// canmove's own king-safety test.
					if (!canmove(xstart,ystart,xstart+column,ystart,false)){
						result=false;
					}
				}
			}else{
				int dx=Math.abs(xstop-xstart);
				int dy=Math.abs(ystop-ystart);
				if (dx<2 && dy<2){
					result=true;
				}else{
					result=false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Asks canmovebis, for each piece of sign -player, whether it could reach (x,y), and stops at
	 * the first yes. canmove and animfinished pass a king value with y == -1 to test that king's
	 * square.
	 */
	private Boolean iscontroled(int x, int y, int player, boolean tempocases){
		boolean result=false;
		int pion;
		int[][] tcases=new int[8][8];
		if (tempocases){
			for (int i=0;i<8;i++){
				System.arraycopy(tempcases[i],0,tcases[i],0,8);
			}
		}else{
			for (int i=0;i<8;i++){
				System.arraycopy(cases[i],0,tcases[i],0,8);
			}
		}
		// y == -1: x holds a piece value, look up its square
		if (y==-1){
			pion=x;
			for(int i=0;i<8;i++){
				for(int j=0;j<8;j++){
					if (tcases[j][i]==pion){
						y=j;
						x=i;
					}
				}
			}
		}
		// Attacked means some piece of the opposite sign could move to (x,y) by its own rules,
		// even when pinned to its king. If the looked-up value is absent, x and y keep their inputs.
		nextoff:
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				if ((int) Math.signum(tcases[j][i])==-player){
					if (canmovebis(i,j,x,y,tempocases)){
						result=true;
						break nextoff;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * True when no piece of sign -player has a legal move; every such piece is tried against all
	 * 64 squares with canmove, stopping at the first legal one.
	 */
	private Boolean verifpat(int player){
		boolean result=true;
		nextoff:
		for(int i=0;i<8;i++){
			for(int j=0;j<8;j++){
				if ((int) Math.signum(cases[j][i])==-player){
					for(int k=0;k<8;k++){
						for(int l=0;l<8;l++){
							if (canmove(i, j, k, l, false)){
								result=false;
								break nextoff;
							}
						}
					}
				}

			}
		}
		return result;
	}
	

	@Override
	 public boolean onTouchEvent(MotionEvent event) {
		// Touch coordinates become a column and a row; for player -1 both are mirrored to match
		// the flipped drawing.
		int x=(int) (event.getX()/unit);
		int y=(int) (event.getY()/unit);
		if (player==-1){
			y=7-y;
			x=7-x;
		}
		
		if (event.getAction()==MotionEvent.ACTION_DOWN && (state == 1 || state == 2)){
			// Tapping an own piece selects it. In state 2 a tap on the same square deselects, a
			// tap on another own piece reselects, and a tap on a legal target plays.
			if (state == 1 && (  (int) Math.signum(cases[y][x] )   ==player)){
				state=2;
				movingcase[0]=y;
				movingcase[1]=x;
				invalidate();
			}else if (state == 2){
				if (x==movingcase[1]  && y==movingcase[0]){
					state=1;
				}else if ((  (int) Math.signum(cases[y][x] )   ==player)){
					movingcase[0]=y;
					movingcase[1]=x;	
				}else if (canmove(movingcase[1],movingcase[0],x,y,false)){
					// A pawn reaching the last row (0 for player 1, 7 for player -1) does not move
					// yet: the target is kept in pendingmove and the listener is asked for a piece,
					// which setpromo then plays.
					if (Math.abs(cases[movingcase[0]][movingcase[1]])==1 && y==-3.5f*player+3.5f){
						promotion=true;
						pendingmove[0]=y;
						pendingmove[1]=x;
						if (onactionListener!=null){
							onactionListener.onAction("promotion");
						}
					}else{
						// setplay leaves state at 2; animfinished turns it to 0 when the animation
						// ends.
						setplay(movingcase[0],movingcase[1],y,x,player,0);
						if (onactionListener!=null){
							onactionListener.onAction(String.valueOf(movingcase[0])+String.valueOf(movingcase[1])+String.valueOf(y)+String.valueOf(x)+"0");
						}
					}
				}
			invalidate();
			}
		}
		return true;
	}

}
