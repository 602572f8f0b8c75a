/*
 * Builds MainActivity under Robolectric after Host.setUp supplies a MusicService. It then checks
 * start-up wiring, page switching by tab, swipe and main-handler messages, the headset-unplug
 * pause and CrashHandler. settle interleaves real sleeps with main-looper idling. Pages are child
 * activities looked up by name through the LocalActivityManager.
 */
package raldavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;
import com.raldavik.activity.BaseActivity;
import com.raldavik.activity.PitchActivity;
import com.raldavik.activity.RelatedActivity;
import com.raldavik.crash.CrashHandler;
import com.raldavik.customview.MyViewPager;
import com.raldavik.host.Host;
import com.raldavik.indicator.IconPageIndicator;
import com.raldavik.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MusicService service;
	private MainActivity main;
	private MyViewPager pager;

	@Before
	public void start() throws Exception {
		service = Host.setUp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the start-up work queued during setup finish before the pager is read.
		settle();
		pager = (MyViewPager) main.findViewById(R.id.main_pager);
	}

	/**
	 * Ten rounds of 100 ms real sleep plus 100 ms of looper time, about one second of each.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * The name must match the id the page was registered under, or getActivity finds nothing.
	 * Idling afterwards runs whatever the click posted.
	 */
	private void click(String page, int id) {
		main.getLocalActivityManager().getActivity(page).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void programStartsWithTenPagesAndTheService() {
		assertNotNull(RaldaVik.getInstance().getMainhandler());
		assertTrue(ImageLoader.getInstance().isInited());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		// Ten pages and ten tab icons. The current tab, 0, shows its pressed icon; the others show
		// the normal one.
		assertEquals(10, pager.getAdapter().getCount());
		IconPageIndicator tabs = (IconPageIndicator) main.findViewById(R.id.main_indicator);
		assertEquals(10, tabs.getChildCount());
		assertEquals(RaldaVik.mTabPressedIconArray[0],
				shadowOf(((ImageView) tabs.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(RaldaVik.mTabIconArray[1],
				shadowOf(((ImageView) tabs.getChildAt(1)).getDrawable()).getCreatedFromResId());
		// The first service started since launch must be MusicService.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
		assertSame(service, BaseActivity.mediaPlaybackService);
		// isOnTop flags are static and follow the current page; at start RelatedActivity's is set.
		assertTrue(RelatedActivity.isOnTop);
	}

	@Test
	public void tabsSwipeAndHandlerMessagesSwitchPages() throws Exception {
		IconPageIndicator tabs = (IconPageIndicator) main.findViewById(R.id.main_indicator);
		tabs.getChildAt(6).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, pager.getCurrentItem());
		assertTrue(PitchActivity.isOnTop);
		assertFalse(RelatedActivity.isOnTop);
		assertEquals(RaldaVik.mTabPressedIconArray[6],
				shadowOf(((ImageView) tabs.getChildAt(6)).getDrawable()).getCreatedFromResId());

		// Swiping from page 6 moves to 7 and clears PitchActivity's flag.
		swipeLeft(pager);
		settle();
		assertEquals(7, pager.getCurrentItem());
		assertFalse(PitchActivity.isOnTop);

		// The PLAYACTIVITY message shows page 5. From there gotoSearch goes to 1 and gotoLocal to
		// 3, and the back buttons on pages 1, 3, 2 and 9 each return to 5.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(RaldaVik.PLAYACTIVITY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, pager.getCurrentItem());
		click("PlayActivity", R.id.gotoSearch);
		assertEquals(1, pager.getCurrentItem());
		click("SearchMusicActivity", R.id.search_back);
		assertEquals(5, pager.getCurrentItem());
		click("PlayActivity", R.id.gotoLocal);
		assertEquals(3, pager.getCurrentItem());
		click("MusicListActivity1", R.id.local_back);
		assertEquals(5, pager.getCurrentItem());
		pager.setCurrentItem(2);
		click("DownloadActivity", R.id.cloud_back);
		assertEquals(5, pager.getCurrentItem());
		pager.setCurrentItem(9);
		click("MoremenuActivity", R.id.more_back);
		assertEquals(5, pager.getCurrentItem());

		// Message 1002 makes MainActivity finish.
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(1002);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** A finger's drag from right to left across the pager. */
	public static void swipeLeft(android.view.View pager) {
		// The drag goes down at 90% of the width, then eight moves 10 ms apart, each 10% further
		// left, then up at 90 ms. At i = 8 the move is at 10%. A pager that is not laid out has
		// width 0, so every x would be 0 and no swipe would register.
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	@Test
	public void unpluggingTheHeadsetPauses() throws Exception {
		// The local list was filled during start-up, so position 0 exists.
		assertFalse(MusicService.localListCache.isEmpty());
		service.play(0);
		settle();
		assertTrue(service.isPlaying());
		// A plug broadcast with state 1 keeps playback going; only state 0 pauses it.
		headset(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(service.isPlaying());
		headset(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(service.isPlaying());
	}

	/**
	 * Broadcast delivery goes through the main looper, so the looper is idled before the caller
	 * checks the result.
	 */
	private static void headset(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uncaughtExceptionIsRecordedAndHandedOn() {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// The recorder is installed before init so CrashHandler takes it as the handler to pass
		// exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		CrashHandler.getInstance().init(main);
		RuntimeException boom = new RuntimeException("boom");
		// The default handler is CrashHandler by now; the exception reaches the recorder only
		// because CrashHandler hands it on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertEquals(1, handedOn.size());
		assertSame(boom, handedOn.get(0));
		// One record file under filesDir/crash for the one exception.
		File[] records = new File(main.getFilesDir(), "crash").listFiles();
		assertEquals(1, records.length);
	}
}
