/*
 * Keeps at most one floating menubar view in a static field, laid over the activity's content
 * frame. addMenubar first removes any previous view and builds the two native button descriptions.
 * It then starts the menubar collapsed, with only the outer icon showing, and wires the outer icon
 * to expand and the inner icon to collapse. The chosen side lives in mPosition:
 * showMenubar(activity, position) updates it and later addMenubar calls reuse it. showMenubar and
 * hideMenubar only toggle visibility, and they do nothing before the first addMenubar.
 */
package com.sydelix.lcm.store.dena.cn.menubar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sydelix.lcm.store.dena.cn.DenaStoreCnLog;
import com.sydelix.lcm.store.dena.cn.util.LCMResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the floating menubar (account and customer service buttons) over the activity's content
 * after login. Tapping the menubar icon opens the button list, tapping the inner icon closes it.
 */
public class MenubarController {

    private static final String TAG = MenubarController.class.getSimpleName();

    public static final int POSITION_LEFT = 0;
    public static final int POSITION_RIGHT = 1;

    /** Intent action of the account page (AccountInfoActivity). */
    public static final String ACTION_ACCOUNT_INFO = "com.obtarel.lcm.account_info";
    /** Content of the customer service button; MenubarView gives it a CsMenubarButton. */
    public static final String ACTION_CUSTOMER_SERVICE = "com.obtarel.lcm.customer_service";

    private static MenubarView menubarView;
    private static int mPosition = POSITION_LEFT;

    public static void addMenubar(Activity activity) {
        DenaStoreCnLog.d(TAG, "addMenubar");
        // Detaching the old view first means a second call, for example from a new activity, does
        // not stack two menubars.
        removeMenubar();
        LCMResource R = LCMResource.getInstance(activity);
        List<JSONObject> menubarList = new ArrayList<JSONObject>();
        // If a button fails to build, the buttons built before it stay in the list, and the
        // menubar is still shown with them.
        try {
            menubarList.add(genButton("dena_store_cn_menubar_button_account_icon", ACTION_ACCOUNT_INFO,
                    R.getString("dena_store_cn_menubar_button_account_text")));
            menubarList.add(genButton("dena_store_cn_menubar_button_customer_service_icon", ACTION_CUSTOMER_SERVICE,
                    R.getString("dena_store_cn_menubar_button_customer_service_text")));
        } catch (JSONException e) {
            DenaStoreCnLog.e(TAG, "Error generating menubar buttons.", e);
        }
        final MenubarView view = new MenubarView(activity);
        view.setMenubarList(menubarList);
        view.menubarScrollLayout.setVisibility(View.GONE);
        view.menubarIconOuter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.menubarIconOuter.setVisibility(View.GONE);
                view.menubarScrollLayout.setVisibility(View.VISIBLE);
            }
        });
        view.menubarIconInner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.menubarScrollLayout.setVisibility(View.GONE);
                view.menubarIconOuter.setVisibility(View.VISIBLE);
            }
        });
        // android.R.id.content is the FrameLayout that holds the activity's views, which is why
        // FrameLayout params with a gravity place the menubar.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, layoutParams());
        // The layout params only place the view; resetMenubar is told separately whether the view
        // sits on the left.
        view.resetMenubar(mPosition == POSITION_LEFT);
        menubarView = view;
    }

    public static void showMenubar(Activity activity) {
        DenaStoreCnLog.d(TAG, "showMenubar");
        if (menubarView != null) {
            menubarView.setVisibility(View.VISIBLE);
        }
    }

    public static void showMenubar(Activity activity, int position) {
        // Stored even when no menubar exists yet, so the next addMenubar uses this side.
        mPosition = position;
        if (menubarView != null) {
            // Both the gravity and the view's own left or right arrangement are updated; changing
            // only one would leave them disagreeing.
            menubarView.setLayoutParams(layoutParams());
            menubarView.resetMenubar(mPosition == POSITION_LEFT);
        }
        showMenubar(activity);
    }

    public static void hideMenubar(Activity activity) {
        DenaStoreCnLog.d(TAG, "hideMenubar");
        if (menubarView != null) {
            menubarView.setVisibility(View.GONE);
        }
    }

    private static void removeMenubar() {
        if (menubarView != null && menubarView.getParent() != null) {
            ((ViewGroup) menubarView.getParent()).removeView(menubarView);
        }
        // Cleared even if the view was never attached.
        menubarView = null;
    }

    private static FrameLayout.LayoutParams layoutParams() {
        // Always anchored to the top. POSITION_RIGHT gives TOP|RIGHT, and any other value,
        // POSITION_LEFT included, gives TOP|LEFT.
        int gravity = Gravity.TOP | (mPosition == POSITION_RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }

    private static JSONObject genButton(String icon, String content, String description) throws JSONException {
        JSONObject button = new JSONObject();
        // Here icon_url holds a drawable resource name rather than a web address.
        button.put("type", MenubarButton.TYPE_NATIVE);
        button.put("icon_url", icon);
        button.put("content", content);
        button.put("description", description);
        return button;
    }
}
