/*
 * Collects a username and a new password and checks them locally. Only when every check passes
 * does it send a PasswordResetTask through the shared UiTaskRunner, while a non-cancelable
 * progress dialog blocks the screen. A non-null result is a refusal message, which is shown while
 * the screen stays open. A null result shows a success toast, posts the new password to
 * CredentialsManager one second later and finishes. onDestroy cancels every task on the runner.
 */
package eu.ralsaren.pantheonra.view.startup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import app.home.callbacks.PasswordResetTask;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.ViewUtil;

import app.asynctask.UiTaskRunner;

import app.navigation.BaseHelpActivity;

import si.a1.blagajna.R;

@SuppressWarnings("deprecation")
public class ForgotPasswordActivity extends BaseHelpActivity {

    public Button resetButton;
    public ProgressDialog progressDialog;
    /**
     * Created with the activity on its thread and used only for the delayed credential store after
     * a successful reset.
     */
    public final Handler handler = new Handler();
    public final UiTaskRunner presenter = UiTaskRunner.INSTANCE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Log.log(3, "ForgotPasswordActivity", "starting forgot Password Activity");

        final Intent intent = getIntent();
        final String userName = intent.getStringExtra("userName");
        // A username passed in by the caller is prefilled into the field.
        if (userName != null) ViewUtil.setActivityText(this, R.id.username, userName);

        resetButton = findViewById(R.id.button_reset_password);
        resetButton.setOnClickListener(buttonView -> {
            // The username is trimmed but the password is not, so spaces in a password count
            // toward its length.
            final String username = ((TextView) findViewById(R.id.username)).getText().toString().trim();
            final String password = ((TextView) findViewById(R.id.password)).getText().toString();
            // Every check runs even after one fails, so all field errors show at once; the request
            // goes out only if none cleared this flag.
            boolean xxx = true;
            // Case-sensitive test: with username "marko", "xmarko123" is rejected but "xMARKO123"
            // passes. An empty username is contained in every password, so it always fails here.
            if (password.contains(username)) {
                xxx = false;
                ((TextView) findViewById(R.id.password)).setError(getString(R.string.label_password_can_not_contain_username));
                ViewUtil.showShortToast(R.string.label_password_can_not_contain_username);
            }
            // Accepted length is 5 to 20 characters inclusive.
            if (username.length() < 5 || username.length() > 20) {
                xxx = false;
                ((TextView) findViewById(R.id.username)).setError(getString(R.string.label_username_length));
            }

            // Accepted length is 8 to 32 characters inclusive.
            if (password.length() < 8 || password.length() > 32) {
                xxx = false;
                ((TextView) findViewById(R.id.password)).setError(getString(R.string.label_password_length));
            }

            // A failed strength check blocks the request but sets no field error here.
            if (!CryptographicHandshakeActivity.checkPasswordStrength(password)) {
                xxx = false;
            }

            if (xxx) {
                sendResetRequest(username, password);
            }
        });
    }

    @Override
    public final void onDestroy() {
        presenter.cancelAll();
        super.onDestroy();
    }

    public final void sendResetRequest(String username, String password) {
        // The dialog is created on the first attempt and reused by later ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.label_please_wait));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        PasswordResetTask passwordResetTask = new PasswordResetTask();
        passwordResetTask.userName = username;
        passwordResetTask.password = password;
        presenter.executeBackground(UiTaskRunner.NO_OWNER, passwordResetTask, message -> {
            // Both callbacks dismiss the dialog first, so the screen is unblocked whatever the
            // outcome.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            // the task returns the server's error message when the reset is refused
            if (message != null) {
                ViewUtil.showShortToastMessage(String.valueOf(message));
                // Returning here keeps the activity open so the user can correct the input and
                // retry.
                return;
            }
            ViewUtil.showShortToast(R.string.label_password_reset_successful);
            // The password is stored one second later through the handler, not the runner, so
            // onDestroy's cancelAll does not stop it after finish.
            handler.postDelayed(() -> CredentialsManager.storeCredentials(password), 1000);
            finish();
        }, error -> {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            // Failures from the task itself show the error's localized message.
            ViewUtil.showShortToastMessage(error.getLocalizedMessage());
        });
    }
}
