/*
 * Lets a caller obtain the Handler that an implementing activity exposes.
 */
package com.utils;

import android.os.Handler;

public interface IActivity {
	Handler GetHandler();
}
