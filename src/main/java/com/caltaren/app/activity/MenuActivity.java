/*
 * Base for the menu screens: it sets up the side menu, fades a shadow behind it, routes menu picks
 * and keys to other screens and runs an idle screen saver. Navigation starts the target activity
 * with the current menu-open state in MENU_OPENED_KEY and finishes this one, and each screen reads
 * that extra in onPostCreate. A Handler posts screenSaverRunnable 300,000 ms (five minutes) after
 * creation, on resume and after every key event, and onPause cancels it. So ScreenSaverActivity
 * opens only after five minutes without keys on a resumed screen.
 */
package com.caltaren.app.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.utils.BrtApplication;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.Locale;

/**
 * Base app activity class
 *
 */
@SuppressLint("Registered")
public class MenuActivity extends BaseActivity implements MenuContainer.IMenuAnimationListener {

	/*
	 * UI REFERENCES
	 */

	protected MenuContainer mMenu;
	private View menuShadow;

	/**
	 * Set in onPause and cleared in onResume; screenSaverRunnable checks it in case it runs while
	 * paused.
	 */
	private boolean paused;
	/**
	 * Keeps relogin from starting LoginActivity more than once.
	 */
	private boolean reloginPending;

	/**
	 * Intent extra that tells the started screen whether to show the menu already open.
	 */
	public static final String MENU_OPENED_KEY = "extra_boolean_menu_opened";

	private Handler handler = new Handler();

