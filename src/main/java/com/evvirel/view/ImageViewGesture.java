package com.evvirel.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvirel.core.AppSettings;

/**
 * CUSTOM IMAGEVIEW DESIGNED FOR THE FACEGRID
 */
public class ImageViewGesture extends ImageView implements GestureDetector.OnDoubleTapListener,GestureDetector.OnGestureListener,Animation.AnimationListener {
	private static final int SWIPE_MIN_DISTANCE=30;	// Distance min required in fling/swipe
	public int curCol;								// Col position in (relative) grid where ImageView is at present time
	public int curRow;								// Row position in (relative) grid where ImageView is at present time
	public int position;							// This ImageView's position in the grid
	private int newCol;								// New relative col position in grid
	private int newRow;								// New relative row position in grid
	public int curPos;								// Col position in (absolute) grid where ImageView is at present time
	private int newPos;								// New relative col position in grid
	public static int DO_ADD=1;						// Operation ADD (friend request accepted)
	public static int DO_MOVE=2;					// Operation MOVE (refresh changes in grid)
	public static int DO_DELETE=3;					// Operation DELETE (friend removed)
	public static int DO_DELETE_FORGET=4;			// Operation DELETE (I'm removed to friend list)
	public static int DO_SHAKE=5;					// Operation SHAKE (waiting to delete or not)
	private int operation;
	private Animation animation;					// Animation for any move/resize, etc.
	public int width;								// Scaled width for the ImageView (depending of the device)
	private int newOffset=0;						// New top offset for new position (operation MOVE)
	public int zoomType;							// Type of zoom, additional info for animations
	private GestureDetector gestureScanner;			// Gesture scanner for fling, doubletap, singletap, etc.

	public ImageViewGesture(Context context) {super(context);}

	/**
	 * CHECK CORRECT OFFSET FOR CURRENT IMAGE POSITION IN THE ROW
	 */
	public void checkOffset() {
		// Adds the height of every earlier row (its row max times the cell width) so the top
		// margin is a vertical stack; rows with a max of zero add nothing. Example: width 100, row
		// maxima 3 and 2, curRow 2, curPos 1 gives 100 + 500 = 600.
		int offset=0;for(int i=0;i<curRow;i++){if(AppSettings.myGrid.getRowMax(i)>0){offset+=(AppSettings.myGrid.getRowMax(i))*width;}}
		newOffset=(width*curPos)+offset;
		// A move is queued only when the computed margin differs from the applied one, so calling
		// this on an already placed view starts nothing.
		if(newOffset!=((RelativeLayout.LayoutParams)getLayoutParams()).topMargin){
			queueMove(curRow,curCol,curPos);
		}
	}
	
	/**
	 * QUEUE A DELETE OPERATION (FRIEND REMOVED FROM LIST)
	 */
	public void queueDelete() {
		Animation tempAnim=null;
		tempAnim=new ScaleAnimation(1,0,1,0,50,50);
		zoomType=0;
		tempAnim.setDuration(200);
		tempAnim.setAnimationListener(this);
		animation=tempAnim;
		operation=DO_DELETE_FORGET;
	}
	
	/**
	 * QUEUE A MOVE OPERATION (UPDATE GRID ICON POSITIONS IN ROW)
	 * @param row-->new row where I will be after animation
	 * @param col-->new column where I will be after animation
	 * @param pos-->new position within the row
	 */
	public void queueMove(int row,int col,int pos) {
		int offset=0;
		newRow=row;newCol=col;newPos=pos;
		// Unlike checkOffset this sums every earlier row without skipping non-positive maxima, so
		// a negative row max would lower the target.
		for(int i=0;i<newRow;i++){offset+=(AppSettings.myGrid.getRowMax(i))*width;}
		newOffset=(width*newPos)+offset;
		// The translation runs from the current margin to the target; the margin itself is only
		// updated in onAnimationEnd, so newOffset must survive until then.
		int difference=((RelativeLayout.LayoutParams)getLayoutParams()).topMargin-newOffset;
		animation=new TranslateAnimation(0,0,0,-difference);
		animation.setDuration(100);			
		animation.setAnimationListener(this);
		operation=DO_MOVE;
	}
	
	/**
	 * QUEUE AN ADD OPERATION (ADD A NEW FRIEND)
	 * @param row
	 * @param col
	 * @param pos
	 */
	public void queueAdd(int row,int col,int pos) {
		// Current and new positions are set together because an added view has no earlier place to
		// animate from.
		newRow=row;curRow=row;newCol=col;curCol=col;newPos=pos;curPos=pos;
		animation=new ScaleAnimation(0.5f,1f,0.5f,1f,50,50);
		animation.setDuration(200);				
		animation.setAnimationListener(this);
		zoomType=1;
		operation=DO_ADD;
	}
	
