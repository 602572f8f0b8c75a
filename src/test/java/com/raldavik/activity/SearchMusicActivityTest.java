/*
 * Robolectric tests, with native graphics, of the search page (message 1): searching by button and
 * keyboard action, the result rows, play, favourites, the info dialog with its cached cover, the
 * share dialog, tabs, swipe and banners, and searches answered partly, not at all, late or after
 * the page closed. The @Before method starts the app for each test and keeps the service, main
 * activity and page in instance fields. Two tests replace the default ProxySelector, either to
 * route HTTP through a local socket that answers from a map or to hold one request back, and
 * restore it in a finally block.
 */
package com.raldavik.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.customview.HorizontalViewPager;
import com.raldavik.db.DatabaseUtil;
import com.raldavik.fragment.SearchFragment;
import com.raldavik.fragment.SearchFragmentFactory;
import com.raldavik.host.Host;
import com.raldavik.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import raldavik.MainActivity;
import raldavik.MainActivityTest;
import raldavik.RaldaVik;

/** The search page (page 1), against the music server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchMusicActivityTest {
	private MusicService service;
	private MainActivity main;
	private SearchMusicActivity page;

	@Before
	public void start() throws Exception {
		// The factory keeps its fragments in a static map; a new app starts with none.
		SearchFragmentFactory.cleanHashMap();
		// Each test starts from a fresh app and a fresh service.
		service = Host.setUp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		RaldaVik.getInstance().getMainhandler().sendEmptyMessage(1);
		settle();
		// "SearchMusicActivity" is the id the local activity manager holds the page under.
		page = (SearchMusicActivity) main.getLocalActivityManager().getActivity("SearchMusicActivity");
	}

	/** Lets the app's threads answer and the main looper run, drawing frames as a screen would. */
	private void settle() throws InterruptedException {
		// Ten rounds: one second of real and looper time, drawing the whole window each round so
		// code that runs while drawing takes place.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View decor = main.getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	private static void idle() {
		// Runs tasks due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String key) throws InterruptedException {
		((EditText) page.findViewById(R.id.search_music)).setText(key);
		page.findViewById(R.id.search_image).performClick();
		settle();
	}

	/** The result rows shown, as "name / singer". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (View row : groups()) {
			// Each row is shown as name, slash, singer.
			rows.add(((TextView) row.findViewById(R.id.musicname)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.musicsinger)).getText());
		}
		return rows;
	}

	private List<View> groups() {
		ViewGroup list = (ViewGroup) page.findViewById(R.id.ev_search_list);
		List<View> groups = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only group rows hold a musicname view; the actions row opened by a long click is
			// skipped.
			if (list.getChildAt(i).findViewById(R.id.musicname) != null) {
				groups.add(list.getChildAt(i));
			}
		}
		return groups;
	}

	@Test
	public void searchListsTheSongsWhoseTitleSingerOrAlbumMatch() throws Exception {
		HorizontalViewPager pager = (HorizontalViewPager) page.findViewById(R.id.vp_search_viewpager);
		View tip = page.findViewById(R.id.tv_search_tip);
		View loading = page.findViewById(R.id.rl_categoarytags_loading);
		// Before any search the pager is on page 0 with the tip showing.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tip.getVisibility());
		((EditText) page.findViewById(R.id.search_music)).setText("coast");
		page.findViewById(R.id.search_image).performClick();
		// The click moves to page 1 and shows loading before any answer arrives.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, tip.getVisibility());
		assertEquals(View.VISIBLE, loading.getVisibility());
		settle();
		assertEquals(View.INVISIBLE, loading.getVisibility());
		// "coast" matches by album as well as title or singer; the info test shows an album
		// containing it.
		assertEquals(Arrays.asList("Blue River / Anna Lind", "Golden Field / Bo Chen"), rows());

		// the keyboard's search action; a missing singer tag shows as "none"
		EditText key = (EditText) page.findViewById(R.id.search_music);
		key.setText("小雨");
		// The keyboard's search action runs the same search as the button.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals(Arrays.asList("小雨 / " + page.getString(R.string.none)), rows());
		search("train");
		assertEquals(Arrays.asList("Night Train / Carl Moss"), rows());
		search("no such song");
		assertEquals(Collections.emptyList(), rows());
		search("");
		// An empty key lists all four songs.
		assertEquals(4, rows().size());
	}

	@Test
	public void playButtonQueuesTheResultsAndPlaysThatSong() throws Exception {
		search("coast");
		groups().get(1).findViewById(R.id.musicplay).performClick();
		settle();
		// The search page's play button marks PLAYING_PAGE as 101.
		assertEquals(101, RaldaVik.PLAYING_PAGE);
		// The queue holds the two results, and the second one plays.
		assertEquals(2, service.getQueue().size());
		assertEquals("Golden Field", service.getPlayMediaFile().getSong_name());
		assertTrue(service.isPlaying());
		// Only the playing row's button is selected.
		assertTrue(groups().get(1).findViewById(R.id.musicplay).isSelected());
		assertFalse(groups().get(0).findViewById(R.id.musicplay).isSelected());
	}

	@Test
	public void heartStoresAndRemovesTheFavourite() throws Exception {
		search("train");
		View heart = groups().get(0).findViewById(R.id.favorite);
		assertFalse(heart.isSelected());
		// The favourites page already exists; its list changes while it is not shown.
		FavoriteActivity favourites = (FavoriteActivity) main.getLocalActivityManager().getActivity("FavoriteActivity");
		ExpandableListView favouriteList = (ExpandableListView) favourites.findViewById(R.id.favoritemusic_list);
		View none = favourites.findViewById(R.id.nofavorite);
		assertEquals(View.VISIBLE, none.getVisibility());

		heart.performClick();
		idle();
		assertTrue(heart.isSelected());
		// The query returns 1 once the song is a favourite and 2 after it is removed.
		assertEquals(1, new DatabaseUtil(page).queryIfIsFavorite(3));
		assertEquals(View.GONE, none.getVisibility());
		assertEquals("Night Train", favouriteList.getExpandableListAdapter().getGroup(0));

		heart.performClick();
		idle();
		assertFalse(heart.isSelected());
		assertEquals(2, new DatabaseUtil(page).queryIfIsFavorite(3));
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	@Test
	public void infoShowsTheDetailsAndShareGoesToThePlatformChosen() throws Exception {
		search("blue");
		// A long click opens the actions row as the list's second child.
		groups().get(0).performLongClick();
		settle();
		ViewGroup list = (ViewGroup) page.findViewById(R.id.ev_search_list);
		View actions = list.getChildAt(1);
		actions.findViewById(R.id.info).performClick();
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Blue River", ((TextView) info.findViewById(R.id.dia_title_name)).getText());
		// Each detail is its label string followed by the value.
		assertEquals(page.getString(R.string.dia_album) + "Coastline", ((TextView) info.findViewById(R.id.dia_album)).getText());
		assertEquals(page.getString(R.string.dia_rate) + "128Kbps", ((TextView) info.findViewById(R.id.dia_rate)).getText());
		assertEquals(page.getString(R.string.dia_form) + "mp3", ((TextView) info.findViewById(R.id.dia_form)).getText());
		// the cover from the server, kept whole in the loader's cache file
		settle();
		assertNotEquals(R.drawable.music_online,
				shadowOf(((ImageView) info.findViewById(R.id.dia_image)).getDrawable()).getCreatedFromResId());
		// The loader's cache file is named by the decimal hashCode of the cover's URL, which can
		// be negative.
		File cached = new File(page.getCacheDir(), "" + (page.getString(R.string.music_server) + "pic/1/1.jpg").hashCode());
		assertArrayEquals(Files.readAllBytes(new File(Host.CATALOGUE, "cover.png").toPath()), Files.readAllBytes(cached.toPath()));
		info.findViewById(R.id.dia_ok).performClick();
		idle();
		assertFalse(info.isShowing());

		actions.findViewById(R.id.share).performClick();
		idle();
		AlertDialog platforms = (AlertDialog) ShadowDialog.getLatestDialog();
		// Five platforms, the third of them Wechat.
		assertEquals(5, platforms.getListView().getAdapter().getCount());
		assertEquals("Wechat", platforms.getListView().getAdapter().getItem(2));
		shadowOf(platforms).clickOnItem(2);
		idle();
		assertEquals("Shared Blue River to Wechat", ShadowToast.getTextOfLatestToast());
		actions.findViewById(R.id.share).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		// Choosing item 0 shares the singer and a second line, not the title as item 2 does.
		assertEquals("Shared Anna Lind\n分享自[RaldaVik] to SinaWeibo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsAndSwipeSwitchPagesAndBannersShowAndOpenTheirLinks() throws Exception {
		HorizontalViewPager pager = (HorizontalViewPager) page.findViewById(R.id.vp_search_viewpager);
		View indicator = page.findViewById(R.id.view_searchindicator);
		// The indicator is a quarter of the pager's width, one tab each.
		int width = indicator.getWidth();
		assertEquals(pager.getWidth() / 4, width);
		int[] tabs = { R.id.tv_recent, R.id.tv_search, R.id.tv_newsong, R.id.tv_classic };
		// the banners' colours (stubs/music) and links
		int[] colours = { Color.rgb(46, 110, 170), 0, Color.rgb(170, 70, 110), Color.rgb(60, 140, 80) };
		int[] links = { R.string.link_url_news, 0, R.string.link_starlist, R.string.link_topcharts };
		// This order makes each click move from a different tab.
		for (int i : new int[] { 3, 1, 2, 0 }) {
			page.findViewById(tabs[i]).performClick();
			settle();
			assertEquals(i, pager.getCurrentItem());
			// The indicator slides to the tab's index times its width.
			assertEquals(i * width, indicator.getTranslationX(), 1);
			if (links[i] != 0) {
				ImageView banner = (ImageView) SearchFragmentFactory.createFragment(i).getView()
						.findViewById(R.id.iv_recetlyplayed);
				Bitmap image = ((BitmapDrawable) banner.getDrawable()).getBitmap();
				assertEquals(colours[i], image.getPixel(0, 0));
				banner.performClick();
				Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals("http://" + page.getString(links[i]), opened.getDataString());
			}
		}
		// a swipe to the left moves on one page
		MainActivityTest.swipeLeft(pager);
		settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(width, indicator.getTranslationX(), 1);
	}

	@Test
	public void songsWithNoBitrateListOrNoLinkAreLeftOutAndAServerThatDoesNotAnswerKeepsTheList() throws Exception {
		// Saved to restore in the finally block, since between() replaces it for every later
		// connection.
		ProxySelector direct = ProxySelector.getDefault();
		Map<String, String> answers = new ConcurrentHashMap<String, String>();
		ServerSocket between = between(answers);
		try {
			// The search lists four ids; each detail request below answers one of them.
			answers.put("/search?", "{\"song_list\":[{\"song_id\":1},{\"song_id\":2},{\"song_id\":3},{\"song_id\":4}]}");
			answers.put("/song?id=1&", details(1, "Kept", ",\"bitrate\":[{\"file_link\":\"http://x/1.mp3\"}]"));
			answers.put("/song?id=2&", details(2, "No list", ""));
			answers.put("/song?id=3&", details(3, "No link", ",\"bitrate\":[{\"file_bitrate\":128}]"));
			// a song with no album or singer is listed with "none"
			answers.put("/song?id=4&",
					"{\"songinfo\":{\"song_id\":4,\"title\":\"Bare\"},\"bitrate\":[{\"file_link\":\"http://x/4.mp3\"}]}");
			search("any");
			// Id 2 has no bitrate list and id 3 no file link, so only ids 1 and 4 are listed.
			assertEquals(Arrays.asList("Kept / Ann", "Bare / " + page.getString(R.string.none)), rows());

			// no answer: the loading ends and the tip shows again
			answers.clear();
			search("coast");
			assertEquals(View.INVISIBLE, page.findViewById(R.id.rl_categoarytags_loading).getVisibility());
			assertEquals(View.VISIBLE, page.findViewById(R.id.tv_search_tip).getVisibility());
			// The failed search keeps the earlier rows.
			assertEquals(Arrays.asList("Kept / Ann", "Bare / " + page.getString(R.string.none)), rows());
		} finally {
			ProxySelector.setDefault(direct);
			between.close();
		}
	}

	@Test
	public void aSecondSearchShowsOnlyItsOwnSongs() throws Exception {
		ProxySelector direct = ProxySelector.getDefault();
		CountDownLatch second = new CountDownLatch(1);
		// This selector holds the first search's request until the latch opens, so its answer
		// comes after the second search began.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// the first search is answered once the second one has begun
				if (uri.toString().contains("coast")) {
					try {
						// An interrupt ends the wait early and the request goes on.
						second.await();
					} catch (InterruptedException e) {
					}
				}
				// Both searches then go straight to the server.
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			((EditText) page.findViewById(R.id.search_music)).setText("coast");
			page.findViewById(R.id.search_image).performClick();
			search("train");
			second.countDown();
			View loading = page.findViewById(R.id.rl_categoarytags_loading);
			// Up to 20 more seconds while loading still shows, then one more settle for the late
			// answer.
			for (int i = 0; i < 20 && loading.getVisibility() == View.VISIBLE; i++) {
				settle();
			}
			settle();
			// The first search's late answer must not replace or add to the second's rows.
			assertEquals(Arrays.asList("Night Train / Carl Moss"), rows());
		} finally {
			second.countDown();
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void aSearchAnsweredAfterThePageClosedChangesNothing() throws Exception {
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.ev_search_list);
		((EditText) page.findViewById(R.id.search_music)).setText("coast");
		page.findViewById(R.id.search_image).performClick();
		// The page is destroyed before any answer arrives.
		main.getLocalActivityManager().destroyActivity("SearchMusicActivity", true);
		settle();
		// The late answer never sets an adapter.
		assertNull(list.getExpandableListAdapter());
	}

	@Test
	public void theSearchTabListensOnlyWhileItsListIsThere() throws Exception {
		// Leaving the search tab and coming back.
		page.findViewById(R.id.tv_classic).performClick();
		settle();
		page.findViewById(R.id.tv_search).performClick();
		settle();
		int listening = 0;
		// Counts receivers for the refresh action whose class is nested in SearchFragment.
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.raldavik.refresh.search_list"))) {
			listening += r.getClass().getEnclosingClass() == SearchFragment.class ? 1 : 0;
		}
		// Coming back must not leave a second receiver registered.
		assertEquals(1, listening);
	}

	private static String details(int id, String title, String bitrate) {
		// A song's detail JSON with fixed author and album, plus the caller's bitrate part.
		return "{\"songinfo\":{\"song_id\":" + id + ",\"title\":\"" + title
				+ "\",\"author\":\"Ann\",\"album_title\":\"Demo\"}" + bitrate + "}";
	}

	/**
	 * Sends the app's HTTP through a stand-in on another port for the rest of the test (the
	 * server's own port may be shared with other test runs): it answers a request whose URL
	 * contains a key of answers with that text, and closes the others unanswered.
	 */
	private static ServerSocket between(final Map<String, String> answers) throws IOException {
		// Port 0 takes a free port; backlog 50, on loopback only.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// After close, accept throws, the catch takes it and the loop ends.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					// Through an HTTP proxy the request line holds the full URL, so keys can match
					// path and query.
					String url = in.readLine();
					// Skips header lines up to the blank line that ends them.
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					for (Map.Entry<String, String> a : answers.entrySet()) {
						if (url.contains(a.getKey())) {
							// HTTP/1.0 with no length: the body ends when try-with-resources
							// closes the socket.
							out.write(("HTTP/1.0 200 OK\r\n\r\n" + a.getValue()).getBytes("UTF-8"));
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so it does not keep the test process alive.
		t.setDaemon(true);
		t.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
		// Every URI goes through the proxy, the app's server requests included.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return server;
	}
}
