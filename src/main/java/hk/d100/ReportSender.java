/*
 * Collects a report form and its attachments, keeps their combined size in view against MAX_BYTES,
 * and uploads everything in the background. Pictures are decoded, downscaled and re-encoded into
 * new files, and sound is recorded here with MediaRecorder. Videos come either from
 * AndroidVideoCapture, through the static soundFileUri and flag fields read in onResume, or from
 * the system camera through onActivityResult, where the result is copied into a local file. Every
 * added file goes through addAttachment, which updates totalBytes and the gallery;
 * recheckAndDisableSubmit then refreshes the space label, the video preview and the submit button.
 * resetForm deletes the local attachment files.
 */
package hk.d100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Report page (otherViews position 0): email, phone, subject and story, with pictures, a sound
 * recording and videos attached, together at most MAX_BYTES. Submit posts everything as one
 * multipart request to SERVER_TO_USE + "report.php".
 */
public class ReportSender extends Fragment {

	/**
	 * Attachments together may not pass 10 MiB; AndroidVideoCapture caps its file to what is left.
	 */
	public static final int MAX_BYTES = 10 * 1024 * 1024;
	/**
	 * Pictures are downsampled by powers of two until their longer side is at most this many
	 * pixels, then re-encoded.
	 */
	private static final int MAX_PICTURE_SIDE = 1280;
	/**
	 * Longest side, in pixels, of the in-memory preview shown in the gallery.
	 */
	private static final int PREVIEW_SIDE = 192;
	/**
	 * Ten minutes. It is the sound recorder's limit and, divided by 1000, the system camera's
	 * duration limit in seconds.
	 */
	private static final int MAX_RECORDING_MS = 10 * 60 * 1000;
	/**
	 * Request codes that onActivityResult uses to tell the three pickers apart.
	 */
	private static final int PICK_PHOTO = 1, TAKE_PHOTO = 2, CAPTURE_VIDEO = 3;

	/**
	 * The file the last recorder wrote. goForRecorderResult tells onResume to attach it;
	 * unableToRecordVideo tells it to use the system camera instead of AndroidVideoCapture.
	 */
	public static Uri soundFileUri;
	public static boolean goForRecorderResult;
	public static boolean unableToRecordVideo;
	/**
	 * Set each time the page is handed out; the next onCreateView starts an empty form.
	 */
	public static boolean doResetForm;

	/**
	 * Sum of the attached file sizes in bytes. It can exceed MAX_BYTES after an attachment is
	 * added, which disables submit.
	 */
	public int totalBytes;
	/**
	 * True from the press of submit until the upload reports back. It blocks a second upload and
	 * keeps the progress views shown when the view is rebuilt.
	 */
	public boolean hasStartedSending;
	public View submit;
	public Gallery attachments;
	public VideoView videoPreview;

	private View thisActivity;
	private EditText email, phoneNumber, subject, content;
	private TextView availableAttachmentSpace, recordingTime, uploadingCaption;
	private View recordAudio, recordingIndicator, progressBar;
	private GalleryImageAdapter attachmentAdapter;
	/**
	 * Attachments in the order added; the uploader numbers them file1, file2 and so on in this
	 * order.
	 */
	private final ArrayList<AttachmentItem> attachmentItems = new ArrayList<AttachmentItem>();
	/**
	 * previewFile is the video loaded into videoPreview, pendingPhoto is where the camera app is
	 * asked to write, and soundFile is the target of the current or last recording.
	 */
	private File previewFile, pendingPhoto, soundFile;
	private MediaRecorder soundRecorder;
	private long recordingStartedAt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reset runs before inflation, so the new view starts from an empty list and a zero
		// total.
		if (doResetForm) {
			doResetForm = false;
			resetForm();
		}
		// Any failure while inflating returns a blank placeholder view instead of propagating, and
		// the view fields keep their old values.
		try {
			thisActivity = inflater.inflate(R.layout.report_sender, container, false);
		} catch (Throwable t) {
			return new View(getActivity());
		}
		email = (EditText) thisActivity.findViewById(R.id.email);
		phoneNumber = (EditText) thisActivity.findViewById(R.id.phoneNumber);
		subject = (EditText) thisActivity.findViewById(R.id.subject);
		content = (EditText) thisActivity.findViewById(R.id.content);
		availableAttachmentSpace = (TextView) thisActivity.findViewById(R.id.availableAttachmentSpace);
		recordingIndicator = thisActivity.findViewById(R.id.recordingIndicator);
		recordingTime = (TextView) thisActivity.findViewById(R.id.recordingTime);
		recordAudio = thisActivity.findViewById(R.id.recordAudio);
		progressBar = thisActivity.findViewById(R.id.progressBar);
		uploadingCaption = (TextView) thisActivity.findViewById(R.id.uploading_caption);
		submit = thisActivity.findViewById(R.id.submitbtn);
		attachments = (Gallery) thisActivity.findViewById(R.id.attachments);
		videoPreview = (VideoView) thisActivity.findViewById(R.id.video_view);
		videoPreview.setMediaController(new MediaController(getActivity()));
		// Cleared so the first recheck loads the last video into the new VideoView.
		previewFile = null;

