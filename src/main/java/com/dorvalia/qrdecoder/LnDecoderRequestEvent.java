package com.dorvalia.qrdecoder;

import com.dorvalia.ezclocking.core.LnEvent;

/**
 * A request queued to LnDecoderThread: 1 terminate, 2 arm a one-shot preview, 3 decode the frame
 * in pArg0 taken by the camera in pArg1.
 */
public class LnDecoderRequestEvent extends LnEvent {
	public LnDecoderRequestEvent(int iEventType, boolean bSync, Object pArg0, Object pArg1, Object pArg2) {
		super(iEventType, bSync, pArg0, pArg1, pArg2);
	}
}
