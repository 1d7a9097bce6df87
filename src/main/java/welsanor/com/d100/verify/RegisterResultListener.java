/*
 * Finishes RegisterActivity after the login started by SipRegisterListener, with RESULT_OK on
 * success and RESULT_CANCELED on failure. Unlike ImAccountResultListener it does not call stop on
 * accountStore.
 */
package welsanor.com.d100.verify;

import login.LoginManager;

public class RegisterResultListener implements
  LoginManager.LoginCallback {

  public final SipRegisterListener listener;

  public RegisterResultListener(
    SipRegisterListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSuccess(String message) {
    listener.verifyCallback.activity.setResult(RegisterActivity.RESULT_OK);
    listener.verifyCallback.activity.finish();
  }

  @Override
  public void onFailure() {
    listener.verifyCallback.activity.setResult(RegisterActivity.RESULT_CANCELED);
    listener.verifyCallback.activity.finish();
  }

}
