/*
 * Lets the user change the pitch, gain and rolloff of the current song on three arc dials. Only
 * one dial is shown at a time, by the selected mode, and a text field and two arrow buttons mirror
 * it as a 0–200 ratio. Dial degrees (0–90) map to ratios, and ratios map to factors (ratio / 100)
 * that are applied to an OpenAL source. Turning the switch on converts the song to a WAV file on a
 * background thread, loads it into the sound environment, and hands the factors to the source on
 * the UI thread. Turning it off releases the source through onPause, and PitchHandler restores the
 * saved degrees and last mode on first display.
 */
package com.raldavik.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldavik.R;
import com.raldavik.util.MessageConst;
import com.raldavik.widget.ArcSeekBar;
import com.yeung.utils.ConvertUtils;

import java.io.File;
import java.io.IOException;

import org.pielot.openal.Buffer;
import org.pielot.openal.SoundEnv;
import org.pielot.openal.Source;

import raldavik.RaldaVik;

public class PitchActivity extends BaseActivity implements ArcSeekBar.OnDegreeChange, View.OnClickListener, TextWatcher {
	protected static final String TAG = "MainActivity";
	public static ArcSeekBar mPitchSeekBar;
	private ArcSeekBar mTempoSeekBar;
	private ArcSeekBar mWaveSeekBar;
	private ImageView ratio_left;
	private ImageView ratio_right;
	private EditText mEtRatio;
	private ImageView mDefault;
	private ImageView mStart;
	private View mSelectPitch;
	private View mSelectTempo;
	private View mSelectWave;
	private View mLinePitch;
	private View mLineWave;
	private View mLineTempo;
	private View mVisual;

	/**
	 * Ratios of the three dials in 0–200 units, where 100 matches 45 degrees; they are static, so
	 * they outlive one instance.
	 */
	public static int pitchRatio;
	public static int tempoRatio;
	public static int waveRatio;
	public static int ratio; // 表示拖动seekbar的比例
	/**
	 * Set to 0, 1 and 2 alongside PITCH, TEMPO and WAVE by the select buttons.
	 */
	public static int modeID; // 表示正在变化的状态
	/**
	 * Cleared by onTextChanged so the next onChange takes the ratio from the typed text rather
	 * than from the truncated degree; onChange sets it back every time.
	 */
	private boolean changeText = true; // 表示文本框的变化状态
	private boolean isConvert = false; // 是否已经成功转码
	private boolean isPause = false; // 是否暂停
	private SoundEnv env;
	Source pitchSource;
	private Mode mMode;
	private ImageView mIvTitleMode;
	private String outPath;
	private String originalPath;
	private ProgressDialog progressDialog;
	Thread convertThread;
	/**
	 * Read by the repeat threads in myTouch; volatile so a flag cleared on the UI thread stops
	 * their loops.
	 */
	volatile boolean leftLongClick = false;
	volatile boolean rightLongClick = false;
	/**
	 * Last factors from the dials (ratio / 100, so ratio 100 gives 1.0); kept while no source
	 * exists and applied by convertRun once it opens.
	 */
	float pitchFactor, gainFactor, rolloffFactor;
	public static PitchHandler phandler;

	/**
	 * Bounds of the pitch dial recorded on first load: top is its screen position moved up 100 px,
	 * bottom adds the dial height, and left and right come from getLeft/getRight, relative to the
	 * parent.
	 */
	public static int seekBarTop;
	public static int seekBarBottom;
	public static int seekBarRight;
	public static int seekBarLeft;
	public static boolean isOnTop = false;
	// 读取保存的共享参数
	SharedPreferences sharedPreferences;

