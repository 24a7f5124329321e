/*
 * Runs a full-screen clap metronome under a banner ad: where the finger touches sets the beat rate
 * and volume, and a background loop plays a clap, a short vibration and hand images on each beat.
 * onCreate adds the ad and a MySurfaceView, whose surface callbacks start and stop the loop
 * thread. onTouchEvent runs on the UI thread and writes the interval, volume and start times that
 * the loop reads, and clapEnable switches clapping on and off between them. Lifting the finger
 * stops clapping, and the loop stops it after 30 seconds of holding.
 */
package ac.takeshi.claphelpertrial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

	AdView adView;
	LinearLayout layout_ad;
	LinearLayout layout_surfaceview;
	MySurfaceView mysv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Bundleは変数の連想配列
		// call the onCreate method of parent class Activity
		super.onCreate(savedInstanceState);

		// サスペンドを無効（画面が消えなくなる）
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		// 広告表示
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);

		layout_ad = findViewById(R.id.layout_ad);
		layout_ad.addView(adView);

		adView.loadAd(new AdRequest.Builder().build());

		// リズムゲーム表示
		layout_surfaceview = findViewById(R.id.surfaceview_game);
		mysv = new MySurfaceView(this);
		layout_surfaceview.addView(mysv);
	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
		// Pausing finishes the activity, so it is not kept for a later resume.
		finish();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

		volatile boolean isAttached;
		private int displayWidth;
		private int displayHeight;
		/**
		 * Start of the current beat; the loop moves it forward by whole intervals rather than to
		 * the current time, so beats stay on a grid set at touch-down.
		 */
		private long mLastTime;
		private long mCurrentTime;
		/**
		 * Beat length in milliseconds, from 50 at the top edge to about 2050 at the bottom.
		 */
		private long mInterval;
		private volatile boolean clapEnable;
		private boolean clapOpen;
		private long mTouchStartTime;
		private long mTouchCurrentTime;

		private boolean trialVersion = true; // 30秒以上タッチした場合に無音・クローズ
		private long minimumInterval = 50;
		private long maxInterval = 2000;

		private float soundVolume;
		/**
		 * Only one stream may play at a time.
		 */
		private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		private int soundClap;

		private Vibrator vib;
		private int xPositionLeftHand;
		private int xPositionRightHand;
		private int yPositionLeftHand;
		private int yPositionRightHand;
		private int xPositionLeftHand30;
		private int xPositionRightHand30;
		private int yPositionLeftHand30;
		private int yPositionRightHand30;
		Thread thread;

		Bitmap bitmapLeftHand;
		Bitmap bitmapRightHand;
		Bitmap bitmapLeftHand30;
		Bitmap bitmapRightHand30;

		public MySurfaceView(Context context) {
			super(context);

			soundClap = soundPool.load(context, R.raw.clap, 1);

			Resources r = context.getResources();
			bitmapLeftHand = BitmapFactory.decodeResource(r, R.drawable.lefthand);
			bitmapRightHand = BitmapFactory.decodeResource(r, R.drawable.righthand);
			bitmapLeftHand30 = BitmapFactory.decodeResource(r, R.drawable.lefthand30);
			bitmapRightHand30 = BitmapFactory.decodeResource(r, R.drawable.righthand30);

			vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			displayWidth = width;
			displayHeight = height;
			// Positions are fixed pixel offsets from the surface centre; the open-hand images sit
			// further apart and 30 pixels lower.
			xPositionLeftHand = displayWidth / 2 - 92;
			xPositionRightHand = displayWidth / 2;
			yPositionLeftHand = displayHeight / 2 - 188;
			yPositionRightHand = displayHeight / 2 - 188;
			xPositionLeftHand30 = displayWidth / 2 - 92 - 140 - 50;
			xPositionRightHand30 = displayWidth / 2 + 50;
			yPositionLeftHand30 = displayHeight / 2 - 188 + 30;
			yPositionRightHand30 = displayHeight / 2 - 188 + 30;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isAttached = true;
			vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 画面に触れた時
				mTouchStartTime = System.currentTimeMillis();
				mLastTime = mTouchStartTime;

				float y = event.getY();
				if (y < 1.0f) {
					mInterval = minimumInterval;
				} else {
					// A touch at half height gives 2000 * 0.5 + 50 = 1050 ms per beat.
					mInterval = (int) (maxInterval * (y / displayHeight) + minimumInterval);
				}

				float x = event.getX();
				if (x < 1.0f) {
					soundVolume = 1.0f;
				} else {
					// Volume is the fraction of the width, so the right edge is loudest, but x
					// below one pixel gives full volume.
					soundVolume = x / displayWidth;
				}
				// Enabled last, so that the loop sees this touch's start, beat, interval and volume.
				clapEnable = true;

				//タッチ開始、タッチ中の一定時間
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchCurrentTime = System.currentTimeMillis();
				// Moving the finger changes rate and volume only after it has been held for 500
				// ms.
				if (mTouchCurrentTime - mTouchStartTime > 500) {

					float y = event.getY();
					if (y < 1.0f) {
						mInterval = minimumInterval;
					} else {
						mInterval = (int) (maxInterval * (y / displayHeight) + minimumInterval);
					}

					float x = event.getX();
					if (x < 1.0f) {
						soundVolume = 1.0f;
					} else {
						soundVolume = x / displayWidth;
					}
				}
				//タッチ離したとき
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The loop closes the hands on its next pass.
				clapEnable = false;
				vib.cancel();
			}
			return true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			isAttached = false;

			// Spins until the loop has seen isAttached false and returned, so no play or vibrate
			// call follows the release below.
			while (thread.isAlive()) {
				// 処理なし
			}
			soundPool.release();
			vib.cancel();
		}

		@Override
		public void run() {
			while (isAttached) {
				mCurrentTime = System.currentTimeMillis();
				// With a 1050 ms interval, the elapsed time is 0 at touch-down, under 525, so the
				// hands open at once. Past 525 the clap sounds and they close. Past 1050,
				// mLastTime moves up by 1050 and they open again, so each clap falls halfway
				// through its beat.
				if (clapEnable == false) {
					// 未クリック状態＝クローズ
					clapOpen = false;
				} else if (clapEnable == true && clapOpen == false && mCurrentTime - mLastTime > mInterval) {
					// クリック状態ＡＮＤ閉じた手で一定時間が経過＝オープン
					mLastTime = mLastTime + mInterval;
					clapOpen = true;
				} else if (clapEnable == true && clapOpen == true && mCurrentTime - mLastTime > mInterval / 2) {
					// クリック状態ＡＮＤ開いた手で一定時間が経過＝クローズ（音・振動）
					vib.vibrate(5);
					soundPool.play(soundClap, soundVolume, soundVolume, 0, 0, 1.0f);
					clapOpen = false;
				} else if (clapEnable == true && clapOpen == false && mCurrentTime - mLastTime < mInterval / 2) {
					// クリック状態ＡＮＤ閉じた手で一定時間に達していない＝オープンへ移行
					clapOpen = true;
				}

				// 30秒以上タッチした場合に無音・クローズ
				if (clapEnable && mCurrentTime - mTouchStartTime > 30000 && trialVersion) {
					// This ends clapping while the finger stays down; only a new ACTION_DOWN
					// resets mTouchStartTime and enables it again.
					clapOpen = false;
					clapEnable = false;
				}

				// The loop never sleeps, so each pass checks timing and redraws once.
				doDraw(getHolder());
			}
		}

		private void doDraw(SurfaceHolder holder) {
			Canvas canvas = holder.lockCanvas();
			// lockCanvas returns null when the surface is unavailable, and that frame is skipped.
			if (canvas != null) {
				// 画面に何を描くかの処理
				canvas.drawColor(Color.BLACK);
				if (clapOpen == true) {
					canvas.drawBitmap(bitmapLeftHand30, xPositionLeftHand30, yPositionLeftHand30, null);
					canvas.drawBitmap(bitmapRightHand30, xPositionRightHand30, yPositionRightHand30, null);
				} else {
					canvas.drawBitmap(bitmapLeftHand, xPositionLeftHand, yPositionLeftHand, null);
					canvas.drawBitmap(bitmapRightHand, xPositionRightHand, yPositionRightHand, null);
				}
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
