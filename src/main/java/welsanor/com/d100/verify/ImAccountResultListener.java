/*
 * Ends RegisterActivity once the login started by ImAccountListener completes: success returns
 * RESULT_OK and failure RESULT_CANCELED, and both finish the activity and call stop on its
 * SipService.
 */
package welsanor.com.d100.verify;

import login.LoginManager;

public class ImAccountResultListener implements LoginManager.LoginCallback {

  public final ImAccountListener listener;

  public ImAccountResultListener(ImAccountListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSuccess(String message) {
    listener.verifyCallback.activity.setResult(RegisterActivity.RESULT_OK);
    listener.verifyCallback.activity.finish();
    listener.verifyCallback.activity.accountStore.stop();
  }

  @Override
  public void onFailure() {
    listener.verifyCallback.activity.setResult(RegisterActivity.RESULT_CANCELED);
    listener.verifyCallback.activity.finish();
    listener.verifyCallback.activity.accountStore.stop();
  }

}
