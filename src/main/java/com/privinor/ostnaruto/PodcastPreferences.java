package com.privinor.ostnaruto;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
final class PodcastPreferences
{
	private static final String PLAYER_TYPE_KEY = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * Stored player type; STREAM when none is stored.
	 */
	static PlayerType getPlayerType (Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
