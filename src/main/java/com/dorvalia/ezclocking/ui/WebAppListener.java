/*
 * Receives each parsed JavaScript request from WebAppInterface, on that class's Handler thread.
 */
package com.dorvalia.ezclocking.ui;

import com.dorvalia.ezclocking.core.LnEvent;

public interface WebAppListener {
	public void onWebAppResponse(LnEvent pEvent);
}
