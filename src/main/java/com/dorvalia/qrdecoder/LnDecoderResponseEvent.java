/*
 * Decoder output event: the event type tells a frame request apart from a finished decode, and a
 * separate response code, LN_OK or LN_ERROR, carries the outcome.
 */
package com.dorvalia.qrdecoder;

import com.dorvalia.ezclocking.core.LnEvent;

public class LnDecoderResponseEvent extends LnEvent {
	// Event type
	final static public int LN_FRAME_UPDATED_EVENT = 50000;
	final static public int LN_DECODE_EVENT = 3000;

	// Response code
	final static public int LN_OK = 100;
	final static public int LN_ERROR = 101;
	private int m_iResponseCode;

	public LnDecoderResponseEvent(int iEventType, int iResponseCode,
			Object pArg0, Object pArg1, Object pArg2) {
		super(iEventType, false, pArg0, pArg1, pArg2);
		m_iResponseCode = iResponseCode;
	}

	public int getResponseCode() {
		return m_iResponseCode;
	}
}
