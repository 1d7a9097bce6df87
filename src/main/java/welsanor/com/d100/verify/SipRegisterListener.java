/*
 * Handles the reply to registerSip. When the reply has both SIP fields, the SipService is reset,
 * the stored data is replaced by the shared account updated from the reply, and
 * RegisterResultListener sets the result once login completes. Any other reply starts the
 * SipService and shows the verify page for code entry.
 */
package welsanor.com.d100.verify;

import account.AccountStorage;

import java.util.Map;

import login.LoginManager;

import network.ApiRequest;

public class SipRegisterListener implements ApiRequest.ResponseListener {

  public final VerifyCallbackImpl verifyCallback;
  public final RegisterActivity.VerifyCallback.ResultCallback resultCallback;

  public SipRegisterListener(VerifyCallbackImpl verifyCallback,
                             RegisterActivity.VerifyCallback.ResultCallback resultCallback) {
    this.verifyCallback = verifyCallback;
    this.resultCallback = resultCallback;
  }

  @Override
  public void onResponse(Map<String, String> response) {
    final String sipUsername = response.get("sipUsername");
    final String sipPassword = response.get("sipPassword");

    // The SIP values are only checked here and never stored; a reply with just one of them takes
    // the verify-page branch.
    if (sipUsername != null && sipPassword != null) {
      verifyCallback.activity.accountStore.reset();
      final String imUsername = response.get("imUsername");
      final String imPassword = response.get("imPassword");
      final String countryCallingCode = response.get("phone_callingCode");
      final String phoneNumber = response.get("phone_number");
      final String name = response.get( "name");
      final String email = response.get("email");

      AccountStorage.clear(verifyCallback.activity.getApplicationContext());

      // Each field is overwritten with the value from the reply, which is null for any missing
      // key.
      verifyCallback.account.setName(name);
      verifyCallback.account.setEmail(email);
      verifyCallback.account.setCallingCode(countryCallingCode);
      verifyCallback.account.setPhoneNumber(phoneNumber);
      verifyCallback.account.setImUsername(imUsername);
      verifyCallback.account.setImPassword(imPassword);
      AccountStorage.save(verifyCallback.activity.getApplicationContext(),
        verifyCallback.account);

      LoginManager.login(verifyCallback.activity
          .getApplicationContext(), true,
        new RegisterResultListener(this));
    } else {
      verifyCallback.activity.accountStore.start();
      verifyCallback.activity.showVerifyPage();
    }
  }

  @Override
  public void onError(String error) {
    // This runs after ErrorForwardingListener has already logged out, so logout runs a second time
    // here, after the failure is reported.
    resultCallback.onFailure(error);
    LoginManager.logout(verifyCallback.activity.getApplicationContext());
  }

}
