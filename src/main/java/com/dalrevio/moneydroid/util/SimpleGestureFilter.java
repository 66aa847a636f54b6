package com.dalrevio.moneydroid.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * SimpleGestureFilter is used to recognize Swipe events 
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP    = 1;
    public static final int SWIPE_DOWN  = 2;
    public static final int SWIPE_LEFT  = 3;
    public static final int SWIPE_RIGHT = 4;

    public static final int MODE_TRANSPARENT = 0;
    public static final int MODE_SOLID       = 1;
    public static final int MODE_DYNAMIC     = 2;
    
    public static final int MAX_SWIPE_DISTANCE = 250;
    /**
     * Marks the confirmed-tap event that this class sends back through the activity. It must
     * differ from every real MotionEvent action.
     */
    private static final int ACTION_FAKE = -13; //just an unlikely number
    
    /**
     * Both distances are in pixels. The constructor sets them from screen-width percentages, and
     * only setSwipeMinDistance caps its value.
     */
    private int swipe_Min_Distance = 100; // will be overwritten in the constructor
    private int mSwipeMaxDistance = 350;  // will be overwritten in the constructor
    private int swipe_Min_Velocity = 100;
    
    private int mMode = MODE_DYNAMIC;
    private boolean mEnabled = true;
    private boolean tapIndicator = false;
  
    private Activity mContext;
    private GestureDetector mDetector;
    private SimpleGestureListener mListener;
    
    /**
     * small reusable Helper class for display information
     */
    private Screen mRes;

    /**
     * SimpleGestureFilter Constructor
     * 
     * @param context - Activity that will receive gestures
     * 
     * @param sgl -  Listener that will be notified when gestures occur
     * 
     * SimpleGestureFilter is activity related
     */
    public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
        // The 20 and 100 are read as percent of the screen width, like the setters take. On a 1080
        // px wide screen a swipe then needs more than 216 px, and movements over 1080 px are
        // ignored.
        mRes = new Screen(context);
    	swipe_Min_Distance = mRes.getScreenWidth(20);
    	mSwipeMaxDistance  = mRes.getScreenWidth(100);
    	
    	mContext = context;
        mDetector = new GestureDetector(context, this);
        mListener = sgl;
    }
    
    public int getMode() {
    	return mMode;
    }

    public int getSwipeMaxDistance() {
    	return mSwipeMaxDistance;
    }
    
    public int getSwipeMinDistance() {
    	return swipe_Min_Distance; 
    }
    
    public int getSwipeMinVelocity(){
    	return swipe_Min_Velocity; 
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      
    	final float xDistance = Math.abs(e1.getX() - e2.getX());
        final float yDistance = Math.abs(e1.getY() - e2.getY());
       
        // movements wider than the maximum distance are not recognized as fling
        if ( xDistance > mSwipeMaxDistance || yDistance > mSwipeMaxDistance) {
            return false;
        }
        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = false;
        
        if ( velocityX > swipe_Min_Velocity && xDistance > swipe_Min_Distance && xDistance > yDistance) {
            // The start lies right of the end, so the finger moved left.
            if (e1.getX() > e2.getX()){
                mListener.onSwipe(SWIPE_LEFT);
            } else {
                mListener.onSwipe(SWIPE_RIGHT);
            }
            
            result = true;
        }
        else if (velocityY > swipe_Min_Velocity && yDistance > swipe_Min_Distance && xDistance < yDistance) {
            if (e1.getY() > e2.getY()) {
                mListener.onSwipe(SWIPE_UP);
            } else {
                mListener.onSwipe(SWIPE_DOWN);
            }
            result = false; // vertical swipes are not reported as consumed
        }
        
        
        return result;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
    	if (mMode == MODE_DYNAMIC) {
    		// The event goes back through the activity with this marker action. If the activity
    		// forwards it to onTouchEvent, recipients receive it there as ACTION_UP.
    		e.setAction(ACTION_FAKE);
    		mContext.dispatchTouchEvent(e);
    	}
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	tapIndicator = true; // marks, that up only for single tap event.
        return false;
    }

    /**
     * This rewrites the action of the passed event in place, so the caller must dispatch it
     * afterwards. In MODE_TRANSPARENT, or while disabled, the event passes unchanged.
     */
    public void onTouchEvent(MotionEvent me){
    	if (mEnabled) {
    		// A recognized gesture cancels the event for the recipients,
    		// in solid mode every event is cancelled.
    		boolean result = mDetector.onTouchEvent(me);

    		if (mMode == MODE_SOLID) {
    			me.setAction(MotionEvent.ACTION_CANCEL);
    		} else if (mMode == MODE_DYNAMIC) {
    			if (me.getAction() == ACTION_FAKE) {
    	        	// the fake action marks a confirmed single tap dispatched by this class,
    				// our recipients will get just an ACTION_UP event.
    	        	me.setAction(MotionEvent.ACTION_UP);
    	        } else if(result) {
    	            me.setAction(MotionEvent.ACTION_CANCEL);
    	        } else if(tapIndicator) {
    	        	me.setAction(MotionEvent.ACTION_DOWN);
    	        	tapIndicator = false;
    	        }
    		}    	
    	}	
    }
    
    public void setEnabled(boolean status) {
    	this.mEnabled = status;
    }
    
    public void setMode(int m) {
        this.mMode = m;
    }
    
    /**
     * Not really a maximum distance, but a value where we say to ourself
     * "let's ignore this movement" because we assume he touched within the
     * "0"-bubblespace but did not release within the space...
     * @param percent percent of the screen width
     */
    public void setSwipeMaxDistance(int percent){
    	this.mSwipeMaxDistance = mRes.getScreenWidth(percent);
    }

    /**
     * sets the size of the swipe area
     * @param procent percent of the screen width (capped at MAX_SWIPE_DISTANCE)
     */
    public void setSwipeMinDistance(int procent){
    	this.swipe_Min_Distance = mRes.getScreenWidth(procent);
    	if (swipe_Min_Distance > MAX_SWIPE_DISTANCE) {
    		swipe_Min_Distance = MAX_SWIPE_DISTANCE;
    	}
    }
    
    /**
     * The value is compared, strictly greater, against the absolute fling velocity on the winning
     * axis.
     */
    public void setSwipeMinVelocity(int velocity){
    	this.swipe_Min_Velocity = velocity;
    }
    
    /**
     * Listener for callbacks : 
     * Classes that implement this (preferably through an anonymous inner class) 
     * can be passed to the SimpleGestureFilter constructor
     */
    public static interface SimpleGestureListener {
        void onSwipe(int direction);
        void onDoubleTap();
    }
    
} // endof class
