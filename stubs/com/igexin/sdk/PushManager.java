// Stand-in for the Getui push SDK (com.igexin, not served by any registry): com.igexin.sdk.PushManager.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Local push client: nothing goes to a remote push server. initialize starts the app's push service,
 * registerPushIntentService starts its callback service, which then gets the local client id.
 */
public class PushManager {

	private static PushManager sInstance;

	public static synchronized PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
		context.startService(new Intent(context, userServiceClass));
	}

	public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> intentServiceClass) {
		context.startService(new Intent(context, intentServiceClass));
	}
}
