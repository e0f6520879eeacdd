package com.dravovio.eva.client.injection;

import com.dravovio.eva.client.App;

/**
 * Fills an App's own fields. DaggerAppComponent is the implementation in this package.
 */
public interface AppInjector {
	void inject(App app);
}
