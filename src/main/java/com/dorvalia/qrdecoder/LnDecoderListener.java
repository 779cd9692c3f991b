/*
 * Receives the decoder responses that LnDecoderThread passes on from its responseEvent method.
 */
package com.dorvalia.qrdecoder;

public interface LnDecoderListener {
	public void onDecoderResponse(LnDecoderResponseEvent pEvent);
}
