/*
 * Gives typed read and write access to a few app settings kept in the app's default
 * SharedPreferences. Each getter falls back to its constant default when its key was never
 * written. Each setter goes through a protected put overload that commits synchronously.
 * Subclasses can reach sp and every put overload directly.
 */
package io.tm.k.dictation.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SPController
{
	/**
	 * Preference keys; renaming one orphans any value already stored under the old key.
	 */
	private static final String SETTINGS_KOREAN_ROMANIZATION = "settings_korean_romanization";
	private static final String SHOW_GUIDE_BOOKMARK = "show_guide_bookmark";
	private static final String SETTINGS_CARD_ANIMATION = "settings_card_animation";
	private static final String LIST_FILTER = "list_filter";
	private static final String LIST_TYPE = "list_type";
	private static final String TEST_MODE = "test_mode";
	
	/**
	 * Defaults returned until a value is saved for the key.
	 */
	private static final int DEFAULT_LIST_FILTER = Common.LIST_FILTER_ALL;
	private static final int DEFAULT_LIST_TYPE = Common.LIST_TYPE_BIG;
	
	private static final boolean DEFAULT_SHOW_GUIDE_BOOKMARK = true;
	private static final boolean DEFAULT_SETTINGS_KOREAN_ROMANIZATION = true;
	private static final boolean DEFAULT_SETTINGS_CARD_ANIMATION = true;
	private static final boolean DEFAULT_TEST_MODE = false;
	
	protected SharedPreferences sp;
	
	/**
	 * Every instance reads the same default preferences file, so a value written through one
	 * instance is seen by the others.
	 */
	public SPController(Context context)
	{
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean isShowGuideBookmark()
	{
		return sp.getBoolean(SHOW_GUIDE_BOOKMARK, DEFAULT_SHOW_GUIDE_BOOKMARK);
	}
	
	public void setShowGuideBookmark(boolean show)
	{
		put(SHOW_GUIDE_BOOKMARK, show);
	}
	
	public int getListFilter()
	{
		return sp.getInt(LIST_FILTER, DEFAULT_LIST_FILTER);
	}
	
	public void setListFilter(int filter)
	{
		put(LIST_FILTER, filter);
	}
	
	public int getListType()
	{
		return sp.getInt(LIST_TYPE, DEFAULT_LIST_TYPE);
	}
	
	public void setListType(int type)
	{
		put(LIST_TYPE, type);
	}
	
	public boolean isSettingsKoreanRomanization()
	{
		return sp.getBoolean(SETTINGS_KOREAN_ROMANIZATION, DEFAULT_SETTINGS_KOREAN_ROMANIZATION);
	}
	
	public void setSettingsKoreanRomanization(boolean koreanRomanization)
	{
		put(SETTINGS_KOREAN_ROMANIZATION, koreanRomanization);
	}
	
	public boolean isSettingsCardAnimation()
	{
		return sp.getBoolean(SETTINGS_CARD_ANIMATION, DEFAULT_SETTINGS_CARD_ANIMATION);
	}
	
	public void setSettingsCardAnimation(boolean cardAnimation)
	{
		put(SETTINGS_CARD_ANIMATION, cardAnimation);
	}
	
	public boolean isTestMode()
	{
		return sp.getBoolean(TEST_MODE, DEFAULT_TEST_MODE);
	}
	
	public void setTestMode(boolean testMode)
	{
		put(TEST_MODE, testMode);
	}
	
	/**
	 * Removes every key in the default preferences file, including keys written by other code, not
	 * just the keys above.
	 */
	public void clearSP()
	{
		sp.edit().clear().commit();
	}
	
	/**
	 * commit writes synchronously on the calling thread, and its success result is discarded.
	 */
	protected void put(String key, boolean value)
	{
		sp.edit().putBoolean(key, value).commit();
	}
	
	protected void put(String key, int value)
	{
		sp.edit().putInt(key, value).commit();
	}
	
	protected void put(String key, float value)
	{
		sp.edit().putFloat(key, value).commit();
	}
	
	protected void put(String key, long value)
	{
		sp.edit().putLong(key, value).commit();
	}
	
	protected void put(String key, String value)
	{
		sp.edit().putString(key, value).commit();
	}
	
	protected void put(String key, Set<String> values)
	{
		sp.edit().putStringSet(key, values).commit();
	}
}
