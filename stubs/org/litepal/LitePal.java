// Stand-in for LitePal 1.x (org.litepal:core, not served by any registry): org.litepal.LitePal, the entry
// the Application calls once in onCreate.
package org.litepal;

import android.content.Context;

/**
 * Holds the application context the ORM opens its database with (assets/litepal.xml names the
 * database, its version and the mapped classes). A new context (a new Application) makes the next
 * database access open the database again for that context.
 */
public class LitePal {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getContext() {
		if (sContext == null) {
			throw new IllegalStateException("LitePal.initialize(context) was not called");
		}
		return sContext;
	}
}
