/*
 * Shows the login form and signs the user in through TaskLogin, then opens TvGuideActivity and
 * finishes. onCreate first sends the user to ConfiguratorActivity when setup is incomplete.
 * Otherwise it fills the form from stored client settings, may start an unvalidated login, prunes
 * old guide data and starts a thread that repeatedly tries a login with null credentials. Manual,
 * key and startup attempts all go through attemptLogin, which allows one TaskLogin at a time. The
 * ILoginTask callbacks reset loginTask so the next attempt can run, and the static LOGGED_IN flag
 * is shared with MenuActivity, which clears it in relogin.
 */
package com.caltaren.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskLogin;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.Logger;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Login activity class
 *
 */
public class LoginActivity extends BaseActivity implements TaskLogin.ILoginTask {

	/*
	 * TASKS & THREADS
	 */

	private TaskLogin loginTask = null;

	/*
	 * UI REFERENCES
	 */

	private EditText loginField;
	private EditText passwordField;
	private View loginForm;
	private View loginStatus;
	private CheckBox rememberBox;

	/*
	 * CREDENTIALS
	 */

	private String login;
	/**
	 * Together with login, these are the credentials attemptLogin validates and hands to
	 * TaskLogin; onCreate fills them from stored settings, and each manual attempt re-reads them
	 * from the fields first.
	 */
	private String password;

	/*
	 * MISC
	 */