	private Runnable screenSaverRunnable = new Runnable() {
		@Override
		public void run() {
			if (!paused && !isFinishing()) {
				showScreenSaver();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler.postDelayed(screenSaverRunnable, 300000L);
		TypefaceTools.initialize(getApplicationContext());
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mMenu = findViewById(R.id.vg_main_menu);
		// A missing extra means the menu starts closed.
		final boolean menuOpened = getIntent().getBooleanExtra(MENU_OPENED_KEY, false);
		mMenu.setMenuOpened(menuOpened);
		menuShadow = findViewById(R.id.v_menu_shadow);
		menuShadow.setVisibility(menuOpened ? View.VISIBLE : View.GONE);
		menuShadow.setAlpha(menuOpened ? TVApp.ALPHA_SHADOW : 0f);
		if (menuOpened) {
			ViewGroup.LayoutParams params = mMenu.getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.menu_opened_width);
			mMenu.setLayoutParams(params);
		} else {
			// While the menu is closed its children cannot take focus during this setup; a
			// runnable posted to the main thread allows focus again afterwards.
			mMenu.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			handler.post(new Runnable() {
				@Override
				public void run() {
					mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				}
			});
		}
		mMenu.setMenuListener(this);
		checkServiceAvailable();
	}

	public void checkServiceAvailable() {
	}

	/**
	 * Menu items click listener
	 *
	 * @param v clicked view
	 */
	public void onMenuItemClick(final View v) {
		// The view's tag must be non-null, since it is compared with each menu string. Settings
		// and radio are handled inline and, like the open methods, only close the menu when
		// already on that screen.
		if (v.getTag().equals(getResources().getString(R.string.teleteka))) {
			openTeleteka();
		}
		if (v.getTag().equals(getResources().getString(R.string.tv))) {
			openTV();
		}
		if (v.getTag().equals(getResources().getString(R.string.videoteka))) {
			openVOD();
		}
		if (v.getTag().equals(getResources().getString(R.string.favorite))) {
			openFav();
		}
		if (v.getTag().equals(getResources().getString(R.string.search))) {
			openSearch();
		}
		if (v.getTag().equals(getResources().getString(R.string.settings))) {
			if (this instanceof SettingsActivity) {
				mMenu.closeMenu();
				return;
			}
			launchActivityAndFinish(SettingsActivity.class);
		}
		if (v.getTag().equals(getResources().getString(R.string.radio))) {
			if (this instanceof RadioActivity) {
				mMenu.closeMenu();
				return;
			}
			launchActivityAndFinish(RadioActivity.class);
		}
		if (v.getTag().equals(getResources().getString(R.string.apps))) {
			openApps();
		}

	}

	@Override
	protected void openTeleteka() {
		if (this instanceof TtkActivity) {
			mMenu.closeMenu();
		} else {
			launchActivityAndFinish(TtkActivity.class);
		}
	}

	@Override
	protected void openTV() {
		if (this instanceof TvGuideActivity) {
			// Already on the guide, the menu closes and resetDate is called instead of
			// relaunching.
			mMenu.closeMenu();
			((TvGuideActivity) this).resetDate();
		} else {
			launchActivityAndFinish(TvGuideActivity.class);
		}
	}

	@Override
	protected void openVOD() {
		if (this instanceof VodActivity) {
			mMenu.closeMenu();
		} else {
			launchActivityAndFinish(VodActivity.class);
		}
	}

	@Override
	protected void openFav() {
		if (this instanceof FavActivity) {
			mMenu.closeMenu();
		} else {
			launchActivityAndFinish(FavActivity.class);
		}
	}

	@Override
	protected void openSearch() {
		if (this instanceof SearchActivity) {
			mMenu.closeMenu();
		} else {
			launchActivityAndFinish(SearchActivity.class);
		}
	}

	@Override
	protected void openApps() {
		if (this instanceof AppsActivity) {
			mMenu.closeMenu();
		} else {
			launchActivityAndFinish(AppsActivity.class);
		}
	}

	/**
	 * Method to launch activity and finish it
	 *
	 * @param cls class to start and launch
	 */
	private void launchActivityAndFinish(final Class<?> cls) {
		final Intent intent = new Intent(this, cls);
		// Carries the menu state to the next screen; transitions are set to 0 so the switch has no
		// animation.
		intent.putExtra(MENU_OPENED_KEY, mMenu.isMenuOpened());
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	public void relogin() {
		if (!reloginPending) {
			reloginPending = true;
			// Clearing the flag makes LoginActivity show its form instead of forwarding to the
			// guide.
			LoginActivity.LOGGED_IN = false;
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			finish();
		}
	}

	/*
	 * MENU LISTENER IMPLEMENTATION
	 */

	@Override
	public void onMenuOpen() {
		// Opening fades the shadow from 0 to ALPHA_SHADOW. The finished callbacks pin the final
		// alpha, and onMenuClosed hides the view after the fade.
		menuShadow.setVisibility(View.VISIBLE);
		menuShadow.setAlpha(0f);
		menuShadow.animate().alpha(TVApp.ALPHA_SHADOW).setDuration(TVApp.ANIMATION_DURATION_STANDARD);
	}

	@Override
	public void onMenuOpened() {
		menuShadow.setAlpha(TVApp.ALPHA_SHADOW);
	}

	@Override
	public void onMenuClose() {
		menuShadow.animate().alpha(0f).setDuration(TVApp.ANIMATION_DURATION_STANDARD);
	}

	@Override
	public void onMenuClosed() {
		menuShadow.setAlpha(0f);
		menuShadow.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back never calls super: as a launcher it does nothing, otherwise the activity finishes
		// only after the user confirms.
		if (!isLauncher()) {
			DialogBuilder.showYesCancelDialog(this, getString(R.string.exit_dialog_msg), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}, null, null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkLocale();
	}

	protected void checkLocale() {
		final String currentLocale = Locale.getDefault().getLanguage();
		final String targetLocale = TVApp.getSettings().getLocale();
		// A locale switch is notified only when the system language differs from the stored locale
		// and the stored value is not "change_pending".
		if (!currentLocale.equals(targetLocale) && !targetLocale.equals("change_pending")) {
			BrtApplication.notifyLocaleSwitch();
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		handler.removeCallbacks(screenSaverRunnable);
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		// Removing first leaves only one pending screen saver post.
		handler.removeCallbacks(screenSaverRunnable);
		handler.postDelayed(screenSaverRunnable, 300000L);
		super.onResume();
	}

	protected void showScreenSaver() {
		startActivity(new Intent(this, ScreenSaverActivity.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each key restarts the five-minute countdown before normal dispatch.
		handler.removeCallbacks(screenSaverRunnable);
		handler.postDelayed(screenSaverRunnable, 300000L);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_F7) {
			// F7 opens search for the current section, e.g. on VodActivity the VOD content type
			// value goes into KEY_SECTION. Screens not listed keep -1 and fall through to super.
			int sectionType = -1;
			if (this instanceof TvGuideActivity) {
				sectionType = JsonService.ContentType.LiveTV.getValue();
			} else if (this instanceof VodActivity) {
				sectionType = JsonService.ContentType.VOD.getValue();
			} else if (this instanceof TtkActivity) {
				sectionType = JsonService.ContentType.ArcPlus.getValue();
			} else if (this instanceof AppsActivity) {
				sectionType = JsonService.ContentType.Games.getValue();
			}
			if (sectionType != -1) {
				Intent intent = new Intent(this, SearchActivity.class);
				// Search always opens with the menu closed.
				intent.putExtra(MenuActivity.MENU_OPENED_KEY, false);
				intent.putExtra(SearchActivity.KEY_SECTION, sectionType);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean isSubscribed(ClientService.ClientSubscriptionService subscription) {
		// A subscription counts only when its status equals the Enabled status value.
		return subscription.serviceStatus == JsonService.Status.Enabled.getValue();
	}

}
