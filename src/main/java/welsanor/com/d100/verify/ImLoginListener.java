/*
 * Handles the reply to verifyAccount. It is not wrapped in ErrorForwardingListener, so an error
 * reaches the ResultCallback without a logout.
 */
package welsanor.com.d100.verify;

import account.AccountStorage;

import java.util.Map;

import network.ApiRequest;

public class ImLoginListener implements ApiRequest.ResponseListener {

  public final VerifyCallbackImpl verifyCallback;
  public final RegisterActivity.VerifyCallback.ResultCallback resultCallback;

  public ImLoginListener(VerifyCallbackImpl verifyCallback,
                         RegisterActivity.VerifyCallback.ResultCallback resultCallback) {
    this.verifyCallback = verifyCallback;
    this.resultCallback = resultCallback;
  }

  @Override
  public void onResponse(Map<String, String> response) {
    final String imUsername = response.get("imUsername");
    final String imPassword = response.get("imPassword");

    AccountStorage.clear(verifyCallback.activity.getApplicationContext());

    // Only the IM credentials change here. No code is set and, unlike ImAccountListener, there is
    // no LoginManager.login call before the activity finishes with RESULT_OK.
    verifyCallback.account.setImUsername(imUsername);
    verifyCallback.account.setImPassword(imPassword);
    AccountStorage.save(verifyCallback.activity.getApplicationContext(),
      verifyCallback.account);

    verifyCallback.activity.setResult(RegisterActivity.RESULT_OK);
    verifyCallback.activity.finish();
  }

  @Override
  public void onError(String error) {
    resultCallback.onFailure(error);
  }

}
