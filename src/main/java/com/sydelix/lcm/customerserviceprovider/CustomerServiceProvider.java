/*
 * Process-wide entry point that opens the customer-service screen. Callers get the single instance
 * through getInstance and may set a domain and a lifecycle listener on it. They then call showCS,
 * which passes the domain to CsActivity as an intent extra.
 */
package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.CsActivity;

public class CustomerServiceProvider {
	private static final String TAG = "CustomerServiceProvider";
	private LifeCycleListener lifeCycleListener;
	private String mDomain;

	private CustomerServiceProvider() {

	}

	private static CustomerServiceProvider customerServiceProvider;

	/**
	 * CSLog.init runs on every call, not only the first, so the logging flags are re-read from
	 * whichever activity is passed.
	 */
	public static CustomerServiceProvider getInstance(Activity activity) {
		CSLog.init(activity);
		if (customerServiceProvider == null) {
			customerServiceProvider = new CustomerServiceProvider();
		}
		return customerServiceProvider;
	}

	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
		this.lifeCycleListener = lifeCycleListener;
	}

	public LifeCycleListener getLifeCycleListener() {
		return lifeCycleListener;
	}

	public void showCS(Activity activity) {
		CSLog.d(TAG, "showCS");
		Intent intent = new Intent(activity, CsActivity.class);
		// This extra is null when setDomain was never called.
		intent.putExtra("domain", mDomain);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// A failed launch is reported to the user by a toast and logged, instead of
			// propagating.
			Toast.makeText(activity, Res.getString(activity, "cs_activity_not_found"), Toast.LENGTH_LONG).show();
			CSLog.e(TAG, "launch CsActivity error.", e);
		}
	}

	public interface LifeCycleListener {
		void onResume(Activity activity);

		void onPause(Activity activity);
	}

}