	public static boolean LOGGED_IN = false;
	/**
	 * Volatile because onStart and onStop write it on the main thread while autoLoginThread reads
	 * it between sleeps.
	 */
	private volatile boolean stopped;
	/**
	 * Interrupted in onDestroy and on a successful login, so its sleep throws and run returns.
	 */
	private Thread autoLoginThread;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a completed configuration nothing else here runs, and the configurator replaces
		// this screen.
		if (!TVApp.getSettings().isConfigurated()) {
			startActivity(new Intent(this, ConfiguratorActivity.class));
			finish();
		} else {
			// A login earlier in this process sends the user straight to the guide.
			if (LOGGED_IN) {
				startActivity(new Intent(this, TvGuideActivity.class));
				finish();
				return;
			}
			setContentView(R.layout.activity_login);
			final TextView versionLabel = findViewById(R.id.tv_version);
			versionLabel.setText("v. 0.9.114");
			// Stored credentials are used only when the settings, their credentials and the user
			// login are all non-null; the password may still be null.
			final ClientService.ClientAppSettings appSettings = TVApp.getSettings().getClientAppSettings();
			if (appSettings != null && appSettings.clientCredentials != null && appSettings.clientCredentials.UserLogin != null) {
				login = appSettings.clientCredentials.UserLogin;
				password = appSettings.clientCredentials.UserPassword;
			}
			final boolean remember = TVApp.getSettings().needRemember();
			rememberBox = findViewById(R.id.remember);
			rememberBox.setChecked(remember);
			loginField = findViewById(R.id.et_login);
			loginField.setText(login);
			passwordField = findViewById(R.id.et_password);
			passwordField.setText(password);
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
					// The done action starts a validated login with the current field text and
					// consumes the event; other actions get the default handling.
					if (id == R.id.et_login || id == EditorInfo.IME_ACTION_DONE) {
						login = loginField.getText().toString();
						password = passwordField.getText().toString();
						attemptLogin(true);
						return true;
					}
					return false;
				}
			});
			loginForm = findViewById(R.id.login_form);
			loginStatus = findViewById(R.id.login_status);
			final View signInButton = findViewById(R.id.b_sign_in);
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					login = loginField.getText().toString();
					password = passwordField.getText().toString();
					attemptLogin(true);
				}
			});
			// An unvalidated startup attempt needs attempt_login, which only a successful login
			// saves, and login and password both null or both set. For example, login "abcd" with
			// a null password makes the XOR true, so no attempt is made.
			if (TVApp.getSettings().getBoolean("attempt_login") && !(login == null ^ password == null)) {
				attemptLogin(false);
			}
			clearOldGuideData();
			TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());

			// Repeats attemptAutoLogin every getAutoLoginInterval() ms, skipping it while the
			// activity is stopped, until the activity is finishing or the thread is interrupted.
			autoLoginThread = new Thread() {
				@Override
				public void run() {
					while (!isFinishing() && !isInterrupted()) {
						try {
							Thread.sleep(TVApp.getSettings().getAutoLoginInterval());
						} catch (InterruptedException e) {
							return;
						}
						if (!stopped) {
							attemptAutoLogin();
						}
					}
				}
			};
			autoLoginThread.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// In the background the automatic login waits, so it opens no guide there.
		stopped = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (autoLoginThread != null) {
			autoLoginThread.interrupt();
		}
	}

	private void attemptAutoLogin() {
		// Uses null login and password and its own listener, so failures, cancels and wrong
		// credentials are ignored and only a success reaches this activity's onLoggedIn; it never
		// touches loginTask.
		TaskLogin task = new TaskLogin(LoginActivity.this, null, null);
		task.setListener(new TaskLogin.ILoginTask() {
			@Override
			public void onLoggedIn() {
				LoginActivity.this.onLoggedIn();
			}

			@Override
			public void onLoginError(int type, String code, String description) {
			}

			@Override
			public void onCanceled() {

			}

			@Override
			public void onWrongCredentialsProvided() {

			}
		});
		task.execute((Void) null);
		try {
			// Blocks the auto-login thread for up to one minute while it waits on the task; a
			// timeout or failure is only printed, and the loop then sleeps again.
			task.get(1, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to attempt login
	 *
	 * @param shouldValidate whether the entered credentials are checked first
	 */
	public void attemptLogin(boolean shouldValidate) {
		// Only one login task runs at a time; every listener callback below resets loginTask to
		// null so another attempt can start.
		if (loginTask != null)
			return;
		// The login is saved as the last login only when remember is checked, but the remember
		// flag is saved on every call, even if validation later cancels.
		if (rememberBox.isChecked()) {
			TVApp.getSettings().saveString(Settings.KEY_LAST_LOGIN, login);
		}
		TVApp.getSettings().saveBoolean("remember", rememberBox.isChecked());

		if (shouldValidate) {
			loginField.setError(null);
			passwordField.setError(null);
			boolean cancel = false;
			View focusView = null;

			// With both fields empty, validation is skipped and the attempt goes ahead unvalidated
			// with those empty or null values.
			if (TextUtils.isEmpty(password) && TextUtils.isEmpty(login)) {
				attemptLogin(false);
				return;
			}

			// Password is checked before login, so when both fail the focus ends on the login
			// field. Fewer than four characters fails, e.g. "abc" fails and "abcd" passes.
			if (TextUtils.isEmpty(password)) {
				passwordField.setError(getString(R.string.error_field_required));
				focusView = passwordField;
				cancel = true;
			} else if (password.length() < 4) {
				passwordField.setError(getString(R.string.error_invalid_password));
				focusView = passwordField;
				cancel = true;
			}
			if (TextUtils.isEmpty(login)) {
				loginField.setError(getString(R.string.error_field_required));
				focusView = loginField;
				cancel = true;
			} else if (login.length() < 4) {
				loginField.setError(getString(R.string.error_invalid_login));
				focusView = loginField;
				cancel = true;
			}
			if (cancel) {
				showProgress(false);
				focusView.requestFocus();
				return;
			}
		}

		showProgress(true);
		setResultAndHideKeyboard();
		// This activity is the listener, so the task's result arrives in the ILoginTask methods
		// below.
		loginTask = new TaskLogin(this, login, password);
		loginTask.setListener(this);
		loginTask.execute((Void) null);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {
		// Posted to the UI thread so task callbacks can call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AnimationTools.showProgress(show, loginForm, loginStatus);
			}
		});
	}

	private void setResultAndHideKeyboard() {
		setResult(RESULT_OK);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(loginForm.getWindowToken(), 0);
	}

	private void showErrorDialog(final Context context, final int titleResId, final int messageResId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(getResources().getString(titleResId)).setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(messageResId)
						.setPositiveButton(R.string.ok, null).create().show();
			}
		});
	}

	/*
	 * ILoginTask listener implementation
	 */

	@Override
	public void onLoggedIn() {

		// Stops the auto-login loop so it starts no further task after this screen leaves.
		if (autoLoginThread != null) {
			autoLoginThread.interrupt();
		}

		// Lets a later onCreate in this process skip the form.
		LoginActivity.LOGGED_IN = true;

		loginTask = null;

		// Makes the next launch try an unvalidated login from onCreate.
		TVApp.getSettings().saveBoolean("attempt_login", true);

		setResultAndHideKeyboard();

		startActivity(new Intent(this, TvGuideActivity.class));
		finish();
	}

	@Override
	public void onLoginError(final int errorType, final String resultCode, final String resultMessage) {
		loginTask = null;
		// With remember enabled, a failure puts the last saved login back into the login field.
		if (TVApp.getSettings().needRemember()) {
			login = TVApp.getSettings().getString(Settings.KEY_LAST_LOGIN);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginField.setText(login);
				}
			});
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				// Error types 1, 3 and 4 each show a dialog; any other value only hides the
				// progress. Type 1 clears the password and shows the server code and message when
				// both are present.
				switch (errorType) {
					case 1:
						if (resultCode != null && resultMessage != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									passwordField.setText(null);
									new AlertDialog.Builder(LoginActivity.this).setTitle(getResources().getString(R.string.error_on_login_title))
											.setIcon(android.R.drawable.ic_dialog_info).setMessage(getResources().getString(R.string.error_on_login_message_with_code, resultCode, resultMessage))
											.setPositiveButton(R.string.ok, null).create().show();
								}
							});
						} else {
							showErrorDialog(LoginActivity.this, R.string.error_on_login_title, R.string.error_on_login_message);
						}
						break;
					case 3:
						showErrorDialog(LoginActivity.this, R.string.error_internet, R.string.check_internet);
						break;
					case 4:
						showErrorDialog(LoginActivity.this, R.string.error_brt_title, R.string.error_brt_title);
						break;
				}
			}
		});
	}

	@Override
	public void onCanceled() {
		loginTask = null;
		showProgress(false);
	}

	@Override
	public void onWrongCredentialsProvided() {
		loginTask = null;
		showProgress(false);
		// Clears the password so it must be retyped after the credentials are rejected.
		passwordField.setText(null);
		showErrorDialog(LoginActivity.this, R.string.error_wrong_credentials, R.string.check_credentials);
	}

	/**
	 * Empty overrides, so these navigation methods do nothing on the login screen.
	 */
	@Override
	protected void openTV() {

	}

	@Override
	protected void openVOD() {

	}

	@Override
	protected void openFav() {

	}

	@Override
	protected void openSearch() {

	}

	private void clearOldGuideData() {
		// A stored 0 means no clear has been recorded yet, so the first run only records the
		// current time.
		long lastClearDate = TVApp.getSettings().getLong(Settings.KEY_LAST_GUIDE_DATA_CLEAR);
		long now = System.currentTimeMillis();
		if (lastClearDate == 0) {
			TVApp.getSettings().saveLong(Settings.KEY_LAST_GUIDE_DATA_CLEAR, now);
		} else if (now - lastClearDate >= 3 * 24 * 60 * 60 * 1000) {
			Calendar date = Calendar.getInstance();
			// The cutoff is fourteen days before now, then passed through DateUtils.resetTime.
			date.add(Calendar.DAY_OF_YEAR, -14);
			DateUtils.resetTime(date);
			DatabaseHelper.getInstance().deleteProgramsBefore(date.getTimeInMillis());
			TVApp.getSettings().saveLong(Settings.KEY_LAST_GUIDE_DATA_CLEAR, now);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// F5 drops both credentials and starts an unvalidated login with null values; the key is
		// still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_F5) {
			login = null;
			password = null;
			attemptLogin(false);
		}
		return super.onKeyDown(keyCode, event);
	}

}
