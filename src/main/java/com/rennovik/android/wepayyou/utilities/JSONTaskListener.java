/*
 * Callback that JSONTask calls on the main thread with the JSON result of its request.
 */
package com.rennovik.android.wepayyou.utilities;

import org.json.JSONObject;

public interface JSONTaskListener {
	public void onResponseReceived(JSONObject data);
}
