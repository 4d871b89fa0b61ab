/*
 * Settings screen hosted in the side menu: it shows the login and app version, reflects and
 * changes stored preferences (external player, live time zone, remote key layout), and offers
 * actions such as logout, update check, home-app selection, locale settings and reboot. Switch
 * states are read from TVApp settings in onCreate and written back in the click handlers, which
 * toggle the switch first and then save its new state. Logout shows a blocking dialog and runs
 * TaskLogout with this activity as listener, and onLoggedOut dismisses the dialog and replaces
 * this screen with LoginActivity.
 */
package com.caltaren.app.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.configurator.ConfiguratorActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskLogout;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.app.utils.remote.RemoteUtils;
import com.caltaren.app.utils.updater.AppUpdater;
import com.caltaren.brtvbox.R;

import java.util.List;

public class SettingsActivity extends MenuActivity implements TaskLogout.ITaskLogout
{
	/**
	 * Progress dialog shown during logout, kept so onLoggedOut can dismiss it; it is null before
	 * any logout and again after dismissal.
	 */
	private AlertDialog logoutDialog=null;
	private Switch externalPlayerSwitch;
	private Switch liveZoneSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupKeyLayoutSpinner();

		externalPlayerSwitch = findViewById(R.id.play_external);
		externalPlayerSwitch.setChecked(TVApp.getSettings().isExternalPlayer());

		liveZoneSwitch = findViewById(R.id.live_zone);
		// Checked when the stored shift time zone name equals the live time zone string;
		// onLiveZoneClick writes one of the two strings back.
		liveZoneSwitch.setChecked(
			TVApp.getSettings().getShiftTimeZoneName().equals(getString(R.string.timezone_live)));

		String sUserLogin = TVApp.getSettings().getClientAppSettings().clientCredentials.UserLogin;
		String sVersion = TVApp.getAppVersion();

		TextView tvLogin = findViewById(R.id.login);
		tvLogin.setText(getString(R.string.login, sUserLogin));

		TextView tvVersion = findViewById(R.id.version);
		tvVersion.setText(getString(R.string.version, sVersion));

		TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
	}

	private void setupKeyLayoutSpinner()
	{
		// With zero or one layout file the row is hidden; otherwise the names are read off the UI
		// thread and the spinner stays invisible until its adapter is filled.
		if (RemoteUtils.listLayoutFileNames().size() < 2) {
			// we don't have anything to choose from
			findViewById(R.id.keylayoutsContainer).setVisibility(View.GONE);
		} else {
			final SpinnerWithArrow layoutSpinner = findViewById(R.id.keylayouts);
			new AsyncTask<Void, Void, List<String>>() {

				@Override
				protected void onPreExecute() {
					layoutSpinner.setVisibility(View.INVISIBLE);
				}

				protected List<String> doInBackground(Void... params) {
					return RemoteUtils.listLayoutNames();
				}
				protected void onPostExecute(List<String> result) {
					layoutSpinner.setVisibility(View.VISIBLE);
					ArrayAdapter<String> adapter = new ArrayAdapter<>(
							SettingsActivity.this, android.R.layout.simple_list_item_1, result);
					layoutSpinner.setAdapter(adapter);
					// Positions in this adapter are indexes into the list from listLayoutNames,
					// and the same positions are passed to selectControllerAtPosition below.
					layoutSpinner.setSelection(RemoteUtils.getSelectedLayoutIndex());
				}
			}.execute();
			// Registered at once, while the names may still be loading; any selected position goes
			// straight to RemoteUtils.
			layoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					RemoteUtils.selectControllerAtPosition(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Labels and the make-home row are refreshed on every resume, not only on create; the row
		// is hidden whenever isLauncher returns true.
		externalPlayerSwitch.setText(R.string.play_external);
		liveZoneSwitch.setText(R.string.live_timezone);

		if (isLauncher())
			findViewById(R.id.make_home).setVisibility(View.GONE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Marks the settings item in the side menu; if the menu was left open, its selection also
		// moves to that item and the menu is closed.
		mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SETTINGS, true);

		if (mMenu.isMenuOpened())
		{
			mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_SETTINGS);
			mMenu.closeMenu();
		}
	}

	public void onTourClick(View view)
	{
		PlayProgramUtil.playUrl(this, "http://203.0.113.10:8088/demo/tour.ism/tour.m3u8");
	}

	/**
	 * A click on the row is forwarded to the spinner inside it, which opens its dropdown.
	 */
	public void onKeyLayoutClick(View view) {
		view.findViewById(R.id.keylayouts).performClick();
	}

	public void onLogOutClick(View view) {

		// The dialog is shown before the task starts, so it covers the whole logout until
		// TaskLogout reports back through onLoggedOut.
		showLogoutDialog();

		TaskLogout task = new TaskLogout(this, true);
		task.setListener(this);
		task.execute();
	}

	private void showLogoutDialog() {
		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		message.setText(getResources().getString(R.string.logging_out));
		message.setTextSize(22);
		message.setPadding(25, 25, 25, 25);
		message.setTextColor(getResources().getColor(R.color.text_color_active));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) keeps Back from closing the dialog, so only onLoggedOut dismisses
		// it.
		logoutDialog = builder.setCancelable(false).setView(message).create();
		logoutDialog.show();
	}

	public void onQuickSetupClick(View view)
	{
		Intent intent = new Intent(this, ConfiguratorActivity.class);
		startActivity(intent);
	}

	@Override
	public void onMenuClosed()
	{
		super.onMenuClosed();
		findViewById(R.id.vg_top_container).requestFocus();
	}

	@Override
	public void onLoggedOut()
	{
		// Dismisses and forgets the dialog, stores app_configurated as true and resets the static
		// LOGGED_IN flag before starting LoginActivity and finishing this screen.
		if (logoutDialog!=null)
		{
			logoutDialog.dismiss();
			logoutDialog=null;
		}
		TVApp.getSettings().saveBoolean("app_configurated", true);
		LoginActivity.LOGGED_IN = false;
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	public void onPlayerSwitchClick(View view)
	{
		// Toggling before saving makes the stored flag equal the switch's new checked state.
		externalPlayerSwitch.toggle();
		TVApp.getSettings().setExternalPlayer(externalPlayerSwitch.isChecked());
	}

	public void onLiveZoneClick(View view)
	{
		liveZoneSwitch.toggle();

		TVApp.getSettings().setShiftTimeZoneName(liveZoneSwitch.isChecked() ? getString(R.string.timezone_live)
				: getString(R.string.timezone_user));

		// The local database is cleared whenever the zone changes, in either direction.
		DatabaseHelper.getInstance().clearDb();
	}

	public void onSettingsClick(View view)
	{
		openSettings();
	}

	public void onLangClick(View view)
	{
		Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
		startActivity(intent);
	}

	public void onUpdateClick(View view) {

		new AppUpdater(this, null).checkVersion();
	}

	public void onMakeHomeClick(View view) {
		makeHomeDefault();
	}

	/**
	 * Enables the named component of this package, fires a HOME intent in a new task, then sets
	 * the component back to its default state; DONT_KILL_APP keeps the process alive through both
	 * changes.
	 */
	private void makeHomeDefault() {
		PackageManager p = getPackageManager();
		ComponentName cN = new ComponentName(getPackageName(), "app.FakeHomeActivity");
		p.setComponentEnabledSetting(cN, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(selector);
		p.setComponentEnabledSetting(cN, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	public void onRebootClick(View view) {

		// Asks PowerManager to reboot the device with the reason string "by user".
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				powerManager.reboot("by user");
	}
}
