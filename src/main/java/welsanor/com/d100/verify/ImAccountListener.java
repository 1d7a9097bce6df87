/*
 * Handles the server reply to a code sent by verifyCode. On success it replaces the stored account
 * data with the shared account, now carrying the code and the returned IM credentials, and then
 * logs in. ImAccountResultListener does the finishing. Errors go to the caller's ResultCallback.
 */
package welsanor.com.d100.verify;

import account.AccountStorage;

import java.util.Map;

import login.LoginManager;

import network.ApiRequest;

public class ImAccountListener implements ApiRequest.ResponseListener {

  public final VerifyCallbackImpl verifyCallback;
  public final String code;
  public final RegisterActivity.VerifyCallback.ResultCallback resultCallback;

  public ImAccountListener(VerifyCallbackImpl verifyCallback, String code,
                           RegisterActivity.VerifyCallback.ResultCallback resultCallback) {
    this.verifyCallback = verifyCallback;
    this.code = code;
    this.resultCallback = resultCallback;
  }

  @Override
  public void onResponse(Map<String, String> response) {
    final String imUsername = response.get("imUsername");
    final String imPassword = response.get("imPassword");

    AccountStorage.clear(verifyCallback.activity.getApplicationContext());

    verifyCallback.account.setCode(code);
    verifyCallback.account.setImUsername(imUsername);
    verifyCallback.account.setImPassword(imPassword);
    AccountStorage.save(verifyCallback.activity.getApplicationContext(),
      verifyCallback.account);

    // The activity stays open until the login result reaches ImAccountResultListener.
    LoginManager.login(verifyCallback.activity.getApplicationContext(), true, new ImAccountResultListener(this));
  }

  @Override
  public void onError(String error) {
    resultCallback.onFailure(error);
  }

}
