/*
 * Turns a string into a square black-on-white Bitmap through zxing's MultiFormatWriter; the
 * constructor fixes the contents, format and side, and encodeAsBitmap encodes them again on each
 * call.
 */
package com.dorvalia.qrencoder;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes a text as a square barcode bitmap of the given format and side.
 */
public class QRCodeEncoder {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private String m_pContents;
	private BarcodeFormat m_pFormat;
	private int m_iDimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		m_pContents = data;
		// format must be the exact name of a BarcodeFormat constant, such as QR_CODE, or valueOf
		// throws IllegalArgumentException.
		m_pFormat = BarcodeFormat.valueOf(format);
		m_iDimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix result = new MultiFormatWriter().encode(m_pContents, m_pFormat, m_iDimension, m_iDimension);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index: with width 200, the module at x=3, y=2 goes to 2*200+3 = 403.
				pixels[y * width + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
