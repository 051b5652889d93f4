package com.pelvitec.Z7.app.im;

/**
 * States of a relogin, set from login callbacks in ContactListCallbackHandler.
 */
enum ReloginState {
	/** Relogin hasn't been kicked off yet*/
	RELOGIN_NOT_STARTED,
	RELOGIN_IN_PROGRESS,
	RELOGIN_SUCCESSFUL,
	RELOGIN_FAILED
}
