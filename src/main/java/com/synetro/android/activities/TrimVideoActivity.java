/*
 * Edits a trim window over a local video and hands the chosen times back to the caller. The
 * activity holds the working times (trim start, trim end and playhead, in milliseconds) and pushes
 * copies to the overlay through setTimes. The overlay reports drags and taps back through the
 * Listener callbacks, which update those times and drive the VideoView. The length comes first
 * from file metadata and again from the player once prepared, and setDuration clamps the times
 * each time it is set. While playing, a Handler loop polls the player to move the playhead and to
 * stop at the trim end.
 */
package com.synetro.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.synetro.android.R;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.video.app.ControllerOverlay;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Lets the user trim the video chosen in SelectVideoFragment before it is posted. The video
 * (extra "video_information") plays in the page with a trim bar over it: the two handles set where
 * the posted video starts and ends, the playhead can be dragged, and a tap plays or pauses the
 * trimmed part. Save returns RESULT_OK with a Bundle "video_information_bundle" holding the
 * "video_information" with the trim start and end set (milliseconds); Up or Back cancel.
 */
public class TrimVideoActivity extends AppCompatActivity implements ControllerOverlay.Listener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String VIDEO_INFORMATION = "video_information";
	public static final String VIDEO_INFORMATION_BUNDLE = "video_information_bundle";

	private static final String TRIM_START = "trim_start";
	private static final String TRIM_END = "trim_end";
	private static final String POSITION = "position";
	/**
	 * Polling period of progressChecker: the playhead moves in steps of about this size, and
	 * playback can run up to roughly this far past the trim end before it is paused.
	 */
	private static final int PROGRESS_INTERVAL = 200; // ms

	// Bound by TrimVideoActivity_ViewBinding
	Toolbar toolbar;
	TextView videoLengthMessage;
	ViewGroup rootView;
	VideoView videoView;
	TextView saveVideoButton;

	private Unbinder unbinder;
	private VideoInformation videoInformation;
	private TrimControllerOverlay controller;
	private final Handler handler = new Handler();

	// Times in milliseconds
	private int duration;
	/**
	 * Once the length is known, setDuration keeps 0 <= start <= end <= duration; the overlay's
	 * drag clamps keep start and end inside the bar afterwards.
	 */
	private int trimStartTime;
	private int trimEndTime;
	/**
	 * Playhead, and also where playback resumes; startPlayback resets it to the trim start when it
	 * lies outside [start, end).
	 */
	private int position;

	private final Runnable progressChecker = new Runnable() {
		@Override
		public void run() {
			// Paused, finished or unbound: returns without reposting, which ends the polling loop.
			if (videoView == null || !videoView.isPlaying()) {
				return;
			}
			position = videoView.getCurrentPosition();
			// With an end of 8000 and a poll reading 8120, playback pauses there and the playhead
			// is snapped back to 8000 so it is drawn on the end handle.
			if (position >= trimEndTime) {
				// Playback stops at the end of the trimmed part
				videoView.pause();
				position = trimEndTime;
				controller.showEnded();
			} else {
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
			// Runs on both branches so the overlay also gets the snapped time; the overlay ignores
			// it while a handle or the playhead is being dragged.
			controller.setTimes(position, duration, trimStartTime, trimEndTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's Toolbar is the action bar, so the window gets none of its own
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_trim_video);
		// Binding must come first: setDuration below writes to saveVideoButton and
		// videoLengthMessage.
		unbinder = ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.add_video);
		}

		// The caller must supply this extra, because the lines below read from it directly.
		videoInformation = (VideoInformation) getIntent().getSerializableExtra(VIDEO_INFORMATION);

		if (savedInstanceState != null) {
			trimStartTime = savedInstanceState.getInt(TRIM_START);
			trimEndTime = savedInstanceState.getInt(TRIM_END);
			position = savedInstanceState.getInt(POSITION);
		} else {
			trimStartTime = videoInformation.getTrimStartTime();
			trimEndTime = videoInformation.getTrimEndTime();
			position = trimStartTime;
		}
		// Comes after the times are set because it clamps them; if metadata gives 0, Save stays
		// disabled until onPrepared supplies a length.
		setDuration(readDuration(videoInformation.getVideoData()));

		controller = new TrimControllerOverlay(this);
		controller.setListener(this);
		rootView.addView(controller.getView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		controller.setTimes(position, duration, trimStartTime, trimEndTime);
		// Loading state makes the overlay ignore taps until onPrepared switches it to paused.
		controller.showLoading();
		controller.show();

		saveVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTrimmedVideo();
			}
		});

		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// The listeners are registered before the path, since setting the path starts preparation.
		videoView.setVideoPath(videoInformation.getVideoData());
	}

	/**
	 * The video's length in milliseconds from its metadata, or 0 when it cannot be read (the
	 * player then gives it once the video is prepared).
	 */
	private int readDuration(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// An unreadable path makes setDataSource throw, and a non-numeric value makes parseInt
			// throw NumberFormatException; both end in the catch and return 0.
			return value != null ? Integer.parseInt(value) : 0;
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing held
			}
		}
	}

	/**
	 * Takes the video's length; a trim end that is unset (0) or past the end becomes the end of
	 * the video. Save is possible once the length is known.
	 */
	private void setDuration(int duration) {
		this.duration = duration;
		if (duration > 0) {
			// With a length of 10000 and a stored end of 0, the end becomes 10000; a stored start
			// of 12000 becomes min(12000, 10000) = 10000, and a position of 500 is then raised to
			// 10000.
			if (trimEndTime <= 0 || trimEndTime > duration) {
				trimEndTime = duration;
			}
			trimStartTime = Math.max(0, Math.min(trimStartTime, trimEndTime));
			position = Math.max(trimStartTime, Math.min(position, trimEndTime));
		}
		saveVideoButton.setEnabled(duration > 0);
		updateVideoLengthMessage();
	}

	private void updateVideoLengthMessage() {
		if (duration <= 0) {
			videoLengthMessage.setText("");
			return;
		}
		// Both lengths are rounded to whole seconds before formatting: start 1500 and end 61499
		// give 59.999 s, which rounds to 60 and shows as "01:00"; a length of 125400 shows as
		// "02:05".
		long selectedSeconds = Math.round((trimEndTime - trimStartTime) / 1000.0);
		long totalSeconds = Math.round(duration / 1000.0);
		videoLengthMessage.setText(String.format("Video length: %s of %s",
				DateUtils.formatElapsedTime(selectedSeconds), DateUtils.formatElapsedTime(totalSeconds)));
	}

	private void saveTrimmedVideo() {
		// Stops the polling loop and the player before the times are copied and the activity
		// finishes.
		pausePlayback();
		videoInformation.setTrimStartTime(trimStartTime);
		videoInformation.setTrimEndTime(trimEndTime);

		Bundle videoInformationBundle = new Bundle();
		videoInformationBundle.putSerializable(VIDEO_INFORMATION, videoInformation);
		Intent data = new Intent();
		data.putExtra(VIDEO_INFORMATION_BUNDLE, videoInformationBundle);
		setResult(RESULT_OK, data);
		finish();
	}

	private void startPlayback() {
		// After the end is reached the position equals trimEndTime, which is outside [start, end),
		// so play restarts from trimStartTime; a position inside the window resumes where it is.
		if (position < trimStartTime || position >= trimEndTime) {
			position = trimStartTime;
			videoView.seekTo(position);
		}
		videoView.start();
		controller.showPlaying();
		// Removing before posting keeps a single polling loop, even when play is pressed
		// repeatedly.
		handler.removeCallbacks(progressChecker);
		handler.postDelayed(progressChecker, PROGRESS_INTERVAL);
	}

	private void pausePlayback() {
		handler.removeCallbacks(progressChecker);
		if (videoView.isPlaying()) {
			videoView.pause();
			// Reads the player after pausing so resuming starts from the frame shown, not from the
			// last polled value.
			position = videoView.getCurrentPosition();
		}
		// A pause during loading or after an error keeps that message on screen instead of the
		// play sign.
		if (controller.state != TrimControllerOverlay.State.LOADING
				&& controller.state != TrimControllerOverlay.State.ERROR) {
			controller.showPaused();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing without setResult reports a cancelled result, the same as Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		pausePlayback();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TRIM_START, trimStartTime);
		outState.putInt(TRIM_END, trimEndTime);
		outState.putInt(POSITION, position);
	}

	@Override
	protected void onDestroy() {
		// Polling is stopped before the player is released and the views are unbound.
		handler.removeCallbacks(progressChecker);
		videoView.stopPlayback();
		unbinder.unbind();
		super.onDestroy();
	}

	/*----------------------------------------------
	 * Player callbacks
	 *--------------------------------------------*/

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		int playerDuration = videoView.getDuration();
		if (playerDuration > 0) {
			// The player's length replaces the metadata value only when positive, and setDuration
			// re-clamps the times against it.
			setDuration(playerDuration);
		}
		// Shows the frame at the start or restored position before the first play.
		videoView.seekTo(position);
		controller.setTimes(position, duration, trimStartTime, trimEndTime);
		controller.showPaused();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		handler.removeCallbacks(progressChecker);
		// Reached when the video plays to its real end, possibly before the next poll; the
		// playhead is put on the end handle.
		position = trimEndTime;
		controller.setTimes(position, duration, trimStartTime, trimEndTime);
		controller.showEnded();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		handler.removeCallbacks(progressChecker);
		controller.showErrorMessage("This video can't be played");
		// Returning true marks the error as handled, so the player neither shows its own dialog
		// nor calls onCompletion; the overlay's error state hides the bar and ignores taps.
		return true;
	}

	/*----------------------------------------------
	 * Trim bar callbacks
	 *--------------------------------------------*/

	@Override
	public void onPlayPause() {
		if (videoView.isPlaying()) {
			pausePlayback();
		} else {
			startPlayback();
		}
	}

	@Override
	public void onSeekStart() {
		// Pausing during a drag keeps progressChecker from moving the playhead under the finger.
		pausePlayback();
	}

	@Override
	public void onSeekMove(int time) {
		// Shows the frame under the handle being dragged
		videoView.seekTo(time);
	}

	@Override
	public void onSeekEnd(int time, int start, int end) {
		// The overlay sends its own clamped times and clears its drag state before this call, so
		// the setTimes below is accepted and both sides agree again.
		trimStartTime = start;
		trimEndTime = end;
		position = time;
		videoView.seekTo(time);
		controller.setTimes(position, duration, trimStartTime, trimEndTime);
		updateVideoLengthMessage();
	}

	@Override
	public void onShown() {
	}

	@Override
	public void onHidden() {
	}

	@Override
	public void onReplay() {
		// After this seek, startPlayback finds the position inside the window and starts without
		// seeking again.
		position = trimStartTime;
		videoView.seekTo(position);
		startPlayback();
	}

	/**
	 * The trim bar drawn over the video: the whole video as a grey track, the kept part in blue
	 * between two handles, and the playhead. Dragging a handle moves the trim start or end (at
	 * least MIN_TRIM_LENGTH apart), dragging elsewhere on the bar moves the playhead inside the
	 * kept part, and a tap anywhere else plays or pauses (or replays once ended). The state is
	 * shown in the middle: a play or pause sign, "Loading…" or an error message.
	 */
	static class TrimControllerOverlay extends View implements ControllerOverlay {

		/**
		 * Gap kept between the trim start and end while a handle is dragged; see the clamps in
		 * onTouchEvent.
		 */
		private static final int MIN_TRIM_LENGTH = 1000; // ms

		private enum State { LOADING, PLAYING, PAUSED, ENDED, ERROR }

		/**
		 * Set on ACTION_DOWN by pickDrag and reset to NONE on release or cancel; TAP means the
		 * gesture acts as a tap when it is released.
		 */
		private enum Drag { NONE, START, END, PLAYHEAD, TAP }

		private Listener listener;
		private State state = State.LOADING;
		private Drag drag = Drag.NONE;
		private boolean canReplay = true;
		private String errorMessage;

		/**
		 * Copies of the activity's times, replaced by setTimes and changed locally during a drag.
		 */
		private int currentTime;
		private int totalTime;
		private int trimStartTime;
		private int trimEndTime;

		private final float density;
		private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint trimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rect = new RectF();
		private final Path path = new Path();

		TrimControllerOverlay(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			trackPaint.setColor(Color.GRAY);
			trimPaint.setColor(context.getResources().getColor(R.color.cluster_blue));
			handlePaint.setColor(Color.WHITE);
			playheadPaint.setColor(Color.WHITE);
			iconPaint.setColor(Color.argb(200, 255, 255, 255));
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(16 * density);
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public void setListener(Listener listener) {
			this.listener = listener;
		}

		@Override
		public void setTimes(int currentTime, int totalTime, int trimStartTime, int trimEndTime) {
			// TAP is not in this list, so progress updates keep arriving during a tap.
			if (drag == Drag.START || drag == Drag.END || drag == Drag.PLAYHEAD) {
				// The user's drag decides the times until it ends
				return;
			}
			this.currentTime = currentTime;
			this.totalTime = totalTime;
			this.trimStartTime = trimStartTime;
			this.trimEndTime = trimEndTime;
			invalidate();
		}

		@Override
		public void show() {
			setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onShown();
			}
		}

		@Override
		public void showErrorMessage(String message) {
			errorMessage = message;
			setState(State.ERROR);
		}

		@Override
		public void setCanReplay(boolean canReplay) {
			this.canReplay = canReplay;
		}

		@Override
		public void showPlaying() {
			setState(State.PLAYING);
		}

		@Override
		public void showPaused() {
			setState(State.PAUSED);
		}

		@Override
		public void showEnded() {
			setState(State.ENDED);
		}

		@Override
		public void showLoading() {
			setState(State.LOADING);
		}

		private void setState(State state) {
			this.state = state;
			invalidate();
		}

		/*------------------------------------------
		 * Geometry
		 *----------------------------------------*/

		private float barLeft() {
			return 24 * density;
		}

		private float barRight() {
			return getWidth() - 24 * density;
		}

		private float barY() {
			return getHeight() - 32 * density;
		}

		private float timeToX(int time) {
			// Before the length is known every time maps to the bar's left end, which avoids
			// dividing by zero.
			if (totalTime <= 0) {
				return barLeft();
			}
			// With a width of 1080 px and density 3, the bar runs from 72 to 1008 (936 px), so
			// 5000 of 10000 ms maps to 72 + 468 = 540.
			return barLeft() + (barRight() - barLeft()) * time / (float) totalTime;
		}

		private int xToTime(float x) {
			float fraction = (x - barLeft()) / (barRight() - barLeft());
			// Touches past either end clamp to 0 or the full length: on the same bar, x = 540
			// gives 0.5 and so 5000 ms, while x = 10 gives 0.
			fraction = Math.max(0f, Math.min(1f, fraction));
			return Math.round(fraction * totalTime);
		}

		/*------------------------------------------
		 * Drawing
		 *----------------------------------------*/

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float centerX = getWidth() / 2f;
			float centerY = getHeight() / 2f;

			switch (state) {
				case LOADING:
					canvas.drawText("Loading…", centerX, centerY, textPaint);
					// Loading falls through, so the bar appears as soon as a length is known.
					break;
				case ERROR:
					canvas.drawText(errorMessage != null ? errorMessage : "", centerX, centerY, textPaint);
					// Returns early so an error shows only its message, without the bar.
					return;
				case PLAYING:
					// Pause sign: two bars
					float barWidth = 8 * density;
					float barHeight = 32 * density;
					canvas.drawRect(centerX - 2 * barWidth, centerY - barHeight / 2, centerX - barWidth, centerY + barHeight / 2, iconPaint);
					canvas.drawRect(centerX + barWidth, centerY - barHeight / 2, centerX + 2 * barWidth, centerY + barHeight / 2, iconPaint);
					break;
				case PAUSED:
				case ENDED:
					// Play sign: a triangle pointing right
					float size = 18 * density;
					path.reset();
					path.moveTo(centerX - size * 0.8f, centerY - size);
					path.lineTo(centerX + size, centerY);
					path.lineTo(centerX - size * 0.8f, centerY + size);
					path.close();
					canvas.drawPath(path, iconPaint);
					break;
			}

			if (totalTime <= 0) {
				return;
			}

			float y = barY();
			float half = 2 * density;
			rect.set(barLeft(), y - half, barRight(), y + half);
			canvas.drawRect(rect, trackPaint);

			float startX = timeToX(trimStartTime);
			float endX = timeToX(trimEndTime);
			rect.set(startX, y - half, endX, y + half);
			canvas.drawRect(rect, trimPaint);

			float handleWidth = 6 * density;
			float handleHeight = 14 * density;
			// The start handle sits left of startX and the end handle right of endX, so neither
			// covers the blue part.
			rect.set(startX - handleWidth, y - handleHeight, startX, y + handleHeight);
			canvas.drawRoundRect(rect, 2 * density, 2 * density, handlePaint);
			rect.set(endX, y - handleHeight, endX + handleWidth, y + handleHeight);
			canvas.drawRoundRect(rect, 2 * density, 2 * density, handlePaint);

			canvas.drawCircle(timeToX(currentTime), y, 5 * density, playheadPaint);
		}

		/*------------------------------------------
		 * Touch
		 *----------------------------------------*/

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					drag = pickDrag(x, y);
					// Only a drag pauses playback when the finger goes down; a tap acts on release
					// through onTap.
					if (drag != Drag.TAP && listener != null) {
						listener.onSeekStart();
					}
					// Returning true on ACTION_DOWN is what delivers the rest of the gesture to
					// this view.
					return true;

				case MotionEvent.ACTION_MOVE:
					int time = xToTime(x);
					switch (drag) {
						case START:
							// With an end of 5000 and the finger at 4500, the start becomes
							// min(4500, 4000) = 4000; the playhead follows the dragged handle.
							trimStartTime = Math.max(0, Math.min(time, trimEndTime - MIN_TRIM_LENGTH));
							currentTime = trimStartTime;
							break;
						case END:
							// With a start of 3000 and the finger at 3500, the end becomes
							// max(3500, 4000) = 4000, capped at the length.
							trimEndTime = Math.min(totalTime, Math.max(time, trimStartTime + MIN_TRIM_LENGTH));
							currentTime = trimEndTime;
							break;
						case PLAYHEAD:
							currentTime = Math.max(trimStartTime, Math.min(time, trimEndTime));
							break;
						default:
							// TAP and NONE ignore movement, so a tap whose finger wanders still
							// counts as a tap.
							return true;
					}
					invalidate();
					if (listener != null) {
						listener.onSeekMove(currentTime);
					}
					return true;

				case MotionEvent.ACTION_UP:
					Drag ended = drag;
					// Cleared before onSeekEnd is called, so the activity's setTimes from that
					// callback is not ignored.
					drag = Drag.NONE;
					if (ended == Drag.TAP) {
						onTap();
					} else if (ended != Drag.NONE && listener != null) {
						listener.onSeekEnd(currentTime, trimStartTime, trimEndTime);
					}
					return true;

				case MotionEvent.ACTION_CANCEL:
					// A cancelled drag is committed like a release, using the times reached so
					// far; a cancelled tap does nothing.
					if (drag != Drag.TAP && drag != Drag.NONE && listener != null) {
						drag = Drag.NONE;
						listener.onSeekEnd(currentTime, trimStartTime, trimEndTime);
					}
					drag = Drag.NONE;
					return true;
			}
			return super.onTouchEvent(event);
		}

		/**
		 * What a touch at (x, y) grabs: the nearer handle or the playhead when on the bar (and the
		 * video's length is known), otherwise it is a tap.
		 */
		private Drag pickDrag(float x, float y) {
			// At density 3 this is 72 px, so a touch counts as on the bar within 72 px above or
			// below it.
			float touchRadius = 24 * density;
			if (totalTime <= 0 || state == State.ERROR || Math.abs(y - barY()) > touchRadius) {
				return Drag.TAP;
			}
			float startDistance = Math.abs(x - timeToX(trimStartTime));
			float endDistance = Math.abs(x - timeToX(trimEndTime));
			// With the start handle at x 300, the end handle at 320 and a touch at 315, both are
			// within reach; the middle is 310, so END is chosen.
			if (startDistance <= touchRadius || endDistance <= touchRadius) {
				// Handles close together: the side of the touch picks one
				float middle = (timeToX(trimStartTime) + timeToX(trimEndTime)) / 2;
				return x < middle ? Drag.START : Drag.END;
			}
			// Elsewhere along the bar, with the same reach past its ends, the touch drags the
			// playhead to the finger.
			if (x >= barLeft() - touchRadius && x <= barRight() + touchRadius) {
				return Drag.PLAYHEAD;
			}
			return Drag.TAP;
		}

		private void onTap() {
			if (listener == null || state == State.LOADING || state == State.ERROR) {
				return;
			}
			// With canReplay off, an ended tap goes to onPlayPause, whose startPlayback still
			// restarts from the trim start because the position sits at the end.
			if (state == State.ENDED && canReplay) {
				listener.onReplay();
			} else {
				listener.onPlayPause();
			}
		}
	}
}
