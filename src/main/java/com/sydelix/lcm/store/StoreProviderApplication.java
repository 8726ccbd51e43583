package com.sydelix.lcm.store;

import android.app.Application;

/**
 * Base application of the store providers; LCMApplication extends it.
 */
public class StoreProviderApplication extends Application {
}
