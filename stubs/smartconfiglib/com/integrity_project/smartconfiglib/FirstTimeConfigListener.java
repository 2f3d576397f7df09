/*
 * Stand-in for the smart-config library, which no registry serves: the listener that
 * FirstTimeConfig tells how sending the settings went.
 */
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {
	enum FtcEvent {
		FTC_SUCCESS, FTC_ERROR
	}

	void onFirstTimeConfigEvent(FtcEvent event, Exception error);
}
