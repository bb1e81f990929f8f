/*
 * Application-wide holder that every screen reaches through getApplication(). Settings are built
 * once per process in onCreate. The cover loader is built lazily. The Connection is swapped whole
 * by setConnection. The two static helpers read only the current Configuration and keep no state.
 */
package com.pritatec.monkeymote;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import evnomex.AppSettings;
import evnomex.CoverLoader;

/**
 * Holds what all screens share: the settings, the cover loader and the connection chosen in the
 * launcher.
 */
public class MonkeyMoteApp extends Application
{
	private AppSettings settings;
	private CoverLoader coverLoader;
	/**
	 * Set by the launcher, cleared (null) by the activities when the session ends.
	 */
	private volatile Connection connection;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Application.onCreate runs before any activity is created, so screens can call
		// getSettings without a null check.
		settings = new AppSettings(this);
	}

	public AppSettings getSettings()
	{
		return settings;
	}

	/**
	 * Made on first use, from the UI thread.
	 */
	public CoverLoader getCoverLoader()
	{
		if (coverLoader == null)
			coverLoader = new CoverLoader(this);
		return coverLoader;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * A tablet-sized screen: the smallest width is at least 600dp.
	 */
	public static boolean isTablet(Context context)
	{
		// For example, a screen 360dp by 640dp has a smallest width of 360 and is not a tablet;
		// 600 by 960 is.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * A long (tall) screen has room for the position, shuffle, repeat and rating controls on the
	 * now-playing screen.
	 */
	public static boolean isLongLayout(Context context)
	{
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// screenLayout packs several fields, so only the long bits are compared;
		// SCREENLAYOUT_LONG_NO or an undefined value gives false.
		return (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES;
	}
}
