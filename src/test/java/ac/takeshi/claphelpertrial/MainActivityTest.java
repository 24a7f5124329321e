/*
 * Robolectric tests drive MainActivity's clapping surface view from outside. setUp builds the
 * activity through its lifecycle. Helpers then fire the holder's surface callbacks and send
 * synthetic touches. Each test sleeps on the real clock while the view's loop runs, then reads
 * what the shadow SoundPool and shadow vibrator recorded. Touch tests call createSurface first,
 * and tearDown destroys the surface whenever the view still reports being attached.
 */
package ac.takeshi.claphelpertrial;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool.Playback;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The view under test, read from the activity so tests can reach its holder, bitmaps, flags
	 * and thread.
	 */
	private MainActivity.MySurfaceView mysv;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		mysv = activity.mysv;
	}

	// The callback that the view gave its holder, called as Android calls it.
	private SurfaceHolder.Callback callback() {
		// Takes the first callback the fake holder has recorded; the view registered it with its
		// holder.
		return shadowOf(mysv).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	@After
	public void tearDown() {
		// leaveFinishesAndEndsLoop also calls tearDown directly, and this guard governs the later
		// @After pass through it.
		if (mysv.isAttached) {
			callback().surfaceDestroyed(mysv.getHolder());
		}
	}

	private void createSurface() {
		callback().surfaceCreated(mysv.getHolder());
		// A 400 by 1000 surface; touch positions in the tests are measured against it, so x 100 is
		// a quarter across and y 500 is half way down.
		callback().surfaceChanged(mysv.getHolder(), 0, 400, 1000);
	}

	private void touch(MainActivity.MySurfaceView view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and coordinates vary
		// between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// Lifts the finger and lets the loop end its pass.
	private void lift() throws InterruptedException {
		touch(mysv, ACTION_UP, 0, 0);
		Thread.sleep(100);
	}

	private List<Playback> claps() throws Exception {
		// soundPool is private, so it is read by reflection; the shadow then lists each play of
		// R.raw.clap in order, so get(0) is the first clap.
		Field field = MainActivity.MySurfaceView.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(mysv)).getResourcePlaybacks(R.raw.clap);
	}

	private Vibrator vibrator() {
		return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void assertVolume(float volume, Playback clap) {
		// Both channels are compared with a 0.001 tolerance because volumes are floats.
		assertEquals(volume, clap.leftVolume, 0.001f);
		assertEquals(volume, clap.rightVolume, 0.001f);
	}

	@Test
	public void launchShowsAdRowAndGameSurface() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(((LinearLayout) activity.findViewById(R.id.layout_ad)).getChildAt(0) instanceof AdView);
		assertSame(mysv, ((LinearLayout) activity.findViewById(R.id.surfaceview_game)).getChildAt(0));
		// Pixel sizes of the closed and open hand bitmaps as loaded under Robolectric.
		assertEquals(92, mysv.bitmapLeftHand.getWidth());
		assertEquals(92, mysv.bitmapRightHand.getWidth());
		assertEquals(232, mysv.bitmapLeftHand30.getWidth());
		assertEquals(376, mysv.bitmapRightHand30.getHeight());
	}

	@Test
	public void clapFollowsTouchPosition() throws Exception {
		createSurface();
		// Top edge: 50 ms interval; a quarter across: volume 0.25.
		touch(mysv, ACTION_DOWN, 100, 0);
		Thread.sleep(1000);
		lift();
		int fast = claps().size();
		// A second at 50 ms per clap would allow about 20 claps; requiring only 5 leaves room for
		// thread scheduling.
		assertTrue("claps: " + fast, fast >= 5);
		assertVolume(0.25f, claps().get(0));
		// The shadow keeps the last requested vibration length, expected to be 5 ms.
		assertEquals(5, shadowOf(vibrator()).getMilliseconds());

		// Half way down: 1050 ms interval, one clap in a second; left edge: full volume.
		touch(mysv, ACTION_DOWN, 0, 500);
		Thread.sleep(1000);
		lift();
		// fast + 1 holds if one clap plays at touch-down and the next, 1050 ms later, would fall
		// after the lift.
		assertEquals(fast + 1, claps().size());
		assertVolume(1f, claps().get(fast));
	}

	@Test
	public void dragChangesTempoAndVolumeOnlyAfter500ms() throws Exception {
		createSurface();
		touch(mysv, ACTION_DOWN, 100, 500);
		touch(mysv, ACTION_MOVE, 400, 0);
		Thread.sleep(800);
		// This move comes 800 ms after touch-down, past 500 ms, so the last clap should use x
		// 400's volume and the top edge's tempo.
		touch(mysv, ACTION_MOVE, 400, 0);
		Thread.sleep(500);
		lift();
		List<Playback> claps = claps();
		assertVolume(0.25f, claps.get(0));
		assertTrue("claps: " + claps.size(), claps.size() >= 5);
		assertVolume(1f, claps.get(claps.size() - 1));
	}

	@Test
	public void releaseStopsClappingAndCancelsVibration() throws Exception {
		createSurface();
		touch(mysv, ACTION_DOWN, 200, 0);
		Thread.sleep(300);
		lift();
		int count = claps().size();
		assertTrue(count > 0);
		assertTrue(shadowOf(vibrator()).isCancelled());
		Thread.sleep(300);
		// Another 300 ms with no new playback shows that clapping stopped at the lift.
		assertEquals(count, claps().size());
	}

	@Test
	public void trialStopsClapping30sAfterTouchUntilTouchedAgain() throws Exception {
		createSurface();
		touch(mysv, ACTION_DOWN, 200, 0);
		// 31 s covers the 30 s limit plus a one-second margin; there is no lift beforehand, so
		// only elapsed time can stop the clapping here.
		Thread.sleep(31000);
		int count = claps().size();
		Thread.sleep(300);
		assertEquals(count, claps().size());

		lift();
		touch(mysv, ACTION_DOWN, 200, 0);
		Thread.sleep(300);
		lift();
		assertTrue(claps().size() > count);
	}

	@Test
	public void leaveFinishesAndEndsLoop() {
		createSurface();
		controller.pause();
		assertTrue(activity.isFinishing());
		// Called directly so the loop thread can be checked right after the surface is destroyed.
		tearDown();
		assertFalse(mysv.thread.isAlive());
	}

	@Test
	public void drawShowsOpenPairWhileTouchedAndClosedPairOtherwise() throws Exception {
		// A surface that hands out a canvas each frame and keeps what the last frame drew.
		AtomicReference<String> frame = new AtomicReference<>("");
		// Only lockCanvas and unlockCanvasAndPost are answered; every other holder method returns
		// null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas")) {
						return new Canvas();
					} else if (method.getName().equals("unlockCanvasAndPost")) {
						frame.set(shadowOf((Canvas) args[0]).getDescription());
					}
					return null;
				});
		// getHolder is overridden so the view draws into the proxy instead of Robolectric's fake
		// holder.
		MainActivity.MySurfaceView view = activity.new MySurfaceView(activity) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, 600, 800);
		String drawable = "\nBitmap for resource:ac.takeshi.claphelpertrial:drawable/";
		// -16777216 is opaque black as a signed ARGB int. The closed pair meets at x 300, half of
		// the 600 width: 208 plus the 92-pixel left hand.
		String closed = "draw color -16777216" + drawable + "lefthand at (208,212)" + drawable + "righthand at (300,212)";
		String open = "draw color -16777216" + drawable + "lefthand30 at (18,242)" + drawable + "righthand30 at (350,242)";
		awaitFrame(frame, closed);
		// Near the bottom: a 2047 ms interval, so the hands stay open about a second.
		touch(view, ACTION_DOWN, 300, 799);
		awaitFrame(frame, open);
		touch(view, ACTION_UP, 300, 799);
		awaitFrame(frame, closed);
		view.surfaceDestroyed(holder);
	}

	private void awaitFrame(AtomicReference<String> frame, String expected) throws InterruptedException {
		// Polls at most 50 times at 10 ms each, about half a second, before asserting.
		for (int i = 0; i < 50 && !frame.get().equals(expected); i++) {
			Thread.sleep(10);
		}
		assertEquals(expected, frame.get());
	}
}
