/*
 * Handles the reply to resendCode: success calls start on the activity's SipService and shows the
 * resent-code message in the clParent view, while errors go to the caller's ResultCallback.
 */
package welsanor.com.d100.verify;

import hk.d100.R;

import java.util.Map;

import network.ApiRequest;

import utils.AppUtils;

public class ResendCodeListener implements ApiRequest.ResponseListener {

  public final VerifyCallbackImpl verifyCallback;
  public final RegisterActivity.VerifyCallback.ResultCallback resultCallback;

  public ResendCodeListener(VerifyCallbackImpl verifyCallback,
                            RegisterActivity.VerifyCallback.ResultCallback resultCallback) {
    this.verifyCallback = verifyCallback;
    this.resultCallback = resultCallback;
  }

  @Override
  public void onResponse(Map<String, String> response) {
    // This is the same start call made when a registration reply lacks SIP credentials, just
    // before the verify page appears.
    verifyCallback.activity.accountStore.start();
    AppUtils.showMessage(verifyCallback.activity.findViewById(R.id.clParent),
      verifyCallback.activity.getString(R.string.code_resend_successful_msg));
  }

  @Override
  public void onError(String error) {
    resultCallback.onFailure(error);
  }

}
