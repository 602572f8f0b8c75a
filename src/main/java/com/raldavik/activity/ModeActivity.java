/*
 * Drives a 3×4 grid of sound-mode buttons, an on/off switch and a reset button, and keeps the
 * choice in the static isOn and modeType and in preferences. Picking a mode selects it, switches
 * the mode on, moves a dot and two guide lines across the visual frame to the button's row and
 * column, and shows the button's description image. While the switch is on, it also saves the
 * current EQ bar positions and applies that mode's EQ preset through EQActivity. Every click
 * stores "modeIsOn" and "modeType". On first visibility, ModeHandler restores the saved state by
 * replaying clicks.
 */
package com.raldavik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldavik.R;

public class ModeActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Static, so other classes can read the switch state and the chosen mode index; -1 means no
	 * mode.
	 */
	public static boolean isOn = false;
	public static int modeType = -1;
	private final int FIRST_ENTER_MODE = 1;
	ImageView currentMode;
	ImageView btn_on,btn_default;
	/**
	 * Indexed [row][column]; each button's tag_flag is row*4+column, in the range 0..11, and it
	 * indexes modeID.
	 */
	ImageButton[][] mBtn;
	
	/**
	 * Grid cell the dot currently sits on; both start at 0, the first button's cell.
	 */
	int mLastRow;
	int mLastColumn;
	
	View mDotFrame;
	ImageView mVisualDot;
	
	ImageView mLineVertical;
	ImageView mLineHorizen;
	
	RelativeLayout mVisual;
	
	/**
	 * The last selected mode button; it is null until a mode has been picked.
	 */
	ImageView oldView; 
	private int newPositionX, newPositionY;
	
	/**
	 * -1 means the dot's layout margins have not been captured yet; onAnimationEnd records them
	 * once and uses them as the grid origin.
	 */
	int firstMarginTop = -1;
	int firstMarginLeft = -1;
	
	
	SharedPreferences sharedPreferences;
	private ModeHandler modeHandler;
	
	
	private int deltaX;
	private int deltaY;
	
	/**
	 * True from the start to the end of the dot's animation set, and it blocks new mode taps while
	 * the dot is moving.
	 */
	private boolean animationIsRunning = false;
	
	int[][] position;
	// 各模式对应的EQ预设
	int[] modeID = new int[] { R.array.mode_ktv, R.array.mode_concert,
			R.array.mode_bar, R.array.mode_room, R.array.mode_surround,
			R.array.mode_through,  R.array.mode_wah, R.array.mode_space, R.array.mode_vocal,
			R.array.mode_beat,  R.array.mode_guitar, R.array.mode_piano };

	public ModeActivity(){
		
	}
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_mode_activity);
		
		currentMode = (ImageView)findViewById(R.id.current_mode);
		btn_on = (ImageView) findViewById(R.id.bn_on);
		btn_default = (ImageView) findViewById(R.id.bn_default2);
		btn_on.setOnClickListener(this);
		btn_default.setOnClickListener(this);

		mBtn = new ImageButton[3][4];
		mBtn[0][0] = (ImageButton) findViewById(R.id.btn1);
		mBtn[0][1] = (ImageButton) findViewById(R.id.btn2);
		mBtn[0][2] = (ImageButton) findViewById(R.id.btn3);
		mBtn[0][3] = (ImageButton) findViewById(R.id.btn4);
		mBtn[1][0] = (ImageButton) findViewById(R.id.btn5);
		mBtn[1][1] = (ImageButton) findViewById(R.id.btn6);
		mBtn[1][2] = (ImageButton) findViewById(R.id.btn7);
		mBtn[1][3] = (ImageButton) findViewById(R.id.btn8);
		mBtn[2][0] = (ImageButton) findViewById(R.id.btn9);
		mBtn[2][1] = (ImageButton) findViewById(R.id.btn10);
		mBtn[2][2] = (ImageButton) findViewById(R.id.btn11);
		mBtn[2][3] = (ImageButton) findViewById(R.id.btn12);

		mVisualDot = (ImageView) findViewById(R.id.visual_dot);
		
		mVisual = (RelativeLayout)findViewById(R.id.visual_frame);
		
		mLineVertical = (ImageView) findViewById(R.id.line_vertical);
		mLineHorizen = (ImageView) findViewById(R.id.line_horizen);
		
		modeHandler = new ModeHandler();
		
		// 给模式按钮设置标签和监听
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++) {
				// If a button lookup fails, that button gets no tags or listener, and the loop
				// goes on.
				try {
					mBtn[i][j].setTag(R.id.tag_row, i);
					mBtn[i][j].setTag(R.id.tag_column, j);
					// For example, row 1 and column 2 give flag 6, which selects R.array.mode_wah.
					mBtn[i][j].setTag(R.id.tag_flag, i * 4 + j);
					mBtn[i][j].setOnClickListener(this);
				} catch (Exception e) {
				}
			}
	}

	// 获得按钮旁说明图片的Drawable
	private Drawable getDescribeDrawable(ImageButton v) {
		// Requires the button to sit in a LinearLayout whose child at index 1 is the description
		// ImageView; any other layout throws ClassCastException.
		LinearLayout parent = (LinearLayout) v.getParent();
		ImageView describeImageView = (ImageView) parent.getChildAt(1);
		return describeImageView.getDrawable();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bn_on) {
			if (view.isSelected()) {
				view.setSelected(false);
				isOn = false;
			} else {
				view.setSelected(true);
				isOn = true;
				// Re-clicking the current button skips the move branch, because oldView equals
				// view, and reaches only the save-and-preset block below.
				if (oldView != null)
					oldView.performClick();
			}
		} else if (id == R.id.bn_default2) {
			Intent i = new Intent(
					"load_default_eq");
			sendBroadcast(i);
			// oldView keeps its reference, so turning the switch on later re-applies this mode.
			if (oldView != null)
				oldView.setSelected(false);
			// Clicking the switch turns it off, so the save at the end stores modeIsOn false and
			// modeType -1.
			if (btn_on.isSelected())
				btn_on.performClick();

		} else {
			// Ignores a tap on the button that is already selected, or any tap while the dot is
			// still moving.
			if (!(oldView != null & oldView == view) && animationIsRunning==false) {
				if (oldView != null)
					oldView.setSelected(false);
				view.setSelected(true);
				// Turns the switch on without its click, which would apply the previous mode first.
				if (!btn_on.isSelected()) {
					btn_on.setSelected(true);
					isOn = true;
				}
				oldView = (ImageView) view; // 记下当前的View
				
				int row = (Integer) view.getTag(R.id.tag_row);
				int column = (Integer) view.getTag(R.id.tag_column);
				AnimationSet set = new AnimationSet(true); 
				
				// Each column step is 0.2551 of the frame width and each row step is 0.2732 of 83%
				// of its height. For example, width 400 and column 2 give (int)204.08 = 204;
				// height 600 gives 498, and row 1 gives (int)136.05 = 136.
				int viusalWidth = mVisual.getWidth();
				int visualDotPaddingHeight = (int)getResources().getDimension(R.dimen.dotsPaddingHeight);

				int visualHeight = (int)(mVisual.getHeight() * 0.83f);
			
		
				
				
				int oldPositionX = (int)(viusalWidth*0.2551f * mLastColumn);
				int oldPositionY = (int)(visualHeight*0.2732f * mLastRow);
				
				
				this.newPositionX = (int)(viusalWidth * 0.2551f * column);
				this.newPositionY = (int)(visualHeight * 0.2732f * row);
				
				
				// The deltas are measured from the last cell to the new one, because each
				// animation translates from the view's current layout position.
				this.deltaX =newPositionX - oldPositionX;
				this.deltaY =newPositionY - oldPositionY;
				
				
				
				
				System.out.println("这个间距是多少啊"+ viusalWidth);
				TranslateAnimation translateVertical = new TranslateAnimation(
						0f, 0f, 0f, this.deltaY);
				translateVertical.setDuration(500);
				TranslateAnimation translateHorizen = new TranslateAnimation(
						0f, this.deltaX, 0f, 0f);
				translateHorizen.setDuration(500);
				
				// The dot moves vertically for 500 ms and then horizontally after a 500 ms offset;
				// if deltaY is 0, the horizontal move starts at once. Only legs with a nonzero
				// delta are added.
				if(deltaY!=0)
				translateHorizen.setStartOffset(500);
				if(deltaY!=0)
					set.addAnimation(translateVertical);
				if(deltaX!=0)
					set.addAnimation(translateHorizen);
				
				set.setAnimationListener(this);
				
				mVisualDot.startAnimation(set);
				
				
				
				
				
				// Moves the vertical line sideways by deltaX, timed with the dot's horizontal leg;
				// fillAfter holds it there until its listener sets the margin.
				TranslateAnimation translateVertical1 = new TranslateAnimation(
						0f, this.deltaX, 0f, 0f);
				translateVertical1.setFillAfter(true);
				if(deltaY!=0)
					translateVertical1.setStartOffset(500);
				translateVertical1.setDuration(500);
				translateVertical1.setAnimationListener(this.animationListenerVertical);
				mLineVertical.startAnimation(translateVertical1);
				
				
				// Moves the horizontal line by deltaY straight away, in step with the dot's
				// vertical leg.
				TranslateAnimation translateHorizen1 = new TranslateAnimation(
						0f, 0f, 0f, this.deltaY);
				
				translateHorizen1.setFillAfter(true);
				translateHorizen1.setDuration(500);
				translateHorizen1.setAnimationListener(this.animationListenerHorizen);
				mLineHorizen.startAnimation(translateHorizen1);
				
		
				// Updated as soon as the animations start, so the next move is measured from this
				// target.
				this.mLastRow = row;
				this.mLastColumn = column;
				
				modeType = (Integer) view.getTag(R.id.tag_flag);
				Drawable d = getDescribeDrawable((ImageButton) view);
				currentMode.setImageDrawable(d);
				
			}
		}

		// 如果开关打开; a tap ignored above (its view is not oldView) loads no preset
		if (id != R.id.bn_on && id != R.id.bn_default2 && isOn && view == oldView) {
			// 将当前的eq保存
			for (int i = 0; i < EQActivity.eq.length; i++) {
				// Saves each EQ bar's progress under its EQActivity.eq key before the mode's
				// preset overwrites the bars. sharedPreferences is assigned only in ModeHandler,
				// so this relies on the first-visible restore having run.
				sharedPreferences.edit()
						.putInt(EQActivity.eq[i],EQActivity.vBar[i].getProgress() )
						.commit();
			}

			// 加载将要设置预设值
			EQActivity.presetEQ(getResources().getStringArray(
					modeID[(Integer) view.getTag(R.id.tag_flag)]));
		}
		// Every click, whichever branch it takes, stores both keys; modeType is stored as -1
		// whenever the switch is off.
		getSharedPreferences("com.raldavik", MODE_PRIVATE).edit().putBoolean("modeIsOn", isOn)
				.putInt("modeType", isOn ? modeType : -1).commit();
	}
	
	
	
	private Animation.AnimationListener animationListenerHorizen  = new Animation.AnimationListener(){  
		  
	        @Override  
	        public void onAnimationEnd(Animation animation) { 
	            // The line is placed by absolute margin newPositionY, read when the animation
	            // ends, and clearing the animation drops the translation so it does not move
	            // twice.
	            RelativeLayout.LayoutParams aLayoutParams=(RelativeLayout.LayoutParams) mLineHorizen.getLayoutParams();  
	           
	            
	              
	            /* 
	             * setMargins(left,top,rigth,buttom);将imageView移动到设定位置后，必须清除之前的动画 
	             *  
	             */  
	          
	            aLayoutParams.setMargins(0, newPositionY,0, 0);  
	          
	            mLineHorizen.setLayoutParams(aLayoutParams);  
	            mLineHorizen.clearAnimation();  
	        }  
	  
	        @Override  
	        public void onAnimationRepeat(Animation animation) {  
	              
	        }  
	          
	        @Override  
	        public void onAnimationStart(Animation animation) {  
	              
	        }  
	          
	    };
	    private Animation.AnimationListener animationListenerVertical  = new Animation.AnimationListener(){  
		  
	        @Override  
	        public void onAnimationEnd(Animation animation) { 
	            // Same as the horizontal line, but it sets the left margin to newPositionX.
	            RelativeLayout.LayoutParams aLayoutParams=(RelativeLayout.LayoutParams) mLineVertical.getLayoutParams();  
	          
	        
	              
	            /* 
	             * setMargins(left,top,rigth,buttom);将imageView移动到设定位置后，必须清除之前的动画 
	             *  
	             */  
	          
	            aLayoutParams.setMargins(newPositionX, 0, 0, 0);  
	          
	            mLineVertical.setLayoutParams(aLayoutParams);  
	            mLineVertical.clearAnimation();  
	        }  
	  
	        @Override  
	        public void onAnimationRepeat(Animation animation) {  
	              
	        }  
	          
	        @Override  
	        public void onAnimationStart(Animation animation) {  
	              
	        }  
	          
	    };


	@Override
	public void onAnimationEnd(Animation animation) {
		

		// On the first end, the dot's original margins become the origin; later ends place it at
		// origin plus target. For example, a left origin of 20 and newPositionX 204 give
		// leftMargin 224.
		RelativeLayout.LayoutParams aLayoutParams=(RelativeLayout.LayoutParams) mVisualDot.getLayoutParams(); 
		
		if(this.firstMarginTop==-1){
			this.firstMarginTop=aLayoutParams.topMargin;
			this.firstMarginLeft=aLayoutParams.leftMargin;
		} 

    
		 
		aLayoutParams.setMargins(newPositionX+firstMarginLeft, newPositionY+firstMarginTop,0, 0); 
		mVisualDot.setLayoutParams(aLayoutParams); 
		mVisualDot.clearAnimation();
		animationIsRunning=false;
	}
	



	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		animationIsRunning = true;
	}

	@Override
	protected void onInitEnd() {

	}

	/**
	 * Makes the restore run only once for each activity instance.
	 */
	boolean firstInMode = true;
	@Override
	public void onVisible() {
		if (firstInMode) {
			// The restore is posted as a message, so it runs after onVisible returns.
			modeHandler.sendEmptyMessage(FIRST_ENTER_MODE);
		}
		firstInMode =false;
	}

	@Override
	public void onInvisible() {

	}

	private class ModeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FIRST_ENTER_MODE:
				sharedPreferences = getSharedPreferences(
						"com.raldavik", MODE_PRIVATE);
				// modeType is loaded before the clicks below, so the switch click's save writes
				// back this value instead of -1.
				modeType = sharedPreferences.getInt("modeType", -1);
				
				System.out.println("====modeIsOn==="+sharedPreferences.getBoolean("modeIsOn", false));
				if (sharedPreferences.getBoolean("modeIsOn", false)){
					// oldView is still null here, so turning the switch on applies no preset yet.
					btn_on.performClick();
				}
			
				for (int i = 0; i < 3; i++){
					for (int j = 0; j < 4; j++) {
						try {
							// Clicking the saved mode animates to it and, with the switch on,
							// applies its preset; a saved -1 matches no button.
							if ((Integer) mBtn[i][j].getTag(R.id.tag_flag) == modeType){ 
								mBtn[i][j].performClick();
							}
						} catch (Exception e) {
						}
					}
				}
				break;
			}
		}
	}
	
}
