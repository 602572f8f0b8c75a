/*
 * A ViewPager whose swipe interception depends on which screen is on top, read from static fields
 * of PitchActivity and RelatedActivity. Over the pitch screen it leaves touches on the seek bar's
 * arc to the child. Over the related screen, when its currentItem is 3, it takes leftward drags
 * and leaves rightward ones to the child. Otherwise it follows willIntercept, which the related
 * case also updates.
 */
package com.raldavik.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.raldavik.activity.PitchActivity;
import com.raldavik.activity.RelatedActivity;
import com.raldavik.widget.ArcProgressBar;

    public class MyViewPager extends ViewPager{
    private int preX;
    private Context context;
	private boolean willIntercept=true;  //控制是否消费拦截事件
	private boolean toLeft=false;
	private boolean pitchCanMove = false;
	
	public MyViewPager(Context context) {
		super(context);
		this.context =context;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context =context;
	}

    public void setTouchIntercept(boolean input){
		willIntercept=input;
	}
    
    @Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
    	
    	if (PitchActivity.isOnTop&&(arg0.getAction()==MotionEvent.ACTION_DOWN||(arg0.getAction()==MotionEvent.ACTION_MOVE&&pitchCanMove))) {
    		if (arg0.getAction()==MotionEvent.ACTION_DOWN ) {
    			// Distance from a point set in by 10% of the bar's width and height from its right
    			// and bottom edges; with a radius of 300, a distance of 250 sets pitchCanMove and
    			// 200 clears it.
    			double tempR=Math.sqrt(
    					(arg0.getX()-(PitchActivity.seekBarRight-0.1f*PitchActivity.mPitchSeekBar.getWidth()))
    					*(arg0.getX()-(PitchActivity.seekBarRight-0.1f*PitchActivity.mPitchSeekBar.getWidth()))
    					+(arg0.getY()-(PitchActivity.seekBarBottom-0.1f*PitchActivity.mPitchSeekBar.getHeight()))
    					*(arg0.getY()-(PitchActivity.seekBarBottom-0.1f*PitchActivity.mPitchSeekBar.getHeight()))
    					);
    			if (tempR<=ArcProgressBar.radius+80&&tempR>=ArcProgressBar.radius-80) {
    				pitchCanMove = true;
				}else {
					pitchCanMove = false;
				}
			}
		}
    	
		if (PitchActivity.isOnTop&&(arg0.getAction()==MotionEvent.ACTION_DOWN||(arg0.getAction()==MotionEvent.ACTION_MOVE&&pitchCanMove))
				&&arg0.getX()>PitchActivity.seekBarLeft
				&&arg0.getX()<PitchActivity.seekBarRight
				&&arg0.getY()>PitchActivity.seekBarTop
				&&arg0.getY()<PitchActivity.seekBarBottom
				) {
			// Inside the bar's bounds, touches on the arc go to the child, while other DOWN events
			// are claimed by the pager.
			if (pitchCanMove) {    //如果是在圆弧上移动，则转交给PitchActivity进行处理
				return false;
			}
			return true;   //免疫onTouch执行条件
		}else if (RelatedActivity.isOnTop&&RelatedActivity.currentItem==3) {

			switch (arg0.getAction()) {
			case MotionEvent.ACTION_DOWN:preX=(int)arg0.getX();
			return super.onInterceptTouchEvent(arg0);

			// Drag direction since DOWN: a leftward drag is taken and turns willIntercept on, a
			// rightward one is left to the child and turns it off, and zero falls through to the
			// check below.
			case MotionEvent.ACTION_MOVE:int dx=(int)arg0.getX()-preX;
			if (dx<0) {
				setTouchIntercept(true);
				return true;
			}else if (dx>0) {
				setTouchIntercept(false);
				return false;
			}
			}
		}

		boolean result=false;
		if(willIntercept){
			result= super.onInterceptTouchEvent(arg0);
		} 
		return result;
	}

	public boolean isWillIntercept() {
		return willIntercept;
	}
}
