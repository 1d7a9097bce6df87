/*
 * Hosts the registration flow: one page at a time goes into container_body, each paired with a
 * presenter that receives the shared callback. onCreate picks the acquire-IM page when the boolean
 * intent extra is true and the register page otherwise. SipRegisterListener calls showVerifyPage
 * when a registration reply lacks SIP credentials. The listeners in this package set the activity
 * result, or the result is RESULT_CANCELED when the user backs out.
 */
package welsanor.com.d100.verify;

import account.Account;

import acquire.AcquireImFragment;
import acquire.AcquireImPresenter;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import c.f_2;

import welsanor.com.d100.application.D100Application;

import hk.d100.R;

import register.RegisterFragment;
import register.RegisterPresenter;

import sip.SipService;

import verification.VerifyFragment;
import verification.VerifyPresenter;

public class RegisterActivity extends f_2 {

  /****************************** FIELDS ************************************/

  public SipService accountStore;

  /**
   * One VerifyCallbackImpl serves every page, so the account that registerSip or verifyAccount
   * stores is what later verifyCode and resendCode calls send.
   */
  public VerifyCallback callback = new VerifyCallbackImpl(this);

  /****************************** OVERRIDDEN PARENT METHODS *****************/

  @Override
  public void onBackPressed() {
    // A 0 from B().g() finishes with RESULT_CANCELED; any other value is left to the superclass.
    if (B().g() == 0) {
      setResult(RESULT_CANCELED);
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_verify_me);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    S(toolbar);

    M().s(true);

    // Fetched before any page is shown because the presenters and listeners use it.
    accountStore = ((D100Application) getApplication()).getSipService();

    if (getIntent().getBooleanExtra(
      "d100.welsanor.com.verify.register.activity.acquire.im", false)) {
      showAcquireImPage();
    } else {
      showRegisterPage();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar home button follows the same path as the back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /****************************** PUBLIC/ACCESSOR METHODS *******************/

  public interface VerifyCallback {
    /**
     * Only failures come back through ResultCallback; on success the listeners finish the activity
     * or show the verify page.
     */
    public interface ResultCallback {
      public void onFailure(String error);
    }

    public void registerSip(Account account,
                            ResultCallback listener);

    public void verifyCode(String code, ResultCallback callback);

    public void resendCode(ResultCallback callback);

    public void verifyAccount(Account account,
                              ResultCallback listener);
  }

  public final void showAcquireImPage() {
    AcquireImFragment page = AcquireImFragment.newInstance();

    B()
      .b()
      .m(R.id.container_body, page,
        AcquireImFragment.TAG)
      .g();

    new AcquireImPresenter(this, page, callback);
  }

  public final void showRegisterPage() {
    RegisterFragment page = RegisterFragment.newInstance();

    B()
      .b()
      .c(R.id.container_body, page,
        RegisterFragment.TAG)
      .g();

    new RegisterPresenter(this, page,
      callback, accountStore);
  }

  public final void showVerifyPage() {
    VerifyFragment page = VerifyFragment.newInstance();

    B()
      .b()
      .m(R.id.container_body, page,
        VerifyFragment.TAG)
      .e(null).g();

    new VerifyPresenter(this, page,
      callback, accountStore);
  }

}
