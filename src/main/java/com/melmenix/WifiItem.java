/*
 * Holds the icon, name and state views of one Wi-Fi list row.
 */
package com.melmenix;

import android.widget.ImageView;
import android.widget.TextView;

public class WifiItem {
	public ImageView wifiICO = null;
	public TextView wifiName = null;
	public TextView wifiState = null;
}
