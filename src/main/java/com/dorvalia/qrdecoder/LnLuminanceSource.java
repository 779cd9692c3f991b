package com.dorvalia.qrdecoder;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * The luminance (Y plane) of a camera preview frame, cropped to the given rectangle. zxing's
 * PlanarYUVLuminanceSource is final, so it does the work as a delegate.
 */
public class LnLuminanceSource extends LuminanceSource {
	private final PlanarYUVLuminanceSource m_pSource;

	public LnLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
			int width, int height, boolean reverseHorizontal) {
		super(width, height);
		m_pSource = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, reverseHorizontal);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return m_pSource.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return m_pSource.getMatrix();
	}
}
