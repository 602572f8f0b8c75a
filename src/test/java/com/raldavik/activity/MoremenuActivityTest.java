/*
 * Drives the more page and the screens it opens through Robolectric. Each test sets up the host
 * and builds MainActivity. It then sends message 9 to the application's main handler and takes
 * MoremenuActivity from the local activity manager. A tap is made with performClick, and the
 * intent it started is read back from the application; open turns that intent into a real activity
 * so it can be tested further. The app does scanning and cache clearing on its own threads, so
 * settle takes turns sleeping in real time and idling the main looper until their posted results
 * land. The field main holds the current main window, which the language test replaces after a
 * simulated restart.
 */
package com.raldavik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/** The more page (page 9) and the screens it opens, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MoremenuActivityTest {
	/**
	 * Set by show and replaced during the language test's restart; the relaunch check reads
	 * isFinishing on it.
	 */
	private MainActivity main;

	@Test
	public void entriesOpenScreensShareAndHome() throws Exception {
		MoremenuActivity more = start();
		// Each click returns the intent the row started. Only the target class name is compared,
		// and no activity is built.
		assertEquals(StoryActivity.class.getName(), click(more, R.id.rl_story).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), click(more, R.id.rl_help).getComponent().getClassName());
		assertEquals(LanguageActivity.class.getName(), click(more, R.id.rl_language).getComponent().getClassName());
		assertEquals(AboutUpdateActivity.class.getName(), click(more, R.id.rl_aboutus).getComponent().getClassName());
		Intent share = click(more, R.id.rl_share);
		// Share sends plain text with ACTION_SEND; the home row opens a link with ACTION_VIEW.
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I am listening to music with RaldaVik. Try it too!", share.getStringExtra(Intent.EXTRA_TEXT));
		Intent home = click(more, R.id.rl_home);
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://127.0.0.1:8090/", home.getDataString());
	}

	@Test
	public void scanHandsMusicFolderToScannerAndRescansLocalPage() throws Exception {
		MoremenuActivity more = start();
		File music = new File(Environment.getExternalStorageDirectory(), "RaldaVik/Music");
		Set<String> expected = new HashSet<String>();
		// the card's music folder is where the app keeps the songs it lists
		for (File song : new File(RaldaVik.Music).listFiles()) {
			expected.add("file://" + song.getAbsolutePath());
		}
		// The expected set leaves out d.txt and e.MP3. The scan must therefore skip a .txt file
		// and an upper-case .MP3, while still going down into subfolders for b.mp4 and c.jpg.
		for (String name : new String[] { "a.mp3", "sub/b.mp4", "sub/deep/c.jpg", "d.txt", "e.MP3" }) {
			File f = new File(music, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
			if (!name.startsWith("d") && !name.startsWith("e")) {
				expected.add("file://" + f.getAbsolutePath());
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// Earlier broadcasts and toasts are cleared, so only those caused by this tap are
		// compared.
		shadowOf(app).clearBroadcastIntents();
		ShadowToast.reset();
		more.findViewById(R.id.rl_scan).performClick();
		Set<String> scanned = new HashSet<String>();
		// Only scan-file broadcasts are gathered; any other broadcast the tap sends is ignored.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
				scanned.add(i.getDataString());
			}
		}
		assertEquals(expected, scanned);
		// A single idle lets the progress dialog show. settle then gives the scan thread time to
		// close it and post the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Scan finished", ShadowToast.getTextOfLatestToast());
		// The rescan refills the song list that the local page shares statically.
		assertFalse(MusicListActivity1.musicPathList.isEmpty());
	}

	@Test
	public void cacheSizeShowsAndClearCacheEmptiesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the external cache lies on the card that the host mounts
		Host.setUp();
		// The file in a subfolder of the internal cache and the file in the external cache
		// together hold 3,000,000 bytes, which the page must show as "3.00 MB". The size therefore
		// counts nested files on both caches.
		write(new File(app.getCacheDir(), "img/a"), 2000000);
		write(new File(app.getExternalCacheDir(), "b"), 1000000);
		// show is used rather than start because Host.setUp has already run and the files must
		// exist before the page measures the cache.
		MoremenuActivity more = show();
		TextView size = (TextView) more.findViewById(R.id.tv_cachesize);
		assertEquals("3.00 MB", size.getText().toString());
		more.findViewById(R.id.rl_cleancache).performClick();
		settle();
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		// After clearing, the label reads "0 B" and both files are gone.
		assertEquals("0 B", size.getText().toString());
		assertFalse(new File(app.getCacheDir(), "img/a").exists());
		assertFalse(new File(app.getExternalCacheDir(), "b").exists());
	}

	@Test
	public void languageSwitchRelaunchesAndHoldsAfterRestart() throws Exception {
		MoremenuActivity more = start();
		LanguageActivity language = open(LanguageActivity.class, click(more, R.id.rl_language));
		ListView list = (ListView) language.findViewById(R.id.language_list);
		assertEquals("繁體中文", ((TextView) list.getChildAt(1).findViewById(R.id.languagetext)).getText().toString());
		// Picking row 1 stores "traditionalchinese" under locale in the com.raldavik preferences.
		// It also switches the application's strings at once, as the cache_tip lookup shows.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("traditionalchinese", app().getSharedPreferences("com.raldavik", 0).getString("locale", null));
		assertEquals("快取已清除", app().getString(R.string.cache_tip));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog starts a new MainActivity and finishes the old one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent relaunch = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(main.isFinishing());
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
		// moreText reads the story row's first label, so this shows that the relaunched window
		// uses the chosen language.
		assertEquals("故事", moreText(relaunched));
		// a restart: the resources in the system's language again, a new application and main window
		systemLanguage(app().getResources());
		systemLanguage(morePage(relaunched).getResources());
		assertEquals("Story", morePage(relaunched).getString(R.string.pg_story));
		// A new RaldaVik is attached to the old base context through reflection. It is made the
		// runtime application and is set as the application of the loaded APK. Its onCreate must
		// then apply the saved locale on its own, because the new main window shows Chinese again.
		RaldaVik restarted = new RaldaVik();
		ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, app().getBaseContext()));
		RuntimeEnvironment.application = restarted;
		ReflectionHelpers.setField(ReflectionHelpers.getField(restarted, "mLoadedApk"), "mApplication", restarted);
		restarted.onCreate();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("故事", moreText(main));
		// and back to English
		language = open(LanguageActivity.class, click(morePage(main), R.id.rl_language));
		list = (ListView) language.findViewById(R.id.language_list);
		// Row 0 picks English; the stored key and the strings change straight after the tap.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("english", app().getSharedPreferences("com.raldavik", 0).getString("locale", null));
		assertEquals("Cache cleared", app().getString(R.string.cache_tip));
	}

	@Test
	public void helpDotsShowPagesAndStartClosesOnLastPage() throws Exception {
		HelpActivity help = open(HelpActivity.class, click(start(), R.id.rl_help));
		LinearLayout dots = (LinearLayout) help.findViewById(R.id.dot);
		View startButton = help.findViewById(R.id.start);
		// The help pager has four pages with one dot each, and the start button is hidden except
		// on the last page.
		assertEquals(4, HelpActivity.mPager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertEquals(View.GONE, startButton.getVisibility());
		// while it is in front, the next page comes by itself after 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, HelpActivity.mPager.getCurrentItem());
		// A tapped dot jumps to its page. The current dot gets bn_focus and the others keep
		// bn_focus2.
		dots.getChildAt(3).performClick();
		settle();
		assertEquals(3, HelpActivity.mPager.getCurrentItem());
		assertEquals(View.VISIBLE, startButton.getVisibility());
		assertEquals(R.drawable.bn_focus, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bn_focus2, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		// Leaving the last page hides the start button again.
		dots.getChildAt(1).performClick();
		settle();
		assertEquals(1, HelpActivity.mPager.getCurrentItem());
		assertEquals(View.GONE, startButton.getVisibility());
		// The test goes back to page 3 before pressing start, since only there is start visible;
		// the press finishes the help screen.
		dots.getChildAt(3).performClick();
		startButton.performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void closedHelpStopsItsTimer() throws Exception {
		// The controller is kept so the screen can be driven through pause, stop and destroy.
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
				click(start(), R.id.rl_help)).setup();
		help.get().findViewById(R.id.start).performClick();
		help.pause().stop().destroy();
		// After destroy, no message with what 0 may stay queued on the auto-play handler, so the
		// timed page turn cannot fire on a closed screen.
		assertFalse(help.get().autoPlayHandler.hasMessages(0));
	}

	@Test
	public void aboutAndStory() throws Exception {
		MoremenuActivity more = start();
		AboutUpdateActivity about = open(AboutUpdateActivity.class, click(more, R.id.rl_aboutus));
		assertNotNull(((ImageView) about.findViewById(R.id.iv_story)).getDrawable());
		// Check update answers with a toast, and the review address opens an ACTION_SENDTO mail
		// intent.
		about.findViewById(R.id.check_update).performClick();
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		Intent mail = click(about, R.id.tv_reviewgmail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:contact@mailbox.example", mail.getDataString());
		StoryActivity story = open(StoryActivity.class, click(more, R.id.rl_story));
		assertNotNull(((ImageView) story.findViewById(R.id.iv_story)).getDrawable());
		Intent link = click(story, R.id.learnmore);
		assertEquals("http://127.0.0.1:8090/story", link.getDataString());
		View loading = story.findViewById(R.id.rl_legal_loading);
		assertEquals(View.GONE, loading.getVisibility());
		story.findViewById(R.id.btn_terms).performClick();
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The loading view is hidden by hand between the taps, so the second check shows that the
		// policy button made it visible itself.
		loading.setVisibility(View.GONE);
		story.findViewById(R.id.btn_policy).performClick();
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	/**
	 * Sets up the host before the first main window is built. A test that must create files first
	 * calls Host.setUp itself and then show.
	 */
	private MoremenuActivity start() throws Exception {
		Host.setUp();
		return show();
	}

	private MoremenuActivity show() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets start-up threads finish before the more page is fetched.
		settle();
		return morePage(main);
	}

	private static MoremenuActivity morePage(MainActivity main) throws Exception {
		// Message 9 asks the main handler for the more page; idling runs it, so the activity
		// exists under the id "MoremenuActivity".
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(9);
		shadowOf(Looper.getMainLooper()).idle();
		return (MoremenuActivity) main.getLocalActivityManager().getActivity("MoremenuActivity");
	}

	private static String moreText(MainActivity main) throws Exception {
		// Settles first so a newly built main window has its pages ready before the more page is
		// read.
		settle();
		View row = morePage(main).findViewById(R.id.rl_story);
		return ((TextView) ((android.view.ViewGroup) row).getChildAt(0)).getText().toString();
	}

	/**
	 * Puts the given resources and the JVM default locale back to US English, as after a device
	 * restart.
	 */
	private static void systemLanguage(Resources resources) {
		Configuration config = resources.getConfiguration();
		config.setLocale(Locale.US);
		resources.updateConfiguration(config, null);
		Locale.setDefault(Locale.US);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Returns the next activity intent the application started, or null if the tap started
		// none.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// setup takes the activity through create, start and resume; settle then lets its threads
		// post their results.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	private static void write(File file, int size) throws Exception {
		// Parent folders are made first, then size zero bytes are written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
	}

	/** Lets the app's own threads answer and the main looper run what they post. */
	private static void settle() throws InterruptedException {
		// Ten rounds of 100 ms sleep plus 100 ms of looper time give background threads about one
		// second. Each round runs whatever they have posted.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
