package com.sydelix.lcm.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences of the LCM SDK: string sets kept by name, and the record of an unfinished
 * update download (flag, url and file path).
 */
public class PreferencesUtils {

    private static final String PREFERENCES_NAME = "lcm_sdk_preferences";

    private static final String KEY_UNFINISHED_TASK_FLAG = "lcm_unfinished_task_flag";
    private static final String KEY_UNFINISHED_TASK_URL = "lcm_unfinished_task_url";
    private static final String KEY_UNFINISHED_TASK_SAVE_PATH = "lcm_unfinished_task_save_path";

    private SharedPreferences mPreferences;

    public PreferencesUtils(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A copy of the stored set, or null when nothing is stored under the name.
     */
    public Set<String> getCommonStringSet(String name) {
        Set<String> set = mPreferences.getStringSet(name, null);
        return set == null ? null : new HashSet<String>(set);
    }

    /**
     * A null set removes the entry.
     */
    public void setCommonStringSet(String name, Set<String> set) {
        mPreferences.edit().putStringSet(name, set).commit();
    }

    public boolean getUnfinishedTaskFlag() {
        return mPreferences.getBoolean(KEY_UNFINISHED_TASK_FLAG, false);
    }

    public void setUnfinishedTaskFlag(boolean flag) {
        mPreferences.edit().putBoolean(KEY_UNFINISHED_TASK_FLAG, flag).commit();
    }

    public String getUnfinishedTaskUrl() {
        return mPreferences.getString(KEY_UNFINISHED_TASK_URL, null);
    }

    public void setUnfinishedTaskUrl(String url) {
        mPreferences.edit().putString(KEY_UNFINISHED_TASK_URL, url).commit();
    }

    public String getUnfinishedTaskSavePath() {
        return mPreferences.getString(KEY_UNFINISHED_TASK_SAVE_PATH, null);
    }

    public void setUnfinishedTaskSavePath(String path) {
        mPreferences.edit().putString(KEY_UNFINISHED_TASK_SAVE_PATH, path).commit();
    }
}
