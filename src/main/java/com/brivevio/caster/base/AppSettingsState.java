/*
 * Loads the general boolean preferences from SettingsStore into fields on the first query and then
 * answers every query from those fields, selected by a numeric key from 101 to 109. setSetting
 * writes a new value both to storage and to its field, then passes a change type to the
 * ExtendedApp so it can react. getSettingKey turns each numeric key into its preference name, and
 * its null for unknown keys rejects them.
 */
package com.brivevio.caster.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;

import com.brivevio.caster.R;
import com.brivevio.caster.util.SettingsStore;

/**
 * application preference fields, states and common keys used throughout application.
 */
@SuppressLint("Registered")
public class AppSettingsState extends Application {

    /**
     * keys and settings for all general preferences.
     */
    private boolean nowPlayingInFeatures;
    private boolean animateSimple;
    private boolean animateComplex;
    private boolean animateTransition;
    private boolean adjustStatusColor;
    private boolean nowPlayingInActivities;
    private boolean disableSummaryInHome;
    private boolean forcePortrait;
    private boolean disableOnlineOnMobile;
    private boolean settingsLoaded = false;
    /**
     * Storage is read once per instance; after that every query uses the fields until setSetting
     * changes one.
     */
    private void loadSettings(){
        if (!settingsLoaded){
            // load settings from persistent storage
            SettingsStore dataStore = new SettingsStore(this);
            nowPlayingInFeatures     = dataStore.getBoolean(getSettingKey(101), true);
            animateSimple            = dataStore.getBoolean(getSettingKey(102), true);
            animateComplex           = dataStore.getBoolean(getSettingKey(103), true);
            animateTransition        = dataStore.getBoolean(getSettingKey(104), true);
            adjustStatusColor        = dataStore.getBoolean(getSettingKey(105), true);
            nowPlayingInActivities   = dataStore.getBoolean(getSettingKey(106), true);
            disableSummaryInHome     = dataStore.getBoolean(getSettingKey(107), false);
            // Defaults to true unless the R.bool.isTablet resource is true, so phones are held in
            // portrait by default and tablets are not.
            forcePortrait            = dataStore.getBoolean(getSettingKey(109), !getResources().getBoolean(R.bool.isTablet));
            disableOnlineOnMobile    = dataStore.getBoolean(getSettingKey(108), false);
            settingsLoaded = true;
        }
    }
    public boolean isSettingEnabled(int key){
        loadSettings();
        switch (key){
            case 101: return nowPlayingInFeatures;
            case 102: return animateSimple;
            // Needs API 21 or later as well as the stored value, so older devices always get
            // false, whatever was saved.
            case 103: return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    && animateComplex);
            case 104: return animateTransition;
            case 105: return adjustStatusColor;
            case 106: return nowPlayingInActivities;
            case 107: return disableSummaryInHome;
            case 108: return disableOnlineOnMobile;
            case 109: return forcePortrait;
            default: return false;
        }
    }
    public void setSetting(ExtendedApp app, int key, boolean value){
        String tag = getSettingKey(key);
        // change type passed on to the app, 0 means no notification
        int flag = 1;
        if (tag != null){
            // save value to persistent storage
            SettingsStore dataStore = new SettingsStore(this);
            // The field is set directly without loadSettings; if a first load happens later, it
            // reads back the value just saved, so field and storage agree.
            dataStore.putBoolean(tag, value);
            switch (key){
                case 101: nowPlayingInFeatures = value;flag = 0;break;
                case 102: animateSimple = value;break;
                case 103: animateComplex = value;break;
                case 104: animateTransition = value;break;
                case 105: adjustStatusColor = value;flag = 2;break;
                case 106: nowPlayingInActivities = value;flag = 0;break;
                case 107: disableSummaryInHome = value;flag = 0;break;
                case 108: disableOnlineOnMobile = value;flag = 0;break;
                case 109: forcePortrait = value;flag = 3;break;
                default: flag = 0;break;
            }
        }else{
            // Unknown keys have no preference name, so nothing is stored and no notification is
            // sent.
            flag = 0;
        }
        if ((app != null) && (flag != 0)){
            app.applySettingChange(app, flag);
        }
    }
    private String getSettingKey(int key){
        // Unknown keys give null, which setSetting uses to reject them.
        switch (key){
            case 101:
                return "general_now_playing_in_features";
            case 102:
                return "general_animate_simple";
            case 103:
                return "general_animate_complex";
            case 104:
                return "general_animate_transition";
            case 105:
                return "general_adjust_status_color";
            case 106:
                return "general_now_playing_in_activities";
            case 107:
                return "general_disable_summary_in_home_screen";
            case 108:
                return "network_disable_online_features_while_using_mobile";
            case 109:
                return "general_force_portrait";
            default: return null;
        }
    }
}
