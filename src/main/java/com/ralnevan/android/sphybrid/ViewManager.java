/*
 * A lazily created singleton that caches the splash screen, the check-up view and the server-list
 * view, all taken from the app controller's server list view, and switches between them. initViews
 * must run before any show method, since each one dereferences those fields. Every show method
 * sets the splash progress and the server list together, and showSplashScreen and
 * showLoginGameProgress have the same effect.
 */
package com.ralnevan.android.sphybrid;

import com.obtarel.serverlist.DotServerListView;
import com.obtarel.version.CheckUpView;

import jp.obtarel.dot.Dot;

public class ViewManager {
	private GameSplashScreen gameSplashScreen;
	private static ViewManager instance;
	private CheckUpView checkUpView;
	private DotServerListView serverListView;

	public static ViewManager getInstance() {
		if (instance == null) {
			instance = new ViewManager();
		}
		return instance;
	}

	public void initViews() {
		gameSplashScreen = Dot.getAppController().getServerListView().getGameSplashScreen();

		checkUpView = Dot.getAppController().getServerListView().getUpView();
		serverListView = Dot.getAppController().getServerListView();
	}

	public void showSplashScreen() {
		gameSplashScreen.showProgressView();
		serverListView.hideServerView();

	}

	/**
	 * Hides both the splash progress and the server list, and leaves checkUpView untouched.
	 */
	public void showUpView() {

		gameSplashScreen.hideProgressView();
		serverListView.hideServerView();

	}

	public void showServerListView() {

		gameSplashScreen.hideProgressView();
		serverListView.showServerView();

	}



	public GameSplashScreen getGameSplashScreen() {
		return gameSplashScreen;
	}

	public CheckUpView getCheckUpView() {
		return checkUpView;
	}
	
	public DotServerListView getServerListView(){
		return serverListView;
	}
	public void showLoginGameProgress(){
		gameSplashScreen.showProgressView();
		serverListView.hideServerView();
		
	}
}
