/*
 * Runs a live wallpaper that plays an animated Movie, decoded from a bundled raw resource or from
 * a file path kept in the "myPrefs" preferences, stretched to fill the surface. The service reads
 * the preferences in onCreate, and each engine decodes its movie once in its constructor, so a
 * preference change only affects engines created afterwards. Surface, offset and visibility events
 * call redraw, which advances the playback time, draws one frame and reposts itself one second
 * later on a Handler shared by all engines, as long as the wallpaper stays visible.
 */
package com.pridatec.snakelivewallpaper;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends WallpaperService {

	/**
	 * Static, so every engine posts to this one Handler; each engine removes only its own
	 * runnable, leaving other engines' pending redraws in place.
	 */
	static final Handler mHandler = new Handler();
	public Runnable mRunnable;
	private SharedPreferences myPrefs;
	@Override 
	public void onCreate() {

		mHandler.removeCallbacks(mRunnable);
		myPrefs = getSharedPreferences("myPrefs", MODE_WORLD_READABLE);

		super.onCreate();
	}

	static final String TAG = "SNAKEWP";

	/**
	 * If decoding fails, the error is logged, the service is stopped and no engine is returned.
	 */
	@Override public Engine onCreateEngine() {
		System.out.println("On CreateEngine");  
		try {
			return new MEngine();
		} catch (IOException e) {
			Log.w(TAG, "Error creating MEngine", e);
			stopSelf();
			return null;
		}            
	}
	class MEngine extends Engine {
		private final Movie mMovie;
		Runnable mRunnable;

		long mStart; 
		private final int mDuration;
		/**
		 * Playback position in milliseconds within the movie; -1 means playback has not started,
		 * so the next tick records the start time instead of computing an offset.
		 */
		int mWhen;

		float mScaleX; 
		@Override 

		public void onDestroy(){
			Log.e("stop", "Destroy");
			super.onDestroy();
			mHandler.removeCallbacks(mRunnable);
		}

		MEngine() throws IOException {
			System.out.println("On call MEngine");  
			mHandler.removeCallbacks(mRunnable);
			InputStream is;
			// "raw" plays the bundled animation, anything else the file stored under "file"
			String source=myPrefs.getString("get","raw");
			if(source.equals("raw"))
			{
				is=getResources().openRawResource(R.raw.abc);
				if (is == null) {
					throw new IOException("Unable to open R.raw.");
				}
				try {
					mMovie = Movie.decodeStream(is);
					mDuration = mMovie.duration();
					Log.v("total time ",""+mDuration);

				} finally {
					is.close();
				}  
			}           
			else
			{
				String path =myPrefs.getString("file", "0");
				Log.v("path", path);
				is = new FileInputStream(path);
				if (path == null) {
					throw new IOException("Unable to open R.raw.");
				}
				try {
					byte[]   bytes=  streamToBytes(is);
					mMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
					if (mMovie == null) throw new IOException("Unable to decode " + path);
					mDuration =mMovie.duration();
					Log.v("total time ",""+mDuration);


				} finally {
					is.close();
				}                   
			}             
			// Starts unset so the first redraw anchors playback at the time of that redraw rather
			// than at construction.
			mWhen = -1;                        
			mRunnable = new Runnable() {
				public void run() {
					redraw();
				}
			};
		}

		float mScaleY;

		@Override 
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			Log.v("onVisibilityChanged",""+visible);
			System.out.println("call on Visibility");  

			if (visible) {
				redraw();
			} else {
				mHandler.removeCallbacks(mRunnable);                    
			}
		}

		@Override public void onSurfaceChanged(SurfaceHolder h, int format, 
				int width, int height) {
			super.onSurfaceChanged(h, format, width, height);
			// X and Y are scaled separately, so aspect ratio is not kept; e.g. a 200x100 movie on
			// a 1080x1920 surface gives factors 5.4 and 19.2.
			mScaleX = width/(1f*mMovie.width());
			mScaleY = height/(1f*mMovie.height());
			redraw();
		}

		@Override public void onOffsetsChanged(float xOffset, float yOffset, 
				float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			redraw();
		}

		// Draws the current frame and schedules the next redraw while visible
		void redraw() { 
			tick();                       
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null while the surface is unavailable; the frame is then
				// skipped, but the next redraw is still scheduled below.
				c = holder.lockCanvas();
				if (c != null) {
					ketan(c);
				}
			} finally {
				if (c != null)
				{
					holder.unlockCanvasAndPost(c);
				}
			}

			// Removing before posting keeps at most one pending redraw for this engine, even when
			// several events call redraw close together.
			mHandler.removeCallbacks(mRunnable);
			if (isVisible()) {

				// Position comes from elapsed time, so with one redraw per second the frames in
				// between are skipped rather than played slowly.
				mHandler.postDelayed(mRunnable, 1000);
			}
		}

		// Advances the playback position, looping over the movie duration
		void tick() {                              
			Log.v("fram",""+mWhen);
			if (mWhen == -1) {
				mWhen = 0;
				mStart = SystemClock.uptimeMillis();
				Log.v("mStart",""+mStart);
			} else {
				long diff = SystemClock.uptimeMillis() - mStart;
				Log.v("mDiff",""+diff);

				// Loops the position within the movie, e.g. duration 2000 ms and 4500 ms elapsed
				// give frame time 500. A zero duration stays on frame time 0.
				mWhen = mDuration == 0 ? 0 : (int) (diff % mDuration);
			}

		}
		public void draw(Canvas c)
		{
			ketan(c);
		}

		void ketan(Canvas c) {
			// Wrapping the scale in save and restore keeps it from building up across frames drawn
			// on the same surface.
			c.save();                   
			c.scale(mScaleX, mScaleY);
			mMovie.setTime(mWhen);
			mMovie.draw(c, 0, 0);
			c.restore();        
		}
		private byte[] streamToBytes(InputStream is) { 
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024]; 
			int len; 
			try {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = is.read(buffer)) >= 0) { 
					os.write(buffer, 0, len); 
				}
			} catch (IOException e) { }
			return os.toByteArray(); 
		}
	}
}
