package com.dorvalia.ezclocking.ui;

import com.dorvalia.ezclocking.core.LnEvent;

/**
 * A request of the web app, made by WebAppInterface.sendAndroidReqest: its event code and the
 * param1, param2 and param3 objects as the three arguments.
 */
public class WebAppRequestEvent extends LnEvent {
	public WebAppRequestEvent(int iEventType, boolean bSync, Object pArg0, Object pArg1, Object pArg2) {
		super(iEventType, bSync, pArg0, pArg1, pArg2);
	}
}
