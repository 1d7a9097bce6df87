/*
 * Shows a live camera preview and records video with microphone audio into the File passed as the
 * launching intent's "output" extra. onCreate configures the MediaRecorder, and surfaceCreated
 * opens the camera and starts its preview. The record button or the camera key toggles between
 * startRecording and stopRecording. Starting prepares and starts the recorder and launches a
 * TimeNoterThread, which counts the shared hour, minute and second fields and posts the elapsed
 * time to the UI. Stopping, the back key, onPause and the size or duration limit release the
 * recorder and camera and finish the activity; stopRecording also publishes the file Uri through
 * static ReportSender fields.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidVideoCapture extends Activity implements
		SurfaceHolder.Callback, MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {

	/**
	 * Log tag for the recorder's error and info messages and for failures.
	 */
	public static final String TAG = "Android Video Capture";
	SurfaceHolder surfaceHolder;
	MediaRecorder mediaRecorder;
	Camera camera;
	View recordButton;
	/**
	 * Read by the record listener, the camera key, the back key, the switch listener and onPause
	 * to choose between stopping, starting or just releasing.
	 */
	boolean recording;
	/**
	 * Used as the recorder's output path and, in stopRecording, to build the Uri given to
	 * ReportSender.
	 */
	File fileName;
	/**
	 * A fresh thread is created on each successful start; stopRecording and onDestroy stop it
	 * through its flag.
	 */
	TimeNoterThread timeNoter;
	TextView timeCounter;
	AudioManager audioManager;
	private TextView recLabel;
	/**
	 * Torch toggling works only while the back camera is open; the view's selected state records
	 * whether the torch is on, so each click flips between torch and off.
	 */
	View.OnClickListener flashButtonOnTouchListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (currentCamera == CAMERA_BACK && camera != null) {
				Parameters p = camera.getParameters();
				if (!v.isSelected()) {
					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					v.setSelected(true);
				} else {
					p.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
					v.setSelected(false);
				}
			}
		}
	};

	
	/**
	 * One button serves both actions, chosen by the recording flag.
	 */
	private View.OnClickListener recordButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
		}
	};

	// Camera IDs
	private static final int CAMERA_BACK = 0;
	private static final int CAMERA_FRONT = 1;
	/**
	 * Index of the open camera; getNextCamera passes it straight to Camera.open, so CAMERA_BACK
	 * and CAMERA_FRONT double as camera ids.
	 */
	int currentCamera = CAMERA_BACK;
	private View switchButton;
	/**
	 * Defaults to 1 and keeps that value if Camera.getNumberOfCameras throws.
	 */
	int camNo;
	/**
	 * Opened only by initializeRecording and closed in stopRecording, after the recorder has
	 * stopped writing to its descriptor.
	 */
	private FileOutputStream fos;

	// On switch camera pressed from the UI. Release the camera, switch to
	// another one. For phones with only one camera, hide the switch button.
	@SuppressLint("NewApi")
	private View.OnClickListener switchCameraOnClickListener = new View.OnClickListener() {
		// Clicks are ignored while recording, since the recorder holds the camera.
		public void onClick(View v) {

			// Can only switch if not recording.
			if (!recording) {
				try {
					int maxNo;
					// API levels below 9 lack Camera.getNumberOfCameras, so one camera is assumed.
					if (Build.VERSION.SDK_INT < 9) {
						maxNo = 1;
					} else {
						maxNo = Camera.getNumberOfCameras();
					}

					if (maxNo > 1) {
						try {
							// A camera must be released before another can be opened.
							camera.stopPreview();
							camera.release();

							// getNextCamera advances currentCamera first, so the branch below
							// configures the recorder for the camera just opened; with two
							// cameras, 0 becomes 1 and the front path runs.
							camera = Camera.open(getNextCamera());
							camera.setPreviewDisplay(surfaceHolder);
							camera.startPreview();
							Log.e("I'm resetting the media recorder", "ok");
							Log.e("I'm resetting the media recorder", "ok");
							Log.e("I'm resetting the media recorder", "ok");
							Log.e("I'm resetting the media recorder", "ok");
							Log.e("I'm resetting the media recorder", "ok");
							Log.e("I'm resetting the media recorder", "ok");

							// Returns the recorder to its initial state so it can be configured
							// again.
							mediaRecorder.reset();

							if (currentCamera == CAMERA_BACK) {
								Log.e("I'm resetting the media recorder for back",
										"ok");
								// The back path reuses this recorder; the front path replaces it
								// with a new one that has the camera attached.
								initMediaRecorder();
							} else {
								Log.e("I'm resetting the media recorder for front",
										"ok");
								initMediaRecorderFront();
							}

						} catch (Exception ex) {
							Log.e(TAG, "Camera switch failed", ex);
							finish();
						}
					} else {
						// With one camera there is nothing to switch to, so the button is hidden.
						switchButton.setVisibility(View.INVISIBLE);
					}
				} catch (Throwable t) {
				}
			}
		}
	};

	/**
	 * Shared between the timer thread, which writes them, and updateTimerText plus its posted
	 * Runnable, which read them.
	 */
	int currentHour = 0;
	int currentMins = 0;;
	int currentSeconds = 0;

	class TimeNoterThread extends Thread {

		/**
		 * Volatile so a stopTimer call from the UI thread is seen by the loop in run.
		 */
		volatile boolean stopTimer = false;

		public void stopTimer() {
			stopTimer = true;
		}

		/**
		 * Resets the counters and shows 00:00, then about once a second adds one second with
		 * carries; for example 0:59:59 becomes 1:00:00 once seconds and minutes both reach 60.
		 */
		public void run() {

			// Loop here...
			currentMins = 0;
			currentSeconds = 0;
			currentHour = 0;
			stopTimer = false;
			updateTimerText();
			while (!stopTimer) {
				try {
					// An interrupted sleep is ignored; the loop ends only through the stopTimer
					// flag.
					sleep(1000);
				} catch (Throwable t) {
				}
				currentSeconds++;
				if (currentSeconds == 60) {
					currentMins++;
					currentSeconds = 0;
				}
				if (currentMins == 60) {
					currentHour++;
					currentMins = 0;
				}
				updateTimerText();

			}
		}
	};

	/**
	 * Pads each field to two digits, so 5 becomes "05" while 12 stays "12".
	 */
	void updateTimerText() {

		String hourText;
		String minText;
		String secondsText;

		if (("" + currentHour).length() < 2) {
			hourText = "0" + currentHour;
		} else {
			hourText = "" + currentHour;
		}

		if (("" + currentMins).length() < 2) {
			minText = "0" + currentMins;
		} else {
			minText = "" + currentMins;
		}

		if (("" + currentSeconds).length() < 2) {
			secondsText = "0" + currentSeconds;
		} else {
			secondsText = "" + currentSeconds;
		}

		final String hours = hourText;
		final String mins = minText;
		final String secText = secondsText;

		// TextView changes must run on the UI thread, so the text is posted; hours appear only
		// once currentHour is above 0, giving "01:02:03" instead of "02:03".
		timeCounter.post(new Runnable() {
			public void run() {
				if (currentHour > 0) {
					timeCounter.setText(hours + ":" + mins + ":" + secText);
				} else {
					timeCounter.setText(mins + ":" + secText);
				}

			}
		});

	}

	@Override
	public void onError(MediaRecorder arg0, int what, int extra) {
		// Errors are only logged; recording state is left unchanged.
		Log.e(TAG, "Error received in media recorder: " + what + ", " + extra);
	}

	public void onDestroy() {
		super.onDestroy();

		// Gives up the audio focus requested in onCreate.
		audioManager.abandonAudioFocus(null);

		// Ends the timer so it stops posting to the view.
		if (timeNoter != null) {
			timeNoter.stopTimer();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Gains focus on the voice call stream for the whole life of the activity.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
				AudioManager.AUDIOFOCUS_GAIN);

		// Init vars
		recording = false;
		currentCamera = CAMERA_BACK;

		// Create our MediaRecorder to be used later
		mediaRecorder = new MediaRecorder();
		camNo = 1;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		try {
			// Catching Throwable keeps camNo at 1 where this method is unavailable.
			camNo = Camera.getNumberOfCameras();
		} catch (Throwable t) {
		}

		// Get output file
		this.fileName = (File) getIntent().getExtras().get("output");

		Log.e("filename is ", " " + fileName);

		// Needs fileName already set, since it reads the file's absolute path.
		initMediaRecorder();

		setContentView(R.layout.video_recording);

		timeCounter = (TextView) findViewById(R.id.recordingTime);
		timeCounter.setText("00:00");

		// Get a surface
		SurfaceView myVideoView = (SurfaceView) findViewById(R.id.videoview);
		surfaceHolder = myVideoView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are the surface type required for camera preview on older Android versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		recordButton = findViewById(R.id.mybutton);
		recordButton.setOnClickListener(recordButtonOnClickListener);

		switchButton = findViewById(R.id.switchButton);
		switchButton.setOnClickListener(switchCameraOnClickListener);
		findViewById(R.id.flashButton).setOnClickListener(flashButtonOnTouchListener);

		// Use to disable camera flipping on older devices.
		if (camNo < 2) {
			// Fewer than two cameras leave nothing to switch to.
			switchButton.setVisibility(View.INVISIBLE);
		}

		PlayersActivity.applyFontsToAll(findViewById(android.R.id.content));
		recLabel = (TextView) findViewById(R.id.rec_label);
	}

	/**
	 * stop can throw a RuntimeException, for example when almost nothing was recorded; that is
	 * only logged, so releasing the recorder and camera, publishing the file and finishing always
	 * go ahead.
	 */
	public void stopRecording() {
		Log.e("I'm stopping recording", "ok");
		recording = false;
		try {
			mediaRecorder.stop(); // stop the recording
		} catch (RuntimeException e) {
			Log.e(TAG, "Stopping the media recorder failed", e);
		}
		mediaRecorder.release(); // release the MediaRecorder object
		camera.release();
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The file Uri and a flag are handed to ReportSender through static fields.
		ReportSender.soundFileUri = Uri.fromFile(fileName);
		ReportSender.goForRecorderResult = true;

		if (timeNoter != null) {
			timeNoter.stopTimer();
		}
		finish();
	}

	/**
	 * prepareMediaRecorder may release the camera first; the recording flag is set only after
	 * start succeeds, and any failure persists a preference, raises
	 * ReportSender.unableToRecordVideo, releases everything and finishes.
	 */
	public void startRecording() {
		prepareMediaRecorder();
		try {
			mediaRecorder.start();
			switchButton.setEnabled(false);
			findViewById(R.id.flashButton).setEnabled(false);
			((ImageButton) recordButton).setImageResource(R.drawable.report_stop_record_video);
			recLabel.setText(getString(R.string.stop));
			timeNoter = new TimeNoterThread();
			timeNoter.start();
		} catch (Throwable t) {
			Toast.makeText(this, getString(R.string.problem_occured_video_recording),
					Toast.LENGTH_LONG).show();
			SharedPreferences mPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			/* Saves user preference */
			SharedPreferences.Editor e = mPref.edit();
			// Stores false so the custom recorder is marked as unusable.
			e.putBoolean(getString(R.string.pref_can_use_custom_recorder), false);
			e.commit();
			ReportSender.unableToRecordVideo = true;
			if (camera != null) {
				camera.release();
			}
			mediaRecorder.release();			
			finish();
			return;
		}
		recording = true; // Set the recording state to TRUE
		recordButton.setSelected(true);

	}

	/* Listen for hardware buttons */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("In onkeydown", " keycode is " + keyCode);
		// Back stops a recording, which finishes the activity, or else releases the camera;
		// returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			// Recording?
			if (recording) {
				stopRecording();
			} else {
				camera.release();
			}
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
		}
		// False lets the system handle the key as well, including the camera key after toggling.
		return false;
	}

	/**
	 * Stops recording if the application state changes.
	 */
	public void onPause() {
		// The activity always finishes when paused, releasing what it holds either through
		// stopRecording or directly.
		super.onPause();

		if (recording) {
			// Stop the recording
			stopRecording();
		} else {
			if (camera != null) {
				camera.release();
			}
			mediaRecorder.release();
		}
		finish();
	}

	// Used to switch cameras
	public int getNextCamera() {
		// Advances the index and wraps past the camera count; with two cameras, 1 becomes 2 and
		// then 0. If the count cannot be read, 0 is used.
		currentCamera++;
		
		try{
		if (currentCamera >= Camera.getNumberOfCameras()) {
			currentCamera = 0;
		}
		} catch (Throwable t){
			currentCamera = 0;
		}
		return currentCamera;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("Surface created", "ok");
		try {
			// Open camera
			camera = Camera.open();
			if (camera == null) {
				try {
					for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
						camera = Camera.open(i);
						if (camera != null) {
							break;
						}
					}
				} catch (Throwable t) {
					finish();
					return;
				}
			}
			
			// Get parameters
			Camera.Parameters params = camera.getParameters();
			params.getMaxZoom();
			if (params.isZoomSupported()) {
				params.setZoom(0);
			}

			// Set preview for surface to use
			camera.setPreviewDisplay(surfaceHolder);

			// Start the preview
			camera.startPreview();
		} catch (Throwable t) {
			// Same failure handling as startRecording: release, persist the preference, flag
			// ReportSender and finish.
			if (camera != null) {
				camera.release();
			}
			Toast.makeText(this, getString(R.string.problem_occured_video_recording),
					Toast.LENGTH_LONG).show();
			SharedPreferences mPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			/* Saves user preference */
			SharedPreferences.Editor e = mPref.edit();
			e.putBoolean(getString(R.string.pref_can_use_custom_recorder), false);
			e.commit();
			ReportSender.unableToRecordVideo = true;			
			mediaRecorder.release();
			finish();

		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

	/**
	 * Picks the supported preview size with the largest area that fits within width and height, or
	 * null if none fits; for 800x600 limits, 800x480 (384000) beats 640x480 (307200) and 1280x720
	 * is skipped.
	 */
	private Size getBestPreviewSize(int width, int height, Camera.Parameters p) {
		Size result = null;
		for (Size size : p.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) {

						result = size;
					}
				}
			}
		}
		return (result);
	}

	@Override
	public void onInfo(MediaRecorder arg0, int what, int extra) {
		Log.e(TAG, "Info received from media recorder: " + what + ", " + extra);

		// Triggered when the maximum duration or file size is reached
		if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what
				|| MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {

			// Notification
			Toast.makeText(this,
					getString(R.string.max_file_size_reached),
					Toast.LENGTH_LONG).show();

			// Stop the recording
			stopRecording();
		}
	}

	/**
	 * MediaRecorder requires sources before the output format and the format before encoders and
	 * the output file, or it throws IllegalStateException. Length is capped at 60*10*1000 = 600000
	 * ms.
	 */
	private void initMediaRecorder() {
		// Set options for MediaRecorder
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setOutputFile(this.fileName.getAbsolutePath());
		mediaRecorder.setVideoSize(640, 480);
		mediaRecorder.setMaxDuration(60 * 10 * 1000); // 10 minutes

		// The size limit shrinks by any bytes already counted by reportSenderFragment; with
		// totalBytes of 2000000, the cap is MAX_BYTES minus 2000000.
		int bytesTaken = 0;
		
		if (PlayersActivity.instance != null
				&& PlayersActivity.instance.reportSenderFragment != null) {
			if (PlayersActivity.instance.reportSenderFragment.totalBytes > 0) {
				bytesTaken = PlayersActivity.instance.reportSenderFragment.totalBytes;
			}
		}

		mediaRecorder.setMaxFileSize(ReportSender.MAX_BYTES - bytesTaken);
		
		// Optional settings, applied only where the recorder offers them
		Method[] methods = mediaRecorder.getClass().getMethods();
		for (Method m : methods) {
		    try {
		        if (m.getName().equals("setAudioChannels")){
		            m.invoke(mediaRecorder, 1);
		        } else if (m.getName().equals("setAudioEncodingBitRate")){
		            m.invoke(mediaRecorder,12200);
		        } else if (m.getName().equals("setVideoEncodingBitRate")){
		            m.invoke(mediaRecorder,3000000);
		        } else if (m.getName().equals("setAudioSamplingRate")){
		            m.invoke(mediaRecorder,8000);
		        }  else if (m.getName().equals("setVideoFrameRate")){
		            m.invoke(mediaRecorder,30);
		        }
		    } catch (IllegalArgumentException e) {
		        e.printStackTrace();
		    } catch (IllegalAccessException e) {
		        e.printStackTrace();
		    } catch (InvocationTargetException e) {
		        e.printStackTrace();
		    }
		}


	}
	
	/**
	 * Replaces the recorder with a new one bound to the open camera, using MPEG-4 SP at 320x240
	 * and 15 fps, with the same duration and size limits.
	 */
	private void initMediaRecorderFront() {
		Log.e("I'm in mediarecorder reset for front about to reset", "ok");
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = new MediaRecorder();
		// Set options for MediaRecorder
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		// setCamera needs an unlocked camera, so access is handed to the recorder here.
		camera.lock();           
	    camera.unlock();
	    mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		mediaRecorder.setOutputFile(this.fileName.getAbsolutePath());
		mediaRecorder.setMaxDuration(60 * 10* 1000); // 10 minutes
		mediaRecorder.setVideoSize(320, 240);
		Log.e("I have set the video size", "ok");
		
		// Record 15 fps
		mediaRecorder.setVideoFrameRate(15);
		Log.e("I have set the video frame rate", "ok");
		
				int bytesTaken = 0;
				if (PlayersActivity.instance != null
						&& PlayersActivity.instance.reportSenderFragment != null) {
					if (PlayersActivity.instance.reportSenderFragment.totalBytes > 0) {
						bytesTaken = PlayersActivity.instance.reportSenderFragment.totalBytes;
					}
				}
				
				
				// Same size budget as the back-camera configuration.
				mediaRecorder.setMaxFileSize(ReportSender.MAX_BYTES - bytesTaken);

	}

	/**
	 * Except for the front camera on a multi-camera device, the preview is stopped and the camera
	 * released so the recorder, configured without setCamera, can open it itself. Prepare failures
	 * are only printed, so the later start fails and startRecording handles it.
	 */
	private void prepareMediaRecorder() {
		if (camera != null) {
			// camNo 2 with currentCamera 1 keeps the camera; camNo 1 always releases it.
			if (!(camNo > 1 && currentCamera == CAMERA_FRONT)) {
				Log.e("stopping preview of c", "ok");
				camera.stopPreview();
				camera.release();
			}
		}
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// preparation method for the media recorder
	public void initializeRecording() {

		// The back camera is released and reopened through getNextCamera, which advances the
		// index; the recorder then uses the high-quality profile, overridden to 640x480 at 15 fps,
		// and writes through a file descriptor.
		if (camera != null && this.currentCamera == CAMERA_BACK) {
			camera.release();
			camera = null;
		}

		if (camera == null) {

			camera = Camera.open(getNextCamera());
			// Rotates the preview display by 90 degrees.
			camera.setDisplayOrientation(90);
		}

		// unlock camera so MediaRecorder can use it
		camera.unlock();

		if (mediaRecorder != null) {

			mediaRecorder.release();
			mediaRecorder.reset();
		}
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);

		// use camera as the source for video
		mediaRecorder.setCamera(camera);

		// set audio recording source
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// set video recording source
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// set the CamcorderProfile to the desired value
		mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

		// Get video file path
		String path = fileName.getAbsolutePath();

		Log.i(TAG, "Video file to use: " + path);
		File videoFile = new File(path);
		File directory = videoFile.getParentFile();

		// If the path to the file does not exist - attempt to create it, and
		// log if that fails
		if (!directory.exists()) {
			// A failed mkdirs is only logged, and writing the file is still attempted.
			if (!directory.mkdirs()) { // directory creation has failed

				try {
					throw new IOException("Path to file could not be created. "
							+ directory.getAbsolutePath());
				} catch (IOException e) {

					Log.e(TAG,
							"Directory could not be created. " + e.toString());
				}
			}
		}

		// Verify if file exists, then delete it
		if (videoFile.exists()) {
			// Deleting and then recreating the file makes each recording start from an empty file.
			videoFile.delete();
		}

		// Write the path for the video file to be saved
		try {
			if (mediaRecorder != null) {

				videoFile.createNewFile();

				// The stream stays open in the field because the recorder writes through its
				// descriptor until stopRecording closes it.
				fos = new FileOutputStream(path);

				FileDescriptor fd = fos.getFD();

				// set output file name
				mediaRecorder.setOutputFile(fd);
				mediaRecorder.setVideoSize(640, 480);

				// Record 15 fps
				mediaRecorder.setVideoFrameRate(15);
				mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			}
		} catch (IllegalStateException e) {
			Log.e("ls", e.toString(), e);
		} catch (IOException e) {
			Log.e("ls", e.toString(), e);
		}
	}

}
