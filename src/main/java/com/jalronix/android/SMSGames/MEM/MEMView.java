/*
 * Runs a two-player memory game on a 6 by 3 grid of cards: it deals nine pairs, draws the board
 * and both scores, turns up two cards chosen by touch or passed in through setplay, and then
 * animates either a flip back or the matched pair sliding to the scorer's side. One state field
 * drives the flow. onTouchEvent and setplay start rotationTask, which calls rotationfinished when
 * a flip ends. That method schedules either rotationTask again, to turn the cards back, or
 * victoryTask, which hands over to victoryrunTask to move the pair, add a point and test for the
 * end of the game. These tasks run through the view's postDelayed and share the selected
 * coordinates, the rotationavanc progress counter and playeranim.
 */
package com.jalronix.android.SMSGames.MEM;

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

import java.util.Random;

public class MEMView extends View {
	
	 /**
	  * Board indexed as cartes[column][row-1], where column is 0..5 and the screen row is 1..3.
	  * Zero marks an empty place, 1..9 identify a pair and select picBitmap[value-1], and
	  * checkvictory also counts 11 as empty.
	  */
	 private int [][]cartes ={{0,0,0},{0,0,0},{0,0,0},{0,0,0},{0,0,0},{0,0,0}};
	 private int state=1;//0=waiting 1=active 2=Selecting 3=Turning 4=turning finished 5=turning back 6=animation victory
	 /**
	  * Player (1 or 2) whose pair is being turned. The tasks compare it with player to decide
	  * whose score rises, which way the pair slides and who moves next.
	  */
	 private int playeranim=1;
	 /**
	  * Grid positions of the two chosen cards. The y values are screen rows 1..3, so cartes is
	  * read at y-1.
	  */
	 private int firstx,firsty,secx,secy;
	 private int player=1;
	 private float xunit, yunit;
	 private Paint defPaint,movingcasePaint;
	 /**
	  * Scores, with points[0] for player 1 and points[1] for player 2. For either player p, the
	  * opponent's index is -p+2.
	  */
	 private int[]points={0,0};
	 /**
	  * Animation progress from 0 to 100. Both the flip and the slide reuse it, and onDraw reads it
	  * to pick which face to draw.
	  */
	 private int rotationavanc;
	 private Rect dest1,dest2,dest3,dest4;
	 private Rect source,source2;
	 /**
	  * Current top-left grid positions, in fractional cell units, of the first and second card
	  * while a pair slides away in state 6.
	  */
	 private float animxf,animyf,animxs,animys;
	 /**
	  * Pair value that was removed from the grid, kept so onDraw can still draw its picture during
	  * the slide.
	  */
	 private int animvic;
     private Bitmap[]picBitmap = new Bitmap[11];
     private Bitmap cartrecBitmap;
     private Bitmap cartverBitmap;
     OnActionListener onactionListener=null;
     OnVictoryListener onvictoryListener=null;
     OnNextListener onnextListener=null;
     /**
      * Set only by setplay; when a move found a pair, it decides whether onNext fires once the
      * slide ends.
      */
     private boolean nextrecep;
     /**
      * Flips both chosen cards by narrowing their rectangles around the card centre over the first
      * half of rotationavanc, then widening them again. onDraw swaps the face at 50. Each call
      * adds 5 and reposts itself after 5 ms until 100 is reached.
      */
     private Runnable rotationTask = new Runnable() {
         public void run() {
                 // Reached when rotationfinished reposts this task after a mismatch. Restarting at
                 // 0 in state 5 plays the flip again in reverse, turning the cards face down.
                 if (state==4){
                 rotationavanc=0;
                 state=5;
                 }
                 rotationavanc=rotationavanc+5;
                 // Example at rotationavanc 25: the card spans firstx+0.225 to firstx+0.675, which
                 // is half of its 0.9 width. The picture rectangles use a 0.40 inset and stay
                 // square, being 0.8*xunit tall.
                 if (rotationavanc<50) {
                	 dest1=new Rect((int)((firstx+rotationavanc/50f*0.45f)*xunit),(int)((firsty)*yunit),(int)((firstx+0.90f-rotationavanc/50f*0.45f)*xunit),(int)((firsty+0.90f)*yunit));
                	 dest2=new Rect((int)((secx+rotationavanc/50f*0.45f)*xunit),(int)((secy)*yunit),(int)((secx+0.90f-rotationavanc/50f*0.45f)*xunit),(int)((secy+0.90f)*yunit));	 
                	 dest3=new Rect((int)((firstx+0.05f+rotationavanc/50f*0.40f)*xunit),(int)((firsty+0.2f)*yunit),(int)((firstx+0.85f-rotationavanc/50f*0.40f)*xunit),(int)((firsty+0.2f)*yunit)+(int)(0.8f*xunit));
                	 dest4=new Rect((int)((secx+0.05f+rotationavanc/50f*0.40f)*xunit),(int)((secy+0.2f)*yunit),(int)((secx+0.85f-rotationavanc/50f*0.40f)*xunit),(int)((secy+0.2f)*yunit)+(int)(0.8f*xunit));
                	 }
                 else {
                	 // Mirror of the first half: at 75 the factor 1-(25/50) is 0.5, so the width
                	 // is again half, now growing back to full at 100.
                	 dest1=new Rect((int)((firstx+(1f-(rotationavanc-50)/50f)*0.45f)*xunit),(int)((firsty)*yunit),(int)((firstx+0.90f-(1f-(rotationavanc-50)/50f)*0.45f)*xunit),(int)((firsty+0.90f)*yunit));
                	 dest2=new Rect((int)((secx+(1f-(rotationavanc-50)/50f)*0.45f)*xunit),(int)((secy)*yunit),(int)((secx+0.90f-(1f-(rotationavanc-50)/50f)*0.45f)*xunit),(int)((secy+0.90f)*yunit));	
                	 dest3=new Rect((int)((firstx+0.05f+(1f-(rotationavanc-50)/50f)*0.40f)*xunit),(int)((firsty+0.2f)*yunit),(int)((firstx+0.85f-(1f-(rotationavanc-50)/50f)*0.40f)*xunit),(int)((firsty+0.2f)*yunit)+(int)(0.8f*xunit));
                	 dest4=new Rect((int)((secx+0.05f+(1f-(rotationavanc-50)/50f)*0.40f)*xunit),(int)((secy+0.2f)*yunit),(int)((secx+0.85f-(1f-(rotationavanc-50)/50f)*0.40f)*xunit),(int)((secy+0.2f)*yunit)+(int)(0.8f*xunit)); 
                	 }
                 invalidate();
                 // rotationfinished runs once, on the call that reaches 100, and decides what
                 // follows from the current state.
                 if (rotationavanc<100) { 
                 postDelayed(rotationTask, 5); 
                 }
                 else {
                	rotationfinished();
                 }
              }
     };
     /**
      * Starts the match animation. It keeps the pair value in animvic before clearing both cells,
      * so the grid loop in onDraw stops drawing them while the state 6 branch draws the moving
      * copies.
      */
     private Runnable victoryTask = new Runnable() {
         public void run() {
                 state=6;
                 rotationavanc=0;
                 animvic=cartes[firstx][firsty-1];
                 cartes[firstx][firsty-1]=0;
                 cartes[secx][secy-1]=0;
                 postDelayed(victoryrunTask, 1);
              }
     };
     /**
      * Slides the matched pair over 25 steps of 4, reposting every 50 ms. It then scores the
      * point, hands the turn on, reports a finished game and signals the next move.
      */
     private Runnable victoryrunTask = new Runnable() {
         public void run() {
                 rotationavanc=rotationavanc+4;
                 // Moves x linearly from the card's column to 2.5, the score card's column.
                 // Example: with firstx 0 and rotationavanc 50, animxf = 0 + 2.5*0.5 = 1.25.
                 animxf=firstx-Math.abs(firstx-2.5f)*Math.signum(firstx-2.5f)/100*rotationavanc;
                 animxs=secx-Math.abs(secx-2.5f)*Math.signum(secx-2.5f)/100*rotationavanc;
                 if (playeranim==player) {
                 // The local player's pair slides down to row 4, where its score is drawn.
                 // Example: from row 1 at rotationavanc 50, animyf = 1 + 3*0.5 = 2.5.
                 animyf=firsty+Math.abs(firsty-4)/100f*rotationavanc;
                 animys=secy+Math.abs(secy-4)/100f*rotationavanc;
                 }
                 else {
                 // The opponent's pair slides up to row 0, its score row: firsty shrinks linearly
                 // to 0 at 100.
                 animyf=firsty+Math.abs(firsty)*-1/100f*rotationavanc;
                 animys=secy+Math.abs(secy)*-1/100f*rotationavanc;
                 }  
                 invalidate();
                 if (rotationavanc<100) { 
                 postDelayed(victoryrunTask, 50); 
                 }
                 else {
                 rotationavanc=0;
                 // The scorer keeps the turn: the local player becomes active again (state 1),
                 // otherwise the view waits (state 0).
                 points[playeranim-1]++;               
                 if (playeranim==player) {
                	 state=1;
                 }
                 else {
                	 state=0;
                 }
                 if(checkvictory()) {
                	if (onvictoryListener!=null) {
                		// The index -playeranim+2 is the other player, so this passes the scorer's
                		// number, 3 for a tie, or the opponent's number through -playeranim+3.
                		if (points[playeranim-1]>points[-playeranim+2]) {
                			onvictoryListener.onVictory(playeranim);
                		}
                		else if(points[playeranim-1]==points[-playeranim+2]) {
                			onvictoryListener.onVictory(3);
                		}
                		else {
                			onvictoryListener.onVictory(-playeranim+3);
                		}
                	}
                 }
                 // Fires even when the game just ended, as long as setplay last stored next as
                 // true.
                 if(onnextListener!=null) {
                	 if (nextrecep){
                      onnextListener.onNext();
                	}
               }
                 }
              }
     };
     /**
      * Packs the board column by column into indices 0..17 (three per column) and the two scores
      * into 18 and 19. setgamedata reads the same layout back.
      */
     public int[] getgamedata(){
    	 int data[]=new int[20];
     for(int i=0;i<6;i++) {
    	 System.arraycopy( cartes[i], 0, data, i*3, 3);
     }
     System.arraycopy(points, 0, data, 18, 2);
    	 return data;  
     }
     public int getstate() {
    	 return state;
     }
     /**
      * Writes the board row by row, each cell as its value minus 1. A cell holding 4 therefore
      * adds "3". This is the order and offset that setcartes undoes.
      */
     public String getcartes() {
    	 String carte="";
    	 for (int j=0;j<3;j++) {
    		 for (int i=0;i<6;i++) {
    			carte=carte+String.valueOf(cartes[i][j]-1);
    		 }
    	 }
    	 return carte;
     }
     public void setOnActionListener(OnActionListener listener) {
     	onactionListener = listener;
     }
     public void setOnNextListener(OnNextListener listener) {
      	onnextListener = listener;
      }
     public interface OnActionListener {
         public void onAction(int x1,int y1,int x2,int y2,boolean turn);//turn si rotation des cartes sinon disparition 
     }
     public interface OnVictoryListener {
         public void onVictory(int player);//1 j1 won 2 j2 won 3 matchnul
     }
     public interface OnNextListener {
         public void onNext();
     }
     public void setOnVictoryListener(OnVictoryListener listener) {
     	onvictoryListener = listener;
     }
     /**
      * Expects at least 20 entries laid out as getgamedata writes them. It redraws but leaves
      * state and player untouched.
      */
     public void setgamedata(int[] save){
    	 for(int i=0;i<6;i++) {
    		 System.arraycopy( save, i*3 , cartes[i], 0, 3);
    	     }
    	 System.arraycopy(save, 18, points, 0, 2);
    	 invalidate();
     }
     /**
      * Reads exactly one character per cell at index j*6+i and adds 1, so the text needs 18 single
      * digits in row order. A non-digit makes Integer.parseInt throw NumberFormatException.
      */
     public void setcartes(String carte) {
    	 for (int j=0;j<3;j++) {
    		 for (int i=0;i<6;i++) {
    			String t=carte.substring(j*6+i,j*6+i+1);
    	    	cartes[i][j]=Integer.parseInt(t)+1;
    		 }
    	 }
     }
     public void setplayer(int i) {
    	 player=i;
     }
     public void setstate(int i) {
    	 state=i;
     }
     /**
      * Plays a move supplied from outside: it records the two cards and the moving player, then
      * starts the same flip as a local touch does. The y values are screen rows 1..3.
      */
     public void setplay(int fx,int fy,int sx,int sy,int othplayer,boolean next) {
    	    playeranim=othplayer;
    		state=3;
    		firstx=fx;
    		firsty=fy;
    		secx=sx;
    		secy=sy;
    		nextrecep=next;
    		rotationavanc=0;
    		 postDelayed(rotationTask,1);
     }
     /**
      * Clears the grid and scores, then deals again. It does not change state or call invalidate.
      */
     public void initialise() {
    	 for( int j=0;j<3;j++) {
    		 for( int i=0;i<6;i++) {
    			 cartes[i][j]=0;
    		 }
    	 }
		 Random rand = new Random();
		 // Places each pair value 1..9 on two random empty cells by retrying until a free one
		 // comes up. The grid was just emptied and holds exactly 18 cells, so a free cell always
		 // remains and each retry loop ends.
		 for(int i=1;i<10;i++) {
			 int tempx;
			 int tempy;
			 do {
			   tempx= rand.nextInt(6);
			   tempy= rand.nextInt(3);
			   }
			   while(cartes[tempx][tempy]!=0);
			 cartes[tempx][tempy]=i;
			 
			 do {
			   tempx= rand.nextInt(6);
			   tempy= rand.nextInt(3);
			   }
			   while(cartes[tempx][tempy]!=0);
			 cartes[tempx][tempy]=i;
		 }
		 points[0]=0;
		 points[1]=0;

	 }
     /**
      * In state 3 the flip has shown the faces: a match schedules victoryTask and a mismatch
      * schedules the turn back, each after a 1 s pause. Any other state means the turn back just
      * ended.
      */
     private void rotationfinished() {
    	 if (state==3){
    	 state=4;
    	 if (cartes[firstx][firsty-1]==cartes[secx][secy-1]) {
    		 postDelayed(victoryTask,1000);
    		 if (onactionListener != null) {  
    	         onactionListener.onAction(firstx,firsty,secx,secy,false);
    	      }
    	 }
    	 else {
    	     // rotationTask sees state 4, resets to state 5 and plays the flip in reverse.
    	     postDelayed(rotationTask,1000);
    	     if (onactionListener != null) {  
    	         onactionListener.onAction(firstx,firsty,secx,secy,true);
    	      }
    	 }
    	 }
    	 else {
            // After a mismatch the turn passes: if the local player moved, the view waits (state
            // 0); if the opponent moved, the local player becomes active.
            if (playeranim==player) {
            	state=0;
            }
            else {
            	state=1;
            }
    	 }
     }
     /**
      * The game is over once no cell holds a pair value 1..9.
      */
     private boolean checkvictory() {
    	 for(int j=0;j<3;j++) {
    		 for(int i=0;i<6;i++) {
    			 if (cartes[i][j]!=11 && cartes[i][j]!=0) {
    				 return false;
    			 }
    		 }
    	 }
    	 return true;
     }
          
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Fits the largest 6:7.5 area into the given size. With the 5 rows, yunit comes out as
        // 1.5*xunit. Example: width 600 gives height 750, xunit 100 and yunit 150.
        int chosenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int chosenHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Resize to smaller screen dimension
        if (chosenHeight / 7.5f > chosenWidth / 6.0f) {
                setMeasuredDimension(chosenWidth, (int) (chosenWidth/ 6.0f * 7.5f));
        } else {
                setMeasuredDimension((int) (chosenHeight / 7.5f * 6.0f), chosenHeight);
        }

