/*
 * Drives a five-band audio equalizer attached to the playback service's audio session and mirrors
 * it in five vertical sliders, their dB labels and a curve view. The sliders hold levels as
 * offsets from the minimum band level in dB, and every write to the equalizer converts them back
 * to millibels. The on/off button's tag holds the enabled state: slider moves can switch it
 * automatically, and it is saved to preferences. Broadcasts rebuild the equalizer when the track
 * changes or reset the sliders to the middle of the range.
 */
package com.raldavik.activity;

import MusicUtils.MusicUtils_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.widget.EqVisualizerView;
import com.raldavik.widget.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class EQActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	protected static final String TAG = "EQActivity";
	public static final String LOAD_DEFAULT_EQ = "load_default_eq";
	/**
	 * Static and shared by every instance; each path that replaces it releases the old object
	 * first.
	 */
	private static Equalizer mEqualizer;

	private EqVisualizerView mEqView;
	static short minEQLevel;
	short halfEQlevel, maxEQLevel;
	/**
	 * Converts the equalizer's millibel band levels to whole decibels and back, so a range of
	 * -1500..1500 mB becomes -15..15 dB.
	 */
	static int divider = 100;
	/**
	 * Static so other code can read the on/off state without this activity; onClick keeps it in
	 * step with the bn_on tag.
	 */
	public static boolean eqIsOn = false;
	/**
	 * Preference keys for the saved slider positions, one per bar in the same order as vBar.
	 */
	public static String[] eq = new String[] { "eq0", "eq1", "eq2", "eq3",
			"eq4" };
	/**
	 * Only true until onInitEnd finishes, so the saved positions are restored on the first load
	 * only.
	 */
	private boolean isFirst = true;

	ImageView bn_default, bn_on;

	SharedPreferences sharedPreferences;

	EnvironmentalReverb em;

	List<Drawable> drawable_normal = new ArrayList<Drawable>();
	List<Drawable> drawable_pressed = new ArrayList<Drawable>();
	/**
	 * Static so the static presetEQ can reach the bars; it is filled in by init.
	 */
	public static VerticalSeekBar[] vBar;
	private TextView[] tEq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_eq_activity);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Registered in onInitEnd and unregistered in onDestroy.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.raldavik.music.metachanged")) {
				refreshAudio();
			} else if (action.equals(LOAD_DEFAULT_EQ)) {
				if (mEqualizer != null) {
					// Same range maths as initEqualizer, then every bar is set to the midpoint;
					// nothing happens if the equalizer has been released.
					minEQLevel = (short) (mEqualizer.getBandLevelRange()[0] / divider);
					maxEQLevel = (short) (mEqualizer.getBandLevelRange()[1] / divider);
					halfEQlevel = (short) ((maxEQLevel - minEQLevel) / 2 + minEQLevel);
					for (int i = 0; i < vBar.length; i++) {
						vBar[i].setMax(maxEQLevel - minEQLevel);
						vBar[i].setProgressAndThumb(halfEQlevel - minEQLevel);
					}
				}
			}
		}
	};

	/**
	 * 初始化
	 */
	private void init() {
		sharedPreferences = getSharedPreferences("com.raldavik",
				Context.MODE_PRIVATE);
		vBar = new VerticalSeekBar[5];
		tEq = new TextView[5];

		vBar[0] = (VerticalSeekBar) findViewById(R.id.sbar1);
		vBar[1] = (VerticalSeekBar) findViewById(R.id.sbar2);
		vBar[2] = (VerticalSeekBar) findViewById(R.id.sbar3);
		vBar[3] = (VerticalSeekBar) findViewById(R.id.sbar4);
		vBar[4] = (VerticalSeekBar) findViewById(R.id.sbar5);

		tEq[0] = (TextView) findViewById(R.id.text1);
		tEq[1] = (TextView) findViewById(R.id.text2);
		tEq[2] = (TextView) findViewById(R.id.text3);
		tEq[3] = (TextView) findViewById(R.id.text4);
		tEq[4] = (TextView) findViewById(R.id.text5);

		vBar[0].setOnSeekBarChangeListener(this);
		vBar[1].setOnSeekBarChangeListener(this);
		vBar[2].setOnSeekBarChangeListener(this);
		vBar[3].setOnSeekBarChangeListener(this);
		vBar[4].setOnSeekBarChangeListener(this);

		mEqView = (EqVisualizerView) findViewById(R.id.visual);

		bn_default = (ImageView) findViewById(R.id.bn_default2);
		bn_on = (ImageView) findViewById(R.id.bn_on);
		bn_on.setTag(false);
		bn_on.setOnClickListener(this);
		bn_default.setOnClickListener(this);
	}

	/**
	 * Returns true for an empty array as well as for one that holds only zeros.
	 */
	public boolean ifAllIsZero(int[] values) {
		for (int v : values) {
			if (v != 0)
				return false;
		}
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Collects the dB level of every bar for the curve view, not only the bar that moved.
		int[] values = new int[5];
		for (int i = 0; i < vBar.length; i++) {
			if (vBar[i] == seekBar) {
				// The label shows progress shifted back to dB: with a minimum of -15, progress 20
				// reads "5db".
				tEq[i].setText(minEQLevel + progress + "db");
				// The bar index is used directly as the band index, and the level is only sent
				// while the button is on.
				if (bn_on.getTag().equals(true)) {
					mEqualizer
							.setBandLevel((short) i,
									(short) ((minEQLevel + progress) * divider));
				}
			}
			// The second term builds the same dB values that the label and setBandLevel use.
			values[i] = vBar[i].getProgress() + minEQLevel;

		}

		// Moving a bar off 0 dB while the button is off clicks it on; onClick then rebuilds the
		// equalizer from all bars. When every bar is back at 0 dB while it is on, it is clicked
		// off. performClick goes through onClick, which flips the tag.
		if ((seekBar.getProgress() + minEQLevel != 0)
				&& !((Boolean) bn_on.getTag())) {
			bn_on.setTag(false);
			bn_on.performClick();
		} else if (ifAllIsZero(values) && (Boolean) bn_on.getTag()) {
			bn_on.setTag(true);
			bn_on.performClick();
		}
		// Runs on every change, so the curve follows the drag as it happens.
		mEqView.updateVisualizer(values);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// If the bar is not found, index stays 0 and the first bar's neighbours are redrawn.
		int index = 0;
		for (int i = 0; i < vBar.length; i++) {
			if (seekBar == vBar[i]) {
				index = i;
				break;
			}
		}
		// The neighbouring bars, the label and the curve are redrawn once the drag ends.
		if(index-1>=0){
			vBar[index-1].invalidate();
		}

		if(index+1 < vBar.length){
			vBar[index+1].invalidate();
		}

		tEq[index].invalidate();
		mEqView.invalidate();
	}

	@Override
	protected void onInitEnd() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.raldavik.music.metachanged");
		filter.addAction(LOAD_DEFAULT_EQ);
		registerReceiver(broadcastReceiver, filter);
		// resetEqualizer sizes the sliders with whatever range was last computed. initEqualizer
		// then reads the real range and sets the final positions.
		resetEqualizer();
		initEqualizer();
		// Cleared only after initEqualizer, so that first call restores saved positions and later
		// calls reset to the middle.
		isFirst = false;
	}

	/**
	 * Priority 0 on the service's session id; the range is read from the new instance before any
	 * bar is sized.
	 */
	private void initEqualizer() {
		if (mEqualizer != null)
			mEqualizer.release();
		mEqualizer = new Equalizer(0, mediaPlaybackService.getAudioSessionId());
		mEqualizer.setEnabled(true);

		// 获取均衡控制器支持的最小值和最大值
		minEQLevel = (short) (mEqualizer.getBandLevelRange()[0] / divider);
		maxEQLevel = (short) (mEqualizer.getBandLevelRange()[1] / divider);
		halfEQlevel = (short) ((maxEQLevel - minEQLevel) / 2 + minEQLevel);

		for (int i = 0; i < vBar.length; i++) {
			vBar[i].setMax(maxEQLevel - minEQLevel);
			// Later calls, such as from the default button, move each bar to the midpoint, which
			// is 0 dB for a symmetric range.
			if (!isFirst) {
				vBar[i].setProgressAndThumb(halfEQlevel - minEQLevel);
			} else {
				vBar[i].setProgressAndThumb(sharedPreferences.getInt(eq[i],
						halfEQlevel - minEQLevel));
			}
		}
	}

	public static void defaultEq() {

	}

	/**
	 * 当歌曲播放状态发生改变时，更新均衡器
	 */
	private void refreshAudio() {
		// A track change can bring a new audio session, so the equalizer is rebuilt and the
		// current bar levels applied again, but only while it is switched on.
		if (eqIsOn) {
			if (mEqualizer != null)
				mEqualizer.release();

			mEqualizer = new Equalizer(0,
					mediaPlaybackService.getAudioSessionId());
			mEqualizer.setEnabled(true);

			for (int i = 0; i < vBar.length; i++) {
				mEqualizer.setBandLevel((short) i,
						(short) ((vBar[i].getProgress() + minEQLevel) * divider));
			}
		}
	}

	/**
	 * On the first call the instance range fields are still at their default, so the bars get max
	 * 0 until initEqualizer runs.
	 */
	private void resetEqualizer() {
		if (mEqualizer != null) {
			mEqualizer.setEnabled(false);
			mEqualizer.release();
		}
		mEqualizer = null;
		mEqualizer = new Equalizer(0, mediaPlaybackService.getAudioSessionId());
		mEqualizer.setEnabled(true);

		for (int i = 0; i < vBar.length; i++) {
			vBar[i].setMax(maxEQLevel - minEQLevel);
			vBar[i].setProgress(halfEQlevel - minEQLevel);
		}
	}

	/**
	 * Each string is parsed as an integer and shifted by a fixed offset before it is set; at least
	 * five entries and bars built by init are needed.
	 */
	public static void presetEQ(String[] modePresetNum) {
		for (int i = 0; i < vBar.length; i++) {
			vBar[i].setProgressAndThumb(Integer.parseInt(modePresetNum[i]) + 15);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Turning off releases and drops the equalizer. Turning on builds a new one and loads
		// every band from the bars.
		case R.id.bn_on:
			if (bn_on.getTag().equals(true)) {
				bn_on.setTag(false);
				eqIsOn = false;
				bn_on.setSelected(false);
				if (mEqualizer != null) {
					mEqualizer.setEnabled(false);
					mEqualizer.release();
				}
				mEqualizer = null;

			} else {
				bn_on.setTag(true);
				eqIsOn = true;
				bn_on.setSelected(true);
				if (mEqualizer != null) {
					mEqualizer.setEnabled(false);
					mEqualizer.release();
				}
				mEqualizer = null;
				mEqualizer = new Equalizer(0,
						mediaPlaybackService.getAudioSessionId());
				mEqualizer.setEnabled(true);

				for (int i = 0; i < vBar.length; i++) {
					mEqualizer
							.setBandLevel((short) i,
									(short) ((vBar[i].getProgress() + minEQLevel) * divider));
				}
			}
			// The state is saved under "eqIsOn" after either branch.
			sharedPreferences.edit().putBoolean("eqIsOn", eqIsOn).commit();
			break;
		// Reset and then init; since isFirst is false by now, the bars go to the midpoint, not the
		// saved values.
		case R.id.bn_default2:
			resetEqualizer();
			initEqualizer();
			break;
		default:
			break;
		}
	}

	@Override
	public void onVisible() {
		MusicUtils_2.println("visible");
		// Feeds each bar's own progress back through setProgressAndThumb, so the values stay the
		// same.
		for (int i = 0; i < vBar.length; i++) {
			vBar[i].setProgressAndThumb(vBar[i].getProgress());
		}
	}
	@Override
	public void onInvisible() {
		MusicUtils_2.println("inVisible");
		
	}
}
