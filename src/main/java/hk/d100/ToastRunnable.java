/*
 * Runnable that shows a long toast with the given message. It does nothing when the activity is
 * gone or the message is empty.
 */
package hk.d100;

import android.widget.Toast;

class ToastRunnable implements Runnable {

	String msg;

	ToastRunnable(String msg) {
		this.msg = msg;
	}

	@Override
	public void run() {
		if (PlayersActivity.instance != null) {
			if (PlayersActivity.isNotEmptyOrNull(this.msg)) {
				Toast.makeText(PlayersActivity.instance, this.msg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
