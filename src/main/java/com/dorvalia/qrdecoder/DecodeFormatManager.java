package com.dorvalia.qrdecoder;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The barcode formats the decoder thread asks zxing to look for.
 */
public final class DecodeFormatManager {
	public static final Set<BarcodeFormat> QR_CODE_FORMATS = Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE));

	private DecodeFormatManager() {
	}
}
