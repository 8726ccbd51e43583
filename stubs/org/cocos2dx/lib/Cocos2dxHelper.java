/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxHelper of the game's Cocos2d-x engine (a customised 2.x
 * fork, built into the native game library, which is not rebuilt). Only the members the app calls.
 * It keeps the engine's helper state (listener, paused, the background music asked for); it plays
 * no sound.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

	public interface Cocos2dxHelperListener {
		void showDialog(String pTitle, String pMessage);

		void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag,
				int pReturnType, int pMaxLength);

		void runOnGLThread(Runnable pRunnable);
	}

	private static Context sContext;
	private static Cocos2dxHelperListener sListener;
	private static boolean sPaused;
	private static String sBackgroundMusicPath;
	private static boolean sBackgroundMusicLoop;
	private static boolean sBackgroundMusicPlaying;
	private static String sEditTextResult;

	public static void init(Context pContext, Cocos2dxHelperListener pListener) {
		sContext = pContext;
		sListener = pListener;
		sPaused = false;
	}

	public static void onPause() {
		sPaused = true;
	}

	public static void onResume() {
		sPaused = false;
	}

	/** The sound effects stay loaded in the stand-in, so there is nothing to reload. */
	public static void reloadEffects() {
	}

	public static void end() {
		stopBackgroundMusic(true);
		sListener = null;
		sContext = null;
	}

	public static void playBackgroundMusic(String pPath, boolean isLoop, boolean isFromSDCard) {
		sBackgroundMusicPath = pPath;
		sBackgroundMusicLoop = isLoop;
		sBackgroundMusicPlaying = true;
	}

	public static void stopBackgroundMusic(boolean releaseData) {
		sBackgroundMusicPlaying = false;
		if (releaseData) {
			sBackgroundMusicPath = null;
		}
	}

	/** The text typed in the engine's edit box (Cocos2dxHandler), handed to the engine. */
	static void setEditTextDialogResult(String pResult) {
		sEditTextResult = pResult;
	}
}