	/**
	 * MANAGE ANIMATIONS WHEN AN APP EVENT IS RECEIVED
	 * @param transpSet: 'true' to start the queued animation after placing the ImageView
	 */
	public void doAnimation(boolean transpSet) {
		// A shake in progress blocks every queued operation until it ends and turns into a delete.
		if(animation!=null && operation!=DO_SHAKE){
			if(operation==DO_DELETE){this.startAnimation(animation);}
			else if(operation==DO_DELETE_FORGET){this.startAnimation(animation);}
			else if(operation==DO_MOVE){this.startAnimation(animation);}
			else{
				// Only rows 0 to 4 are handled; for any other newRow the row offset stays zero and
				// the view is placed as if in the first row.
				int offset=0;int offset2=newPos*width;
				if(newRow==1){offset=AppSettings.myGrid.getRowMax(0);}
				else if(newRow==2){offset=AppSettings.myGrid.getRowMax(0)+AppSettings.myGrid.getRowMax(1);}
				else if(newRow==3){offset=AppSettings.myGrid.getRowMax(0)+AppSettings.myGrid.getRowMax(1)+AppSettings.myGrid.getRowMax(2);}
				else if(newRow==4){offset=AppSettings.myGrid.getRowMax(0)+AppSettings.myGrid.getRowMax(1)+AppSettings.myGrid.getRowMax(2)+AppSettings.myGrid.getRowMax(3);}
				// The margin is set before the scale starts so the view grows in its final place;
				// with transpSet false the layout changes but no animation runs and onAnimationEnd
				// never fires.
				if(operation==DO_ADD){RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)getLayoutParams();params.topMargin=(width*offset)+offset2;this.setLayoutParams(params);}if(transpSet){this.startAnimation(animation);} 
			}
		}
	}
	
	/**
	 * START GESTURE CONTROL
	 */
	public void setGesture() {
		// Must be called before any touch reaches the view, since onTouchEvent uses gestureScanner
		// without a null check.
		gestureScanner=new GestureDetector(AppSettings.context,this);
		gestureScanner.setOnDoubleTapListener(this);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent ev){return gestureScanner.onTouchEvent(ev);}
	@Override
	public boolean onDown(MotionEvent e) {return true;}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {return false;}
	@Override
	public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY){return false;}
	@Override
	public void onLongPress(MotionEvent e) {}
	
	/**
	 * ON FLING SHAKE THE IMAGE
	 */
	@Override
	public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY) {
		// Only a rightward swipe longer than SWIPE_MIN_DISTANCE pixels starts the shake; any
		// failure loading the animation is swallowed and the touch is still consumed.
		try {if (e2.getX()-e1.getX()>SWIPE_MIN_DISTANCE) {
				operation=DO_SHAKE;
				animation=AnimationUtils.loadAnimation(AppSettings.context,this.getResources().getIdentifier("shake", "anim", AppSettings.context.getPackageName()));
				animation.setAnimationListener(this);
				this.startAnimation(animation);
			}
		} catch (Exception e) {}
		return true;
	}

	/**
	 * ON SINGLETAPCONFIRMED OPEN FRIEND'S DETAIL
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {AppSettings.main.openFace((String)this.getTag());return true;}

	/**
	 * ON DOUBLETAP OPEN FRIEND'S LOCATION IN MAP
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {AppSettings.main.openFaceInMap((String)this.getTag());return true;}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {return false;}
	
	@Override
	public void onAnimationStart(Animation animation) {}
	
	/**
	 * TRIGGERED WHEN AN ANIMATION ENDS UP
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of a shake chains into a shrink to zero, marked DO_DELETE so deleteFace later
		// gets true.
		if(operation==DO_SHAKE){
			operation=DO_DELETE;
			Animation tempAnim=null;
			tempAnim=new ScaleAnimation(1,0,1,0,50,50);
			zoomType=0;
			tempAnim.setDuration(200);
			tempAnim.setAnimationListener(this);
			this.animation=tempAnim;
			this.startAnimation(tempAnim);
		} else {
			// A 1 ms zero translation replaces the finished one so the view does not jump while
			// the new top margin is applied below.
			if(animation instanceof TranslateAnimation) {
				Animation tempAnim=new TranslateAnimation(0,0,0,0);
				tempAnim.setDuration(1);
				this.startAnimation(tempAnim);
			} else if(animation instanceof ScaleAnimation){
				Animation tempAnim=null;
				// The 1 ms scale holds the final look: full size after an add, zero size after a
				// delete, so a removed face stays invisible.
				if(zoomType==1){tempAnim=new ScaleAnimation(1,1,1,1,50,50);}
				else{tempAnim=new ScaleAnimation(0,0,0,0,50,50);}
				tempAnim.setDuration(1);this.startAnimation(tempAnim);
				// Deletes return early and skip position, layout and height updates; the view
				// stays in whatever state deleteFace leaves it.
				if(zoomType==0){
					if(operation==DO_DELETE){AppSettings.main.deleteFace((String)this.getTag(),true);}
					else{AppSettings.main.deleteFace((String)this.getTag(),false);}
					return;
				}
			}
			// State is reset only here, so a new operation queued before this point overwrites the
			// pending one.
			curRow=newRow;curCol=newCol;curPos=newPos;
			if(operation==DO_MOVE){RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)getLayoutParams();params.topMargin=newOffset;this.setLayoutParams(params);}
			this.invalidate();operation=-1;newOffset=0;this.animation=null;
			// Recalculated after every finished move or add so the grid height follows the new
			// margins.
			AppSettings.main.recalculateHeight();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
