/*
 * Carries out the verify steps by sending a RegistrationRequest with the shared account's profile
 * fields and passing each reply to a listener for that step. registerSip and verifyAccount set
 * account, while verifyCode and resendCode reuse it, so one of the first two must run before them.
 */
package welsanor.com.d100.verify;

import account.Account;

import network.ApiRequest;

import request.RegistrationRequest;

public class VerifyCallbackImpl implements RegisterActivity.VerifyCallback {

  public final RegisterActivity activity;

  public Account account;

  public VerifyCallbackImpl(RegisterActivity activity) {
    this.activity = activity;
  }

  @Override
  public void registerSip(Account account,
                          ResultCallback listener) {
    this.account = account;
    // registerSip and resendCode send the same request with action 0; only the listener differs.
    sendRequest("", new SipRegisterListener(
      this, listener));
  }

  @Override
  public void verifyCode(String code, ResultCallback callback) {
    sendRequest(code, new ImAccountListener(this, code,
      callback));
  }

  @Override
  public void resendCode(ResultCallback callback) {
    sendRequest("", new ResendCodeListener(this, callback));
  }

  @Override
  public void verifyAccount(Account account,
                            ResultCallback resultCallback) {
    this.account = account;
    RegistrationRequest request = new RegistrationRequest(
      activity.getApplicationContext(), "sip.voip.example", "13134");
    request.setName(account.getName());
    request.setEmail(account.getEmail());
    request.setCallingCode(account.getCallingCode());
    request.setPhoneNumber(account.getPhoneNumber());
    request.setImUsername(account.getImUsername());
    // This request uses action 5, and the listener is passed unwrapped, so its errors skip the
    // logout in ErrorForwardingListener.
    request.send(5, new ImLoginListener(this, resultCallback));
  }

  public final void sendRequest(String code, ApiRequest.ResponseListener listener) {
    RegistrationRequest request = new RegistrationRequest(
      activity.getApplicationContext(), "sip.voip.example", "13134");
    request.setName(account.getName());
    request.setEmail(account.getEmail());
    request.setCallingCode(account.getCallingCode());
    request.setPhoneNumber(account.getPhoneNumber());
    request.setImUsername(account.getImUsername());
    int action = 0;
    // An empty code keeps action 0 and sets no code field, while verifyCode with a non-empty code
    // sets it and sends action 1. The code must not be null.
    if (!code.equals("")) {
      request.setCode(code);
      action = 1;
    }
    request.send(action, new ErrorForwardingListener(this, listener));
  }

}
