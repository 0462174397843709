package com.calravio.pickitcommon.other;

import android.app.IntentService;
import android.content.Intent;

/**
 * Keeps the record of a sale: P2PService starts it with the id of a printer seen for the first time
 * (extra "MacId"), or with no extra to resend a record still cached. This build holds no address to
 * send records to, so a record stays cached under cachedSalesTrackString and salesTrackBoolean
 * (sent) is never set.
 */
public class SalesTrackService extends IntentService {
	public static final String sharedPrefsName = "SalesTrack";
	public static final String salesTrackBoolean = "salesTrackSent";
	public static final String cachedSalesTrackString = "cachedSalesTrack";

	public SalesTrackService() {
		super("SalesTrackService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null; then, as with no extra, nothing is written.
		String mac = intent == null ? null : intent.getStringExtra("MacId");
		// Stored as "<id>,<milliseconds>", replacing any record cached before. IntentService runs
		// this on a worker thread, so the blocking commit stays off the main thread.
		if (mac != null)
			getSharedPreferences(sharedPrefsName, MODE_PRIVATE).edit()
					.putString(cachedSalesTrackString, mac + "," + System.currentTimeMillis()).commit();
	}
}
