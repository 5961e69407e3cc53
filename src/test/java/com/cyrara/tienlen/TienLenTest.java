/*
 * Robolectric tests drive the TienLen activity through its start-up, its splash buttons, the
 * WebView it opens and the back key. Helpers set the shadow display's size and density and either
 * fake ninety already-copied images or run the first-start copy by capturing AsyncTask work in a
 * list and running it by hand. Tests then touch splash buttons by id and check the URL last loaded
 * into the view with id 999, the latest toast and the MediaPlayer shadow's state. The screen and
 * the files directory must be set up before the activity is built, because setup runs the start-up
 * code.
 */
package com.cyrara.tienlen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TienLenTest {

	/**
	 * Changes the shared default display, so it must run before buildActivity for start-up to see
	 * the new size and density.
	 */
	private static void screen(int width, int height, int dpi) {
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(width);
		display.setHeight(height);
		display.setDensityDpi(dpi);
	}

	/**
	 * Creates ninety empty files named 0.png to 89.png in the application's files directory. The
	 * tests that call this get the splash at once, with no copy step.
	 */
	private static void imagesCopied() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		for (int i = 0; i < 90; i++) {
			new File(files, i + ".png").createNewFile();
		}
	}

	/** The images already copied, on a 240 dpi 800x480 screen. */
	private static ActivityController<TienLen> laterStart() throws Exception {
		imagesCopied();
		screen(800, 480, 240);
		// setup() runs create, start and resume, so the splash is already in place when this
		// returns.
		return Robolectric.buildActivity(TienLen.class).setup();
	}

	private static TienLen splash() throws Exception {
		return laterStart().get();
	}

	private static void touch(TienLen activity, int id) {
		// Sends a single ACTION_DOWN at 0,0 and no ACTION_UP.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static String loaded(TienLen activity) {
		// Id 999 is the WebView the activity adds; on the splash it is absent, so callers use this
		// only after a page has been opened.
		return shadowOf((WebView) activity.findViewById(999)).getLastLoadedUrl();
	}

	private static void pressBack(TienLen activity) {
		// Sends a full press, a down and then an up, as a real key would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Runs the image copy that the first start hands to AsyncTask, then what it posts back. */
	private static TienLen firstStart(int width, int height, int dpi) {
		screen(width, height, dpi);
		List<Runnable> background = new ArrayList<>();
		// Queues AsyncTask work in the list instead of running it, so the first-start screen can
		// be checked before the copy finishes.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		TienLen activity = Robolectric.buildActivity(TienLen.class).setup().get();
		View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// While the copy is still pending, the content view's only child is the firsttime image.
		assertEquals(R.drawable.firsttime, shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId());
		// Runs the queued copy on the test thread. The idle call then delivers what it posted to
		// the main looper.
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstStartCopiesTheScreensImagesThenShowsTheSplash() throws Exception {
		TienLen activity = firstStart(800, 480, 240);
		List<String> files = Arrays.asList(activity.getFilesDir().list());
		// An 800x480 screen at 240 dpi leaves 91 files. The 480x320 screen at 160 dpi below leaves
		// 89.
		assertEquals(91, files.size());
		assertTrue(files.containsAll(Arrays.asList("10c.png", "as.png", "gameclock_30.gif", "gameclock_45.gif",
				"gameclock_blank.png", "btn_play_on.png")));
		byte[] copied = TienLen.load(activity.openFileInput("as.png"));
		// The copied as.png matches byte for byte the raw m240_440x800_as resource chosen for this
		// screen.
		assertArrayEquals(TienLen.load(activity.getResources().openRawResource(R.raw.m240_440x800_as)), copied);
		assertNotNull(activity.findViewById(R.id.play800));
	}

	@Test
	public void firstStartOnAnotherScreenTakesThe760Images() {
		TienLen activity = firstStart(480, 320, 160);
		assertEquals(89, activity.getFilesDir().list().length);
		assertNotNull(activity.findViewById(R.id.play760));
		touch(activity, R.id.rules760);
		assertTrue(loaded(activity).contains("w=760&h=440"));
	}

	@Test
	public void laterStartShowsTheSplashForTheWidthAtOnce() throws Exception {
		// Each row is screen width, screen height, the expected activity.w and the play button id.
		// For example, 854 wide maps to 800, and a portrait 480x800 maps to 760.
		int[][] cases = { { 1024, 600, 960, R.id.play960 }, { 800, 480, 800, R.id.play800 },
				{ 854, 480, 800, R.id.play800 }, { 760, 480, 760, R.id.play760 }, { 480, 800, 760, R.id.play760 } };
		// The faked images are created once and shared by every case, so each build takes the
		// later-start path.
		imagesCopied();
		for (int[] c : cases) {
			screen(c[0], c[1], 240);
			TienLen activity = Robolectric.buildActivity(TienLen.class).setup().get();
			assertNotNull(activity.findViewById(c[3]));
			assertEquals(c[2], activity.w);
		}
	}

	@Test
	public void playConnectsOnlyWithANetwork() throws Exception {
		TienLen activity = splash();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Saves the current network so it can be restored after it is cleared.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		touch(activity, R.id.play800);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device does not have internet connection."));
		// Without a network only a toast appears: no WebView is added and the splash stays.
		assertNull(activity.findViewById(999));
		assertNotNull(activity.findViewById(R.id.play800));

		shadowOf(cm).setActiveNetworkInfo(network);
		touch(activity, R.id.play800);
		assertEquals("Connecting to server...", ShadowToast.getTextOfLatestToast());
		// The URL carries w=800&h=440 for this 800x480 screen.
		assertEquals("http://thirteen.game-host.example/node/16?device=android&w=800&h=440&target=login&ver=1.0.4",
				loaded(activity));
	}

	private static void assertOpens(int button, String url) throws Exception {
		TienLen activity = splash();
		touch(activity, button);
		assertEquals(url, loaded(activity));
	}

	@Test
	public void loungeOpensTheLounge() throws Exception {
		assertOpens(R.id.lounge800,
				"http://engine.game-host.example/13dev2?device=android&w=800&h=440&target=lounge&ver=1.0.4");
		// The lounge shows the same connecting toast as play.
		assertEquals("Connecting to server...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rulesOpensTheRulesPage() throws Exception {
		assertOpens(R.id.rules800, "file:///android_asset/www/newrules/main.html?device=android&w=800&h=440&ver=1.0.4");
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		assertOpens(R.id.help800, "file:///android_asset/www/help/help.html?device=android&w=800&h=440&ver=1.0.4");
	}

	@Test
	public void backKeyKeepsAGameLeavesAPageAndOnTheSplashIsTheActivitys() throws Exception {
		TienLen activity = splash();
		touch(activity, R.id.lounge800);
		WebView wv = activity.findViewById(999);
		// On a page whose URL has target=join, back only shows a toast and leaves the same WebView
		// in place.
		wv.loadUrl("http://engine.game-host.example/13dev2?device=android&target=join");
		pressBack(activity);
		assertEquals("Please click the Quit Button on top right corner to leave game",
				ShadowToast.getTextOfLatestToast());
		assertSame(wv, activity.findViewById(999));

		wv.loadUrl("http://engine.game-host.example/13dev2?device=android&target=lounge");
		// On a lounge page, back removes the WebView and returns to the splash without finishing
		// the activity.
		pressBack(activity);
		assertNull(activity.findViewById(999));
		assertNotNull(activity.findViewById(R.id.play800));
		assertFalse(activity.isFinishing());

		// On the splash, back reaches the activity, which finishes.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webViewLinksGoHomePlaySoundsSetZoomAndEndTheConnectingToast() throws Exception {
		// Gives every media source a 300 ms duration and no prepare delay, so the player can be
		// prepared from any resource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		TienLen activity = splash();
		touch(activity, R.id.play800);
		Toast connecting = ShadowToast.getLatestToast();
		WebView wv = activity.findViewById(999);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Robolectric's WebView loads nothing, so onPageFinished is called by hand. That call
		// cancels the connecting toast.
		client.onPageFinished(wv, loaded(activity));
		assertTrue(shadowOf(connecting).isCancelled());

		// A target=join link turns built-in zoom off, and the other link after it turns zoom back
		// on.
		client.shouldOverrideUrlLoading(wv, "http://engine.game-host.example/13dev2?target=join");
		assertFalse(wv.getSettings().getBuiltInZoomControls());
		client.shouldOverrideUrlLoading(wv, "http://thirteen.game-host.example/node/17");
		assertTrue(wv.getSettings().getBuiltInZoomControls());

		// The pass.wav link is played from the raw speechoff resource.
		client.shouldOverrideUrlLoading(wv, "http://thirteen.game-host.example/sounds/pass.wav");
		assertEquals(R.raw.speechoff, shadowOf(activity.mp).getSourceResId());
		// Playback starts only once the prepared listener fires.
		shadowOf(activity.mp).invokePreparedListener();
		assertTrue(activity.mp.isPlaying());

		// The home link removes the WebView. Touching play afterwards leaves the sound player
		// stopped.
		client.shouldOverrideUrlLoading(wv, "android://file.android.home");
		assertNull(activity.findViewById(999));
		touch(activity, R.id.play800);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mp).getState());
	}

	@Test
	public void destroyStopsAPlayingSound() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ActivityController<TienLen> controller = laterStart();
		TienLen activity = controller.get();
		touch(activity, R.id.help800);
		WebView wv = activity.findViewById(999);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/www/help/pass.wav");
		shadowOf(activity.mp).invokePreparedListener();
		// The controller runs pause, stop and destroy in that order, as a real shutdown would.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mp).getState());
	}
}
