package com.solrafen.norranex.ui.activities;

/**
 * The launcher activity: the loading screen (BaseSplashScreen) started from the home screen, and by the
 * app itself to load it anew (Utils.checkConfigAndGoodbye, AppRestarter).
 */
public class StartActivity extends BaseSplashScreen {
}
