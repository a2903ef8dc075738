/*
 * Lets a component take a Bundle through setData and hand one back through getData.
 */
package com.rennovik.android.wepayyou.utilities;

import android.os.Bundle;

public interface DataSharingInterface {
	public void setData(Bundle bundle);
	public Bundle getData();
}
