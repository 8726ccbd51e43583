package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;

import jp.obtarel.dot.Dot;

/**
 * This class handle the game splash screen.
 */
public class GameSplashScreen{

    public GameSplashScreen(Activity activity, ViewGroup.LayoutParams params) {
        super();
        this.activity = activity;
        splashView = activity.getLayoutInflater().inflate(R.layout.serverlist, null);
        splashView.setLayoutParams(params);
        loadView();
    }
    /**
     * The view must contain R.id.loginmsgview; resource lookups go through the controller
     * activity.
     */
    public GameSplashScreen(View view){
    	splashView = view;
    	activity = Dot.getAppController();
    	loadView();
    }
    
    /**
     * Show the waiting icon of the games.
     */
    public void showProgressView() {
        // Both views must exist in splashView, or these calls throw NullPointerException.
        getProgressView().setVisibility(View.VISIBLE);
        loginmsgView.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the waiting icon of the games.
     */
    public void hideProgressView() {
        getProgressView().setVisibility(View.INVISIBLE);
        loginmsgView.setVisibility(View.INVISIBLE);
    }

    /**
     * Find the login message text view.
     */
    private void loadView() {
    	loginmsgView = (TextView)splashView.findViewById(R.id.loginmsgview);
    }

    private Activity activity;

    private View splashView;
    
    private TextView loginmsgView;
    
    /**
     * Get the waiting icon pic from the project resource.
     * 
     * @return The view used in progress waiting bar.
     */
    private View getProgressView() {
        // The id is looked up by name on every call, unlike loginmsgview, which uses the compiled
        // R id.
        int progressRes = activity
                .getResources()
                .getIdentifier("BootProgressArea", "id",
                        activity.getPackageName());
        return splashView.findViewById(progressRes);
    }
    
    /**
     * 
     * 设置页面提示文字。
     * 
     * @param msg
     */
    public void upLoginMsg(String msg){
    	loginmsgView.setText(msg);
    }
}
