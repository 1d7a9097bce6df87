/*
 * Wraps every listener that VerifyCallbackImpl.sendRequest uses: responses go to the delegate when
 * one is set, while any error first logs the user out and then forwards a non-null message.
 */
package welsanor.com.d100.verify;

import java.util.Map;

import login.LoginManager;

import network.ApiRequest;

public class ErrorForwardingListener implements ApiRequest.ResponseListener {

  public final VerifyCallbackImpl verifyCallback;

  public final ApiRequest.ResponseListener delegate;

  public ErrorForwardingListener(VerifyCallbackImpl verifyCallback,
                                 ApiRequest.ResponseListener delegate) {
    this.verifyCallback = verifyCallback;
    this.delegate = delegate;
  }

  @Override
  public void onResponse(Map<String, String> response) {
    if (delegate != null) {
      delegate.onResponse(response);
    }
  }

  @Override
  public void onError(String error) {
    LoginManager.logout(verifyCallback.activity.getApplicationContext());

    // A null error still logs out but is not forwarded.
    if (error != null) {
      delegate.onError(error);
    }
  }

}