        xunit = this.getMeasuredWidth() / 6.0f;
        yunit = this.getMeasuredHeight() / 5.0f;
        // Resize images
        picBitmap[0] = BitmapFactory.decodeResource(getResources(),R.drawable.che_roi_b);
        picBitmap[1] = BitmapFactory.decodeResource(getResources(),R.drawable.che_rei_b);
        picBitmap[2] = BitmapFactory.decodeResource(getResources(),R.drawable.che_fou_b);
        picBitmap[3] = BitmapFactory.decodeResource(getResources(),R.drawable.che_cav_b);
        picBitmap[4] = BitmapFactory.decodeResource(getResources(),R.drawable.che_tou_b);
        picBitmap[5] = BitmapFactory.decodeResource(getResources(),R.drawable.che_pio_b);
        picBitmap[6] = BitmapFactory.decodeResource(getResources(),R.drawable.che_fou_w);
        picBitmap[7] = BitmapFactory.decodeResource(getResources(),R.drawable.che_pio_w);
        picBitmap[8] = BitmapFactory.decodeResource(getResources(),R.drawable.che_tou_w);
        cartrecBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.mem_cardplein);
        cartverBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.mem_cardvide);
        for (int i = 0; i < 9; i++) {
                picBitmap[i] = resize(picBitmap[i], Math.round(xunit * 0.8f),
                                Math.round(xunit * 0.8f));
	    }
        // resize takes the height first: cards become 0.9 of a cell in each direction, which
        // leaves a gap between neighbours.
        cartrecBitmap=resize(cartrecBitmap,Math.round(yunit * 0.9f),
        		Math.round(xunit * 0.9f));
        cartverBitmap=resize(cartverBitmap,Math.round(yunit * 0.9f),
        		Math.round(xunit * 0.9f));
        // Source rectangles cover the whole resized card and picture, so drawBitmap with
        // dest1..dest4 only stretches them horizontally during a flip.
        source=new Rect(0,0,(int)(xunit *0.9f),(int)(yunit *0.9f));
        source2=new Rect(0,0,(int)(xunit * 0.8f),(int)(xunit * 0.8f));
        movingcasePaint.setStrokeWidth(0.15f * xunit);
        defPaint.setTextSize(0.7f * yunit);

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Rows 0 and 4 hold face-up cards for the scores: the local player's score at the bottom,
    	// the opponent's at the top.
    	canvas.drawBitmap(cartverBitmap,xunit*2.5f,0,defPaint);
    	canvas.drawBitmap(cartverBitmap,xunit*2.5f,yunit*4f,defPaint);
    	canvas.drawText(String.valueOf(points[player-1]),xunit * 2.64f , yunit * 4.7f, defPaint);
    	canvas.drawText(String.valueOf(points[-player+2]),xunit * 2.64f , yunit * 0.7f, defPaint);
		for( int i=0;i<6;i++) { 
    	    for( int j=1;j<4;j++) {
    	    	if (cartes[i][j-1] != 0) {
    	    	// While a flip is running (states 3 to 5), the two chosen cells are skipped here
    	    	// because the flip branches below draw them.
    	    	if (state <= 2 || state >= 6  || (i!=firstx || j!=firsty) && (i!=secx || j!=secy)) {
     	    	canvas.drawBitmap(cartrecBitmap,i*xunit,j*yunit,defPaint);
    	    	}
    	    	}
     	    }
        }
    	if (state==2) {
    		canvas.drawRect(firstx*xunit,firsty*yunit,(firstx+0.90f)*xunit,(firsty+0.90f)*yunit, movingcasePaint);
    	}
    	// In state 4 rotationavanc stays at 100, so the faces remain visible during the pause.
    	if (state==3 || state==4) {
    		if (rotationavanc<50) {
    			canvas.drawBitmap(cartrecBitmap,source,dest1,defPaint);
    			canvas.drawBitmap(cartrecBitmap,source,dest2,defPaint);
    		}
    		else {
    			canvas.drawBitmap(cartverBitmap,source,dest1,defPaint);
    			canvas.drawBitmap(cartverBitmap,source,dest2,defPaint);
    			canvas.drawBitmap(picBitmap[cartes[firstx][firsty-1]-1],source2, dest3, defPaint);
    			canvas.drawBitmap(picBitmap[cartes[secx][secy-1]-1],source2, dest4, defPaint);
    		}
    	}
    	// During the turn back the face shows until 50 and the back after it, the reverse of
    	// states 3 and 4.
    	if (state==5) {
    		if (rotationavanc>50) {
    			canvas.drawBitmap(cartrecBitmap,source,dest1,defPaint);
    			canvas.drawBitmap(cartrecBitmap,source,dest2,defPaint);
    		}
    		else {
    			canvas.drawBitmap(cartverBitmap,source,dest1,defPaint);
    			canvas.drawBitmap(cartverBitmap,source,dest2,defPaint);
    			canvas.drawBitmap(picBitmap[cartes[firstx][firsty-1]-1],source2, dest3, defPaint);
    			canvas.drawBitmap(picBitmap[cartes[secx][secy-1]-1],source2, dest4, defPaint);
    		}
    	}
    	// The picture is offset 0.05 and 0.2 of a cell so it sits centred on the moving card.
    	if (state==6) {
    			canvas.drawBitmap(cartverBitmap,animxf*xunit,animyf*yunit,defPaint);
    			canvas.drawBitmap(picBitmap[animvic-1],(animxf+0.05f)*xunit, (animyf+0.2f)*yunit, defPaint);
    			canvas.drawBitmap(cartverBitmap,animxs*xunit,animys*yunit,defPaint);
    			canvas.drawBitmap(picBitmap[animvic-1],(animxs+0.05f)*xunit, (animys+0.2f)*yunit, defPaint);	
    	}
    }
    
    public MEMView(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            initView();
    }
    public MEMView(Context context) {
        super(context);
       
        initView();
    }
    public MEMView(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle);
       
        initView();
    }
    private void initView() {

            // Text size and stroke width are set in onMeasure, once the cell size is known.
            defPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            defPaint.setColor(Color.rgb(201,44,43));
            
            movingcasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            movingcasePaint.setColor(Color.argb(190, 255, 0, 0));
            movingcasePaint.setStyle(Paint.Style.STROKE);
            picBitmap[0]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_roi_b);
            picBitmap[1]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_rei_b);
            picBitmap[2]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_fou_b);
            picBitmap[3]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_cav_b);
            picBitmap[4]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_tou_b);
            picBitmap[5]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_pio_b);
            picBitmap[6]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_fou_w);
            picBitmap[7]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_pio_w);
            picBitmap[8]=  BitmapFactory.decodeResource(getResources(),R.drawable.che_tou_w);
            // Deals the opening board with the same rejection sampling as initialise; cartes
            // starts all zero, so every retry loop ends.
            Random rand = new Random();
    		 for(int i=1;i<10;i++) {
    			 int tempx;
    			 int tempy;
    			 do {
    			   tempx= rand.nextInt(6);
    			   tempy= rand.nextInt(3);
    			   }
    			   while(cartes[tempx][tempy]!=0);
    			 cartes[tempx][tempy]=i;
    			 
    			 do {
    			   tempx= rand.nextInt(6);
    			   tempy= rand.nextInt(3);
    			   }
    			   while(cartes[tempx][tempy]!=0);
    			 cartes[tempx][tempy]=i;
    		 }
    		 points[0]=0;
    		 points[1]=0;
    		 cartrecBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.mem_cardplein);
    		 cartverBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.mem_cardvide);

    }
    /**
     * Scales the whole bitmap to newWidth by newHeight through a matrix, with filtering on.
     */
    private Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                        matrix, true);
        return resizedBitmap;
    }

    public boolean onTouchEvent(MotionEvent event) {
    	// Converts touch pixels to grid cells by truncation.
    	int x=(int)(event.getX()/xunit);
    	int y=(int)(event.getY()/yunit);
    	// Only presses on a non-empty card in rows 1..3 count, and only while the view is active
    	// or a first card is selected. The row test comes before cartes is read, so rows 0 and 4
    	// are never indexed.
    	if (event.getAction()==MotionEvent.ACTION_DOWN && (state == 1 || state == 2) && (y==2 || y==1 || y==3) && cartes[x][y-1]!=0){
    		if (state == 1) {
 			state=2;
 			firsty=y;
 			firstx=x;
 			invalidate();
 		}
 		else {
 			// Pressing the first card again keeps it selected rather than pairing it with itself.
 			if (state == 2 && (x!=firstx || y!= firsty)) {
 				state=3;
 				secy=y;
 				secx=x;
 				rotationavanc=0;
 				playeranim=player;
 				postDelayed(rotationTask,1);
 		     }
 		}
 	}
    	
            // Reports every event as handled, so the view keeps receiving the rest of each
            // gesture.
            return true;
    }
}
