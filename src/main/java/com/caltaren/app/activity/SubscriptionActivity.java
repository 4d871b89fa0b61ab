/*
 * Subscription screen that lays out its view and marks the menu item of the screen that opened it;
 * TtkActivity opens it when its service is not subscribed.
 */
package com.caltaren.app.activity;

import android.os.Bundle;

import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.brtvbox.R;

public class SubscriptionActivity extends MenuActivity
{
	/**
	 * Intent extra holding the calling activity's fully qualified class name, as written by
	 * getClass().getName() in the caller.
	 */
	public static final String KEY_CLASS = "KEY_CLASS";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// A missing KEY_CLASS, or a class not listed below, closes the screen. Each listed caller
		// marks its own menu item.
		String className = getIntent().getStringExtra(KEY_CLASS);
		if (className == null)
		{
			finish();
		}
		else if (className.equals(TvGuideActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TV, true);
		}
		else if (className.equals(TtkActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TELETEKA, true);
		}
		else if (className.equals(VodActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_VOD, true);
		}
		else if (className.equals(FavActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_FAV, true);
		}
		else if (className.equals(SearchActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SEARCH, true);
		}
		else if (className.equals(RadioActivity.class.getName()))
		{
			mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_RADIO, true);
		}
		else
		{
			finish();
		}
	}
}
