/*
 * Deletes files in the resource folder whose recorded last date is at least 2592000000 ms before
 * the task started, on an AsyncTask background thread. It gets the folder from PlayersActivity,
 * copies the listing into a list and walks it, asking GetSetFileLastModified for each file's date.
 */
package hk.d100;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Remove resources cached in the resource folder that have not been used for a long time
 */
public class UnnecessaryResourcesRemover extends AsyncTask<Void, Void, Void> {
	/*
	 * doInBackground(Params...) Override this method to perform a computation
	 * on a background thread.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		File folder = PlayersActivity.getResourceFolderAsFile();

		Log.e("UnnecessaryResourcesRemover", " folder is " + folder);

		if (folder.isDirectory()) {
			ArrayList<File> files = new ArrayList<File>(
					Arrays.asList(folder.listFiles()));

			Log.e("UnnecessaryResourcesRemover",
			        " files is "
			                + (PlayersActivity.isEmptyOrNull(files) ? "null"
			                        : files.size()));

			// One timestamp taken before the loop is used for every file, so all ages are measured
			// against the same moment.
			long currentTime = System.currentTimeMillis();

			int i = 0;

			// The index advances only when a file is kept, because after a removal the next file
			// shifts into slot i; removing index 0 of three files leaves two, with i still 0.
			while (PlayersActivity.isNotEmptyOrNull(files)
			        && i < files.size()) {

				File f = files.get(i);

				GetSetFileLastModified gslm = new GetSetFileLastModified(f);

				long lastDate = gslm.getLastDate();

				long timeElapsed = currentTime - lastDate;

				// 2592000000 ms is 30 days
				Log.e("UnnecessaryResourcesRemover",
				        "for file " + f.getName() + " currentTime is "
				                + currentTime + " gslm.getLastDate() is "
				                + lastDate + " timeelapsed is " + timeElapsed
				                + "REMOVE_RESOURCES_TIMEOUT is "
				                + 2592000000L
				                + "(timeElapsed >= D100Application.REMOVE_RESOURCES_TIMEOUT) is "
				                + (timeElapsed >= 2592000000L));

				// A file exactly at the threshold age counts as expired.
				if (timeElapsed >= 2592000000L) {
					f.delete();
					files.remove(i);
				} else {

					i++;
				}
			}

		}

		return null;
	}
}