	@Override
	protected void onInitEnd() {
		// convertRun reads env, so it must be set before the switch is turned on.
		env = SoundEnv.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 当变调变音等activity被回收时停止播放
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// The source is stopped, released and dropped, and isConvert is cleared. This path is also
		// used to switch pitch playback off from the switch and from message 0.
		if (pitchSource != null) {
			pitchSource.stop();
			pitchSource.release();
			pitchSource = null;
			isConvert = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void resetArcs() {
		// 45 degrees is the middle of the 0–90 arc and gives ratio 100, which is factor 1.0.
		mPitchSeekBar.setArcPoint(45.0);
		mTempoSeekBar.setArcPoint(45.0);
		mWaveSeekBar.setArcPoint(45.0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = getSharedPreferences("com.raldavik", MODE_PRIVATE);
		phandler = new PitchHandler();
		setContentView(R.layout.layout_pitch_activity);
		mIvTitleMode = (ImageView) findViewById(R.id.title_pitch);

		mPitchSeekBar = (ArcSeekBar) findViewById(R.id.pitchSeekBar);
		mTempoSeekBar = (ArcSeekBar) findViewById(R.id.tempoSeekBar);
		mWaveSeekBar = (ArcSeekBar) findViewById(R.id.waveSeekBar);

		mEtRatio = (EditText) findViewById(R.id.etRatio);

		mLinePitch = findViewById(R.id.line_pitch);
		mLineWave = findViewById(R.id.line_wave);
		mLineTempo = findViewById(R.id.line_tempo);
		mVisual = findViewById(R.id.visual);

		mSelectPitch = findViewById(R.id.select_pitch);
		mSelectPitch.setSelected(true);

		// 开关的图片
		mStart = (ImageView) findViewById(R.id.bn_on);
		mStart.setTag(false);
		mStart.setOnClickListener(this);
		// 设置为默认的图片
		mDefault = (ImageView) findViewById(R.id.bn_default2);
		mDefault.setOnClickListener(this);

		ratio_left = (ImageView) findViewById(R.id.ratio_left);
		ratio_left.setOnClickListener(this);
		ratio_left.setOnTouchListener(myTouch);
		ratio_right = (ImageView) findViewById(R.id.ratio_right);
		ratio_right.setOnClickListener(this);
		ratio_right.setOnTouchListener(myTouch);
		
		mSelectTempo = findViewById(R.id.select_tempo);
		mSelectWave = findViewById(R.id.select_wave);

		mSelectPitch.setOnClickListener(this);
		mSelectTempo.setOnClickListener(this);
		mSelectWave.setOnClickListener(this);

		mPitchSeekBar.setOnDegreeChange(this);
		mTempoSeekBar.setOnDegreeChange(this);
		mWaveSeekBar.setOnDegreeChange(this);

		mEtRatio.addTextChangedListener(this);

		mMode = Mode.PITCH;

		// Created once here and dismissed at once, so the switch can later reuse it with show()
		// and convertRun can dismiss it.
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.wait), getResources().getString(R.string.converting), false, false);
		progressDialog.dismiss();
		resetArcs();
	}

	@Override
	public void onChange(ArcSeekBar seekBar, double degree) {
		if (changeText) {
			ratio = changeDegreeToRatio(degree); // 获取当前的比率
			// The listener is detached while the text is set, so onTextChanged does not push the
			// value back onto the dial.
			mEtRatio.removeTextChangedListener(this);
			mEtRatio.setText(String.valueOf(ratio));
			mEtRatio.addTextChangedListener(this);
		} else {
			// Parses the text as a float and truncates it, so "99.7" gives 99.
			ratio = (int) Float.parseFloat(mEtRatio.getText().toString());
		}
		changeText = true;
		
		int id = seekBar.getId();
		// Saved from the first visit on, so the 45s that onCreate sets do not overwrite the saved degrees.
		if (!isFirst) {
			sharedPreferences.edit().putString(id == R.id.pitchSeekBar ? "pitch"
					: id == R.id.tempoSeekBar ? "tempo" : "wave", String.valueOf(degree)).commit();
		}
		switch (id) {
		case R.id.pitchSeekBar:
			// Pitch is sent as a factor; tempo goes to gain and wave to rolloff. The
			// values are kept even while playback is off, so convertRun can apply them once the
			// source exists.
			pitchFactor = ratio / 100f;
			onSeekChange(mLinePitch, ratio);
			pitchRatio = ratio;

			if (pitchSource != null && ArcSeekBar.isOpen) {
				pitchSource.setPitch(pitchFactor);
			}
			break;
		case R.id.tempoSeekBar:
			gainFactor = ratio / 100f;
			onSeekChange(mLineTempo, ratio);
			tempoRatio = ratio;
			if (pitchSource != null && ArcSeekBar.isOpen) {
				pitchSource.setGain(gainFactor);
			}
			break;
		case R.id.waveSeekBar:
			rolloffFactor = ratio / 100f;
			onSeekChange(mLineWave, ratio);
			waveRatio = ratio;
			if (pitchSource != null && ArcSeekBar.isOpen) {
				pitchSource.setRolloffFactor(rolloffFactor);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Moves the marker line along mVisual in proportion to ratio. Example: visual width 400, line
	 * width 20, ratio 100, density 2 gives 380 × 0.5 − 20 + 10 = 180 px left margin. Before layout
	 * the width is 0, so the line is only centred.
	 */
	private void onSeekChange(View lineView, int ratio) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lineView
				.getLayoutParams();
		if (mVisual.getWidth() == 0) {
			lp.gravity = Gravity.CENTER;
		} else {
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			lp.leftMargin = (int) ((mVisual.getWidth() - lineView.getWidth())
					* (ratio / 200f) - dip2px(10) + lineView.getWidth() / 2);
		}
		lineView.setLayoutParams(lp);
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, truncated to 15.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Maps 0–90 degrees to 0–200 and truncates: 45 gives 100, 90 gives 200, and 44.9 gives 99.78,
	 * which becomes 99.
	 */
	private int changeDegreeToRatio(double degree) {
		// 当前的比例等于度数的比例
		return (int) (degree / 90 * 200);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// select the clicked button
		if (view != mStart) {
			view.setSelected(true);
		}
		
		switch (id) {
		case R.id.bn_on:
			if (RaldaVik.PLAYING_TYPE == RaldaVik.ONLINE) {
				Toast.makeText(this, getString(R.string.unsupported_pitch), Toast.LENGTH_SHORT).show();
				break;
			}

			// The tag holds the switch state as a Boolean, and true means pitch playback is on.
			// This branch turns it off, releases the source via onPause and restarts normal
			// playback through PlayActivity's play button.
			if (view.getTag().equals(true)) {
				view.setSelected(false);
				view.setTag(false);
				ArcSeekBar.isOpen = false;
				// 暂时停止play
				onPause();
				// 开启标准音乐播放
				PlayActivity.btnPlay.performClick();
			} else {
				// 判断是否有歌
				if (mediaPlaybackService.getQueuePosition() >= 0) {
					// Reached only when the queue has a current song; otherwise the switch stays
					// off.
					view.setTag(true);
					view.setSelected(true);

					if (mediaPlaybackService != null
							&& mediaPlaybackService.getPlayMediaFile()
									.getSong_location() != "") {
						// Normal playback is paused so that only the converted source is heard.
						if (mediaPlaybackService.isPlaying()) {
							// 暂时停止StandPlay
							mediaPlaybackService.pause();
						}

						originalPath = mediaPlaybackService
								.getPlayMediaFile().getSong_location();
						if (!TextUtils.isEmpty(originalPath)) {
							progressDialog.show();
							// A conversion still running is not started twice; the dialog still
							// shows, and convertRun dismisses it when done.
							if (convertThread == null || !convertThread.isAlive()) {
								// 创建新的线程转码
								convertThread = new Thread(convertRun);
								convertThread.start();
							}
						}
					}
				}
			}
			break;
		case R.id.bn_default2:
			resetArcs();
			mPitchSeekBar.toBeDefault();
			mTempoSeekBar.toBeDefault();
			mWaveSeekBar.toBeDefault();
			break;
		case R.id.ratio_left:
			// Each arrow step edits the text and onTextChanged moves the dial; these guards keep
			// ratio within 0–200.
			if (ratio > 0) {
				mEtRatio.setText(String.valueOf(ratio - 1));
			}
			break;
		case R.id.ratio_right:
			if (ratio < 200) {
				mEtRatio.setText(String.valueOf(ratio + 1));
			}
			break;
		case R.id.select_pitch:
			mMode = Mode.PITCH;
			modeID = 0;
			// Detached so that restoring this mode's ratio does not move the dial again; ratio is
			// set directly so the arrows step from it.
			mEtRatio.removeTextChangedListener(this);
			mEtRatio.setText(String.valueOf(pitchRatio));
			mEtRatio.addTextChangedListener(this);
			ratio = pitchRatio;
			// commit() writes synchronously, so the chosen mode is there for the next first load.
			sharedPreferences.edit().putString("lastmode", "pitch").commit();
			// 设置对应的图片
			mPitchSeekBar.setVisibility(View.VISIBLE);
			mSelectTempo.setSelected(false);
			mSelectWave.setSelected(false);
			mTempoSeekBar.setVisibility(View.GONE);
			mWaveSeekBar.setVisibility(View.GONE);
			mIvTitleMode.setImageResource(R.drawable.title_pitch);
			break;
		case R.id.select_tempo:
			mMode = Mode.TEMPO;
			modeID = 1;
			mEtRatio.removeTextChangedListener(this);
			mEtRatio.setText(String.valueOf(tempoRatio));
			mEtRatio.addTextChangedListener(this);
			ratio = tempoRatio;
			sharedPreferences.edit().putString("lastmode", "tempo").commit();
			// 设置对应的图片
			mIvTitleMode.setImageResource(R.drawable.title_tempo);
			mPitchSeekBar.setVisibility(View.GONE);
			mTempoSeekBar.setVisibility(View.VISIBLE);
			mSelectPitch.setSelected(false);
			mSelectWave.setSelected(false);
			mWaveSeekBar.setVisibility(View.GONE);
			break;
		case R.id.select_wave:
			mMode = Mode.WAVE;
			modeID = 2;
			mEtRatio.removeTextChangedListener(this);
			mEtRatio.setText(String.valueOf(waveRatio));
			mEtRatio.addTextChangedListener(this);
			ratio = waveRatio;
			sharedPreferences.edit().putString("lastmode", "wave").commit();
			mPitchSeekBar.setVisibility(View.GONE);
			mTempoSeekBar.setVisibility(View.GONE);
			mSelectPitch.setSelected(false);
			mSelectTempo.setSelected(false);
			mWaveSeekBar.setVisibility(View.VISIBLE);
			mIvTitleMode.setImageResource(R.drawable.title_wave);
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * 转音时处理的函数，当edittext中的数据改变时
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// This local shadows the ratio field, which is only updated later in onChange.
			int ratio = (int) Float.parseFloat(s.toString());
			// Values above 200 are ignored, and text that is not a number, such as an empty field,
			// throws and is swallowed by the catch below.
			if (ratio <= 200) {
				// "-200" is rewritten to "200", and that setText runs this method again with
				// "200".
				if (s.toString().equals("-200")) {
					mEtRatio.setText("200");
				} else {
					changeText = false;

					// Inverse of changeDegreeToRatio (ratio × 0.45): 100 gives 45.0 and 150 gives
					// 67.5.
					double degree = ratio / 20d * 9;
					switch (mMode) {
					case PITCH:
						mPitchSeekBar.setArcPoint(degree); // 设置seek中拖动位置
						mPitchSeekBar.invalidate();
						break;
					case TEMPO:
						mTempoSeekBar.setArcPoint(degree);
						mTempoSeekBar.invalidate();
						break;
					case WAVE:
						mWaveSeekBar.setArcPoint(degree);
						mWaveSeekBar.invalidate();
						break;
					}
					// Keeps focus and puts the cursor at the end, so typing continues after the
					// dial update.
					mEtRatio.requestFocus();
					mEtRatio.setSelection(mEtRatio.getText().length());
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	public enum Mode {
		PITCH, TEMPO, WAVE
	}

	@Override
	public void onVisible() {
		isOnTop = true;
		// 首次显示时读取保存的设置
		if (isFirst)
			phandler.sendEmptyMessage(MessageConst.PITCH_Load_last_setting_pitch);

		isFirst = false;
	}

	@Override
	public void onInvisible() {
		isOnTop = false;
	}

	public class PitchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same as turning the switch off, except that normal playback is not restarted.
			if (msg.what == MessageConst.PITCH_Stop_play) {
				mStart.setSelected(false);
				mStart.setTag(false);
				ArcSeekBar.isOpen = false;
				// 暂时停止play
				onPause();
			} else if (msg.what == MessageConst.PITCH_Continue_reduce) {
				// Repeat steps go through the arrow click handlers, so the 0–200 bounds apply to
				// them too.
				ratio_left.performClick();
			} else if (msg.what == MessageConst.PITCH_Continue_plus) {
				ratio_right.performClick();
			} else if (msg.what == MessageConst.PITCH_Load_last_setting_pitch) {
				// Degrees are stored as strings; the default "45" gives ratio 100 when nothing was
				// saved.
				double savedPitch = Double.parseDouble(sharedPreferences
						.getString("pitch", "45"));
				pitchRatio = changeDegreeToRatio(savedPitch);

				double savedWave = Double.parseDouble(sharedPreferences
						.getString("wave", "45"));
				waveRatio = changeDegreeToRatio(savedWave);

				double savedTempo = Double.parseDouble(sharedPreferences
						.getString("tempo", "45"));
				tempoRatio = changeDegreeToRatio(savedTempo);

				String lastmode = sharedPreferences.getString("lastmode",
						"pitch");

				int[] location = new int[2];
				mPitchSeekBar.getLocationOnScreen(location);
				seekBarTop = location[1];
				seekBarTop -= 100;
				seekBarBottom = seekBarTop + mPitchSeekBar.getHeight();
				seekBarLeft = mPitchSeekBar.getLeft();
				seekBarRight = mPitchSeekBar.getRight();

				mPitchSeekBar.setArcPoint(savedPitch);
				mWaveSeekBar.setArcPoint(savedWave);
				mTempoSeekBar.setArcPoint(savedTempo);
		
				// performClick runs the matching select case, which sets the text, ratio and dial
				// visibility for the saved mode; an unknown value selects nothing. In every branch
				// only the pitch dial is invalidated.
				if (lastmode.equals("pitch")) {
					mSelectPitch.performClick();
					mPitchSeekBar.invalidate();
				} else if (lastmode.equals("wave")) {
					mSelectWave.performClick();
					mPitchSeekBar.invalidate();
				} else if (lastmode.equals("tempo")) {
					mSelectTempo.performClick();
					mPitchSeekBar.invalidate();
				}
			}
		}

	}

	/**
	 * While a ratio arrow is held down, a thread posts a step every 250 ms until ACTION_UP or
	 * ACTION_CANCEL clears the flag. The steps reach the UI thread through phandler, as message 2
	 * for left and 1 for right.
	 */
	public View.OnTouchListener myTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.ratio_left) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					leftLongClick = true;
					// Sends the first step at once, then one every 250 ms while the flag stays
					// set.
					Thread t = new Thread() {
						@Override
						public void run() {
							super.run();
							while (leftLongClick) {
								phandler.sendEmptyMessage(MessageConst.PITCH_Continue_reduce);
								try {
									sleep(250);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					};
					t.start();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
					leftLongClick = false;
				}
			} else if (v.getId() == R.id.ratio_right) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setPressed(true);
					rightLongClick = true;

					Thread t = new Thread() {
						@Override
						public void run() {
							super.run();
							while (rightLongClick) {
								phandler.sendEmptyMessage(MessageConst.PITCH_Continue_plus);
								try {
									sleep(250);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					};
					t.start();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
					rightLongClick = false;
				}
			}
			// Returning true consumes every touch, so the arrow's own click handling does not run
			// from touch and all steps come from the threads.
			return true;
		}
	};

	/**
	 * This runs off the UI thread. An existing output file is reused, so each song is converted
	 * only once. The playback values are then applied on the UI thread, after isOpen is set (only
	 * when the source opened).
	 */
	Runnable convertRun = new Runnable() {
		public void run() {
			if (mediaPlaybackService != null) {
				// Named after the converted file's whole path, with its separators replaced, so the
				// name stays in the folder and no two songs share it.
				outPath = "mnt/sdcard/RaldaVik/Pitch/"
						+ originalPath.replace('/', '_') + "-转码.wav";

				// isConvert stays false while the conversion runs and becomes true once the file
				// is found or written.
				isConvert = false;
				File dir = new File("mnt/sdcard/RaldaVik/Pitch/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File f = new File(outPath);
				if (!f.exists()) {
					// Converts only when no earlier output exists for this song.
					ConvertUtils.convertAudio(originalPath, outPath);
				}
				isConvert = true;

				try {
					// An IOException here leaves pitchSource as it was, and the UI step below
					// treats null as failure.
					Buffer pitchBuffer = env.addBuffer("wav", outPath);
					pitchSource = env.addSource(pitchBuffer);
					pitchSource.play(true);

				} catch (IOException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// isOpen follows whether a source exists; it gates the factor updates in
						// onChange.
						ArcSeekBar.isOpen = pitchSource != null;
						progressDialog.dismiss();

						if (pitchSource != null && ArcSeekBar.isOpen) {
							pitchSource.setPitch(pitchFactor);
							pitchSource.setGain(gainFactor);
							pitchSource.setRolloffFactor(rolloffFactor);
						} else {
							// The conversion or the load failed: the switch goes off again and says so.
							mStart.setSelected(false);
							mStart.setTag(false);
							Toast.makeText(PitchActivity.this, R.string.failtoplay, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};

	/**
	 * True until the first onVisible; while it is set, onChange does not save degrees, and
	 * onVisible posts the load message.
	 */
	private boolean isFirst = true;
}
