/*
 * Defines the page's window.sphybrid.showBalanceButton script. execute then parses the four
 * numbers that script puts in the URL into a WGFViewRect for the game view controller.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * window.sphybrid.showBalanceButton(left, top, width, height): shows the platform's balance
 * button at that rect of the game view (GameViewController.showBalanceButton).
 */
public class ShowBalanceButtonCommand implements Command {
	private static String TAG = "ShowBalanceButtonCommand";

	@Override
	public String getName() {
		return "/show_balance_button";
	}

	@Override
	public String getJSInterface() {
		return "(function(){"
				+ "window.sphybrid.showBalanceButton = function(left, top, width, height){"
				+ "  location.href=\"sphybrid://" + getName()
				+ "#left=\" + left + \"&top=\" + top + \"&width=\" + width + \"&height=\" + height;"
				+ "}; })();";
	}

	@Override
	public void execute(Dot activity, Map<String, String> params) {
		if (Log.isShowDebugLog())
			Log.d(TAG, "execute ShowBalanceButtonCommand " + params);
		// A missing key hands parseInt a null, and a non-integer value also fails. Either way
		// NumberFormatException leaves execute and no button is shown.
		WGFViewRect rect = new WGFViewRect(Integer.parseInt(params.get("left")),
				Integer.parseInt(params.get("top")), Integer.parseInt(params.get("width")),
				Integer.parseInt(params.get("height")));
		activity.getGameViewController().showBalanceButton(rect);
	}
}