		// Every edit rechecks submit, since story text alone can make a report sendable.
		TextWatcher recheckOnChange = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				recheckAndDisableSubmit();
			}
		};
		email.addTextChangedListener(recheckOnChange);
		phoneNumber.addTextChangedListener(recheckOnChange);
		subject.addTextChangedListener(recheckOnChange);
		content.addTextChangedListener(recheckOnChange);

		attachmentAdapter = new GalleryImageAdapter(getActivity(), R.layout.attachment_item,
				R.id.previewSpaceImage, attachmentItems, attachments);
		attachments.setAdapter(attachmentAdapter);

		thisActivity.findViewById(R.id.btnSelectPhoto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAttachmentOptions();
			}
		});
		recordAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button starts and stops recording; stopping attaches what was recorded.
				if (soundRecorder == null) {
					startSoundRecording();
				} else {
					stopSoundRecording(true);
				}
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendReport();
			}
		});

		PlayersActivity.applyFontsToAll(thisActivity);
		thisActivity.findViewById(R.id.schedule).setOnClickListener(
				new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,
						PlayersActivity.instance.rightMenu, false));
		thisActivity.findViewById(R.id.settingsButton).setOnClickListener(
				new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv,
						PlayersActivity.instance.leftMenu, true));
		PlayersActivity.applyOnTouchListenerToAll(thisActivity);

		// Shows the progress views again if the page is rebuilt while an upload is still running.
		showSending(hasStartedSending);
		recheckAndDisableSubmit();
		return thisActivity;
	}

	/**
	 * Picks up what a recorder activity left: a finished video from AndroidVideoCapture, or the
	 * request to fall back to the system camera when it could not record.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Each flag is cleared before it is acted on, so each recorder result is handled once.
		if (goForRecorderResult) {
			goForRecorderResult = false;
			if (soundFileUri != null) {
				addRecordedFile(new File(soundFileUri.getPath()));
			}
		}
		if (unableToRecordVideo) {
			unableToRecordVideo = false;
			startSystemVideoCapture();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the page ends a running recording and keeps it as an attachment.
		stopSoundRecording(true);
	}

	/**
	 * True while anything has been typed, attached or is being recorded, so leaving would lose it.
	 */
	public boolean shouldAskConfirmation() {
		return soundRecorder != null || !attachmentItems.isEmpty()
				|| hasText(email) || hasText(phoneNumber) || hasText(subject) || hasText(content);
	}

	/**
	 * Brings the attachment views and the space left up to date, and enables submit only when there
	 * is a story or an attachment, the attachments fit and nothing is being recorded or sent.
	 */
	public void recheckAndDisableSubmit() {
		if (totalBytes < 0) {
			totalBytes = 0;
		}
		if (thisActivity == null) {
			return;
		}
		Context c = thisActivity.getContext();
		if (availableAttachmentSpace != null) {
			// Shows the space left and the limit in MiB; for example, 3 MiB attached shows 7.0 of
			// 10.0.
			availableAttachmentSpace.setText(c.getString(R.string.report_attachment_space,
					megabytes(MAX_BYTES - totalBytes), megabytes(MAX_BYTES)));
		}
		if (attachments != null) {
			attachments.setVisibility(attachmentItems.isEmpty() ? View.GONE : View.VISIBLE);
		}
		File lastVideo = null;
		// The loop keeps the last video in list order, so the most recently added one is
		// previewed.
		for (AttachmentItem ai : attachmentItems) {
			if (ai.mimeType != null && ai.mimeType.startsWith("video/")) {
				lastVideo = ai.file;
			}
		}
		if (videoPreview != null) {
			if (lastVideo == null) {
				if (previewFile != null) {
					videoPreview.stopPlayback();
				}
				previewFile = null;
				videoPreview.setVisibility(View.GONE);
			} else if (!lastVideo.equals(previewFile)) {
				previewFile = lastVideo;
				videoPreview.setVideoURI(Uri.fromFile(lastVideo));
				videoPreview.setVisibility(View.VISIBLE);
			}
		}
		if (submit != null) {
			// Submit needs story text or at least one attachment, a total within the limit, no
			// running recording and no upload in progress. Email, phone and subject are not
			// required.
			submit.setEnabled(!hasStartedSending && soundRecorder == null
					&& (hasText(content) || !attachmentItems.isEmpty())
					&& totalBytes <= MAX_BYTES);
		}
	}

	private static boolean hasText(TextView t) {
		// Text made only of whitespace counts as empty.
		return t != null && t.getText().toString().trim().length() > 0;
	}

	private static String megabytes(int bytes) {
		// Negative remaining space shows as 0.0, so an over-limit total never prints a negative
		// figure.
		return String.format("%.1f", Math.max(bytes, 0) / (1024f * 1024f));
	}

	/**
	 * Empties the form: attachments and their files, recorder results and the sending state.
	 */
	void resetForm() {
		// A running recording is discarded rather than attached before the list is emptied.
		stopSoundRecording(false);
		// Every attachment file was written by this page through newReportFile, including copies
		// of picked pictures and camera videos, so deleting them here removes only local copies.
		for (AttachmentItem ai : attachmentItems) {
			if (ai.file != null) {
				ai.file.delete();
			}
		}
		attachmentItems.clear();
		totalBytes = 0;
		hasStartedSending = false;
		soundFileUri = null;
		goForRecorderResult = false;
		unableToRecordVideo = false;
		if (email != null) {
			email.setText("");
			phoneNumber.setText("");
			subject.setText("");
			content.setText("");
		}
		if (attachments != null) {
			// Setting the adapter again makes the gallery show the emptied list.
			attachments.setAdapter(attachmentAdapter);
		}
		recheckAndDisableSubmit();
	}

	void showAttachmentOptions() {
		new AlertDialog.Builder(getActivity())
				.setItems(R.array.report_attachment_options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 0 picks a picture, 1 takes a photo, and any other choice records a
						// video.
						if (which == 0) {
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.setType("image/*");
							startForResult(Intent.createChooser(i, getString(R.string.report_select_photo)), PICK_PHOTO);
						} else if (which == 1) {
							// The camera app writes the full-size photo into this file;
							// onActivityResult re-encodes it and then deletes it.
							pendingPhoto = newReportFile("jpg");
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingPhoto));
							startForResult(i, TAKE_PHOTO);
						} else {
							recordVideo();
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * AndroidVideoCapture records into a new file and hands it back through soundFileUri. Once it
	 * has failed on this device (pref_can_use_custom_recorder false) the system camera is used.
	 */
	void recordVideo() {
		if (totalBytes >= MAX_BYTES) {
			toast(R.string.max_file_size_reached);
			return;
		}
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (mPref.getBoolean(getString(R.string.pref_can_use_custom_recorder), true)) {
			Intent i = new Intent(getActivity(), AndroidVideoCapture.class);
			i.putExtra("output", newReportFile("3gp"));
			startActivity(i);
		} else {
			startSystemVideoCapture();
		}
	}

	void startSystemVideoCapture() {
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// The size limit is the space left: with 4 MiB used, that is 6,291,456 bytes. The duration
		// limit is 600 seconds, and quality 0 asks for low quality.
		i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) (MAX_BYTES - totalBytes));
		i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_RECORDING_MS / 1000);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startForResult(i, CAPTURE_VIDEO);
	}

	private void startForResult(Intent i, int requestCode) {
		try {
			// If no app can handle the intent, a toast is shown instead of a crash.
			startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			toast(R.string.report_no_app_for_attachment);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The photo result is judged by the file, not the returned Intent, because with
		// EXTRA_OUTPUT the camera writes to the file and the Intent data may be null. The
		// temporary file is deleted either way, since addPicture writes its own copy.
		if (requestCode == TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK && pendingPhoto != null && pendingPhoto.length() > 0) {
				addPicture(Uri.fromFile(pendingPhoto));
			}
			if (pendingPhoto != null) {
				pendingPhoto.delete();
				pendingPhoto = null;
			}
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			if (requestCode == PICK_PHOTO) {
				addPicture(data.getData());
			} else if (requestCode == CAPTURE_VIDEO) {
				File f = null;
				InputStream is = null;
				OutputStream os = null;
				try {
					ContentResolver cr = getActivity().getContentResolver();
					// The content type picks the extension, which addRecordedFile maps back to
					// video/3gpp or video/mp4; any other type is saved as .mp4.
					f = newReportFile("video/3gpp".equals(cr.getType(data.getData())) ? "3gp" : "mp4");
					is = cr.openInputStream(data.getData());
					os = new FileOutputStream(f);
					IOUtils.copy(is, os);
					os.close();
					is.close();
					// f is cleared once the copy has succeeded, so the catch below never deletes a
					// file that addRecordedFile may already have attached.
					File copied = f;
					f = null;
					addRecordedFile(copied);
				} catch (Throwable t) {
					IOUtils.closeQuietly(os);
					IOUtils.closeQuietly(is);
					if (f != null) {
						f.delete();
					}
					Log.e("ReportSender", "unable to copy the video", t);
					toast(R.string.report_unable_to_attach);
				}
			}
		}
	}

	/**
	 * Attaches the picture at uri as a JPEG no larger than MAX_PICTURE_SIDE on its longer side.
	 */
	void addPicture(Uri uri) {
		try {
			ContentResolver cr = getActivity().getContentResolver();
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels; the stream is
			// opened again for the real decode.
			o.inJustDecodeBounds = true;
			InputStream is = cr.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, o);
			is.close();
			o.inSampleSize = 1;
			// Doubles the sample size until the longer side fits: 4000x3000 goes 4000, 2000, 1000,
			// so it decodes at 1/4, about 1000x750.
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_PICTURE_SIDE) {
				o.inSampleSize *= 2;
			}
			o.inJustDecodeBounds = false;
			is = cr.openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(is, null, o);
			is.close();
			// Input that is not a picture decodes to null and ends in the error toast below.
			if (b == null) {
				throw new IOException("not a picture: " + uri);
			}
			File f = newReportFile("jpg");
			FileOutputStream fos = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.close();
			// The preview is shrunk to at most 192 px on its longer side and never enlarged: a
			// 1000x750 picture gives scale 0.192 and a 192x144 preview.
			float scale = Math.min(1f, PREVIEW_SIDE / (float) Math.max(b.getWidth(), b.getHeight()));
			Bitmap preview = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * scale)),
					Math.max(1, (int) (b.getHeight() * scale)), true);
			addAttachment(f, "image/jpeg", new BitmapDrawable(getResources(), preview));
		} catch (Throwable t) {
			Log.e("ReportSender", "unable to attach the picture", t);
			toast(R.string.report_unable_to_attach);
		}
	}

	/**
	 * Attaches a sound (.m4a) or video (.3gp, .mp4) file; an empty or missing file is dropped.
	 */
	void addRecordedFile(File f) {
		// A missing or zero-length file is deleted and reported instead of attached.
		if (f == null || !f.exists() || f.length() == 0) {
			if (f != null) {
				f.delete();
			}
			toast(R.string.report_unable_to_attach);
			return;
		}
		String name = f.getName().toLowerCase();
		// The type follows the extension only: .m4a is sound, .mp4 is MP4 video, and any other
		// name is treated as 3GPP video.
		if (name.endsWith(".m4a")) {
			addAttachment(f, "audio/mp4", getResources().getDrawable(android.R.drawable.ic_btn_speak_now));
		} else {
			Drawable image = null;
			try {
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(),
						MediaStore.Images.Thumbnails.MINI_KIND);
				if (thumb != null) {
					image = new BitmapDrawable(getResources(), thumb);
				}
			} catch (Throwable t) {
			}
			// Without a thumbnail, a stock play icon is shown.
			if (image == null) {
				image = getResources().getDrawable(android.R.drawable.ic_media_play);
			}
			addAttachment(f, name.endsWith(".mp4") ? "video/mp4" : "video/3gpp", image);
		}
	}

	void addAttachment(File f, String mimeType, Drawable image) {
		AttachmentItem ai = new AttachmentItem();
		ai.file = f;
		ai.mimeType = mimeType;
		ai.image = image;
		attachmentItems.add(ai);
		// A total above the limit still keeps the attachment, but it shows a toast and the recheck
		// disables submit.
		totalBytes += (int) f.length();
		if (attachments != null) {
			attachments.setAdapter(attachmentAdapter);
			// Selects the newest attachment so it is shown in the gallery.
			attachments.setSelection(attachmentItems.size() - 1);
		}
		if (totalBytes > MAX_BYTES) {
			toast(R.string.max_file_size_reached);
		}
		recheckAndDisableSubmit();
	}

	/**
	 * A new file under D100/Reports on external storage, or in the cache when that is not
	 * writable.
	 */
	File newReportFile(String extension) {
		File directory = new File(new File(Environment.getExternalStorageDirectory(), "D100"), "Reports");
		// Falls back to the app cache only when the directory neither exists nor can be created;
		// file names use the current time in milliseconds.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			directory = getActivity().getCacheDir();
		}
		return new File(directory, "report_" + System.currentTimeMillis() + "." + extension);
	}

	void startSoundRecording() {
		if (totalBytes >= MAX_BYTES) {
			toast(R.string.max_file_size_reached);
			return;
		}
		soundFile = newReportFile("m4a");
		MediaRecorder r = new MediaRecorder();
		try {
			// Source, format, encoder, output file, limits, prepare and start are set in the order
			// MediaRecorder's state machine requires.
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			r.setOutputFile(soundFile.getAbsolutePath());
			r.setMaxDuration(MAX_RECORDING_MS);
			// Caps the recording to the space left, so a finished sound fits within what remains.
			r.setMaxFileSize(MAX_BYTES - totalBytes);
			r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Either limit stops the recording and keeps what was recorded.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
							|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						toast(R.string.max_file_size_reached);
						stopSoundRecording(true);
					}
				}
			});
			r.prepare();
			r.start();
		} catch (Throwable t) {
			Log.e("ReportSender", "unable to record sound", t);
			// On any setup failure the recorder is released and its file removed, leaving
			// soundRecorder null.
			r.release();
			soundFile.delete();
			toast(R.string.report_unable_to_record_sound);
			return;
		}
		// Stored only after start succeeded, so stopSoundRecording only ever sees a started
		// recorder.
		soundRecorder = r;
		recordingStartedAt = SystemClock.elapsedRealtime();
		if (recordingIndicator != null) {
			recordingIndicator.setVisibility(View.VISIBLE);
			((Button) recordAudio).setText(R.string.report_stop_recording_sound);
			// Runs once now and then reposts itself every second while soundRecorder is set.
			recordingTicker.run();
		}
		recheckAndDisableSubmit();
	}

	private final Runnable recordingTicker = new Runnable() {
		public void run() {
			if (soundRecorder != null && recordingTime != null) {
				// Elapsed time on the monotonic clock: 75 s shows as 01:15.
				long seconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000;
				recordingTime.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
				recordingTime.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Ends a running sound recording; with attach it becomes an attachment, otherwise its file is
	 * deleted.
	 */
	void stopSoundRecording(boolean attach) {
		MediaRecorder r = soundRecorder;
		if (r == null) {
			return;
		}
		// Cleared before stopping, so a later call, such as from onPause after a limit callback,
		// returns at once.
		soundRecorder = null;
		boolean recorded = true;
		try {
			r.stop();
		} catch (Throwable t) {
			// stop() throws when nothing was recorded yet.
			recorded = false;
		}
		r.release();
		if (recordingIndicator != null) {
			// Removes the pending tick so the timer display stops with the recording.
			recordingTime.removeCallbacks(recordingTicker);
			recordingIndicator.setVisibility(View.GONE);
			((Button) recordAudio).setText(R.string.report_record_sound);
		}
		if (recorded && attach) {
			soundFileUri = Uri.fromFile(soundFile);
			addRecordedFile(soundFile);
		} else {
			// The file of a discarded or empty recording is deleted.
			soundFile.delete();
			recheckAndDisableSubmit();
		}
	}

	private void toast(int resId) {
		// Callbacks can arrive after the page is detached; then no toast is shown.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
		}
	}

	private void showSending(boolean sending) {
		if (progressBar != null) {
			progressBar.setVisibility(sending ? View.VISIBLE : View.GONE);
			uploadingCaption.setVisibility(sending ? View.VISIBLE : View.GONE);
		}
	}

	void sendReport() {
		// A second press while sending, or a press on a detached page, does nothing.
		if (hasStartedSending || getActivity() == null) {
			return;
		}
		hasStartedSending = true;
		showSending(true);
		recheckAndDisableSubmit();
		ReportUploader uploader = new ReportUploader(getActivity().getApplicationContext(),
				email.getText().toString(), phoneNumber.getText().toString(),
				subject.getText().toString(), content.getText().toString(),
				new ArrayList<AttachmentItem>(attachmentItems));
		// From API 11, plain execute() runs tasks one after another, so the thread pool is
		// requested instead.
		if (Build.VERSION.SDK_INT >= 11) {
			uploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			uploader.execute();
		}
	}

	/**
	 * Posts the report as multipart/form-data: text parts email, phone, subject, content, device
	 * and os, then the attachments as file1, file2, ... A 200 answer means it was received.
	 */
	class ReportUploader extends AsyncTask<Void, Void, Boolean> {

		final Context appContext;
		final String email, phone, subject, content;
		final ArrayList<AttachmentItem> files;

		ReportUploader(Context appContext, String email, String phone, String subject,
				String content, ArrayList<AttachmentItem> files) {
			this.appContext = appContext;
			this.email = email;
			this.phone = phone;
			this.subject = subject;
			this.content = content;
			this.files = files;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpParams httpParams = new BasicHttpParams();
			// 15 s to connect and 60 s without data while reading.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(D100Application.SERVER_TO_USE + "report.php");
			try {
				ContentType text = ContentType.create("text/plain", "UTF-8");
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("email", new StringBody(email, text));
				entity.addPart("phone", new StringBody(phone, text));
				entity.addPart("subject", new StringBody(subject, text));
				entity.addPart("content", new StringBody(content, text));
				entity.addPart("device", new StringBody(Build.MANUFACTURER + " " + Build.MODEL, text));
				entity.addPart("os", new StringBody("Android " + Build.VERSION.RELEASE, text));
				// Parts are numbered from 1 in attachment order: the third attachment is sent as
				// file3, with its own file name and MIME type.
				for (int i = 0; i < files.size(); i++) {
					AttachmentItem ai = files.get(i);
					entity.addPart("file" + (i + 1),
							new FileBody(ai.file, ContentType.create(ai.mimeType), ai.file.getName()));
				}
				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				Log.e("ReportSender", "report.php answered " + status);
				// Only status 200 counts as sent; any other status or exception reports failure.
				return status == HttpStatus.SC_OK;
			} catch (Throwable t) {
				Log.e("ReportSender", "unable to send the report", t);
				return false;
			} finally {
				// Shutting down the connection manager releases the connection on both the success
				// and failure paths.
				httpclient.getConnectionManager().shutdown();
			}
		}

		/**
		 * A sent report empties the form; a failed one can be submitted again.
		 */
		@Override
		protected void onPostExecute(Boolean sent) {
			// The application context keeps the toast working even if the fragment is no longer
			// attached.
			Toast.makeText(appContext, sent ? R.string.report_sent : R.string.report_sending_failed,
					Toast.LENGTH_LONG).show();
			showSending(false);
			if (sent) {
				// resetForm also deletes the local attachment files once they have been sent.
				resetForm();
			} else {
				hasStartedSending = false;
				recheckAndDisableSubmit();
			}
		}
	}
}
