/*
 * Runs a QR decode loop as an LnThread. The constructor queues request 2, and handling it gives
 * this object to the camera manager as a one-shot preview callback, then emits a frame-updated
 * response. onPreviewFrame queues request 3 with the frame bytes and the camera. Handling request
 * 3 decodes the frame with ZXing, emits a decode response holding the Result, or null when no code
 * is found, and queues another request 2, so each frame leads to the next. Request 1 is the one
 * isTerminateEvent reports as terminating. One reader and one hint map are reused for every frame.
 */
package com.dorvalia.qrdecoder;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dorvalia.camera.CameraManager;
import com.dorvalia.ezclocking.core.LnEvent;
import com.dorvalia.ezclocking.core.LnThread;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;

import junit.framework.Assert;

public class LnDecoderThread extends LnThread implements Camera.PreviewCallback {
	private LnDecoderListener m_pDecoderListener;
	private CameraManager m_pCameraManager;
	// statistics for camera frame rate
	private long m_lElapsedStartTime;
	private long m_lFrameCnt;
	private MultiFormatReader m_pMultiFormatReader;
	/**
	 * Holds only POSSIBLE_FORMATS, limited to DecodeFormatManager.QR_CODE_FORMATS, and is
	 * reapplied before each decode.
	 */
	private Map<DecodeHintType, Object> m_pDecodeHints;

	public LnDecoderThread(CameraManager pCameraManager) {
		m_pCameraManager = pCameraManager	;
		m_pMultiFormatReader = new MultiFormatReader();

		Collection<BarcodeFormat> decodeFormats = EnumSet
				.noneOf(BarcodeFormat.class);
		decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		m_pDecodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		m_pDecodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		m_pMultiFormatReader.setHints(m_pDecodeHints);		

		// request the first camera one-shot preview
		sendMessage(
				2,
				null, null, false);

	}

	public void registerDecoderListener(LnDecoderListener pListener) {
		m_pDecoderListener = pListener;
	}

	public void sendMessage(int iEventType, Object pArg0, Object pArg1,
			boolean bSync) {
		// Only two arguments are carried: arg2 is always null for requests built here.
		LnDecoderRequestEvent event = new LnDecoderRequestEvent(iEventType,
				bSync, pArg0, pArg1, null);
		sendMessage(event);
	}
	
	public void saveBmp(Bitmap bitmap) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/saved_images");
		myDir.mkdirs();
		Random generator = new Random();
		// nextInt(10000) gives 0 to 9999, so a name such as Image-42.jpg can repeat, and the older
		// file is then deleted and replaced.
		int n = generator.nextInt(10000);
		String fname = "Image-" + n + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// no partial image is left behind
			file.delete();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}


	public Result decodeData(byte[] yuv, Camera camera) {
		Result rawResult = null;

		// Frame dimensions come from the camera's current preview size, so the byte array must
		// match that size.
		Camera.Size cameraSize = camera.getParameters().getPreviewSize();
		
		m_pMultiFormatReader.setHints(m_pDecodeHints);
		
		// The crop rectangle starts at 0,0 and spans the full width and height, so the whole frame
		// is scanned.
		LnLuminanceSource source = new LnLuminanceSource(yuv, cameraSize.width,
				cameraSize.height, 0, 0, cameraSize.width, cameraSize.height, false);
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
					rawResult = m_pMultiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// no code found in this frame
			} finally {
				// Resetting in finally clears reader state after both hits and misses, so the next
				// frame starts fresh.
				m_pMultiFormatReader.reset();
			}
		}
		return rawResult;
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
		// decode the frame data
		sendMessage(3, data, camera, false);
		// for debug
		if (m_lFrameCnt > 60) {
			long lElapsedStopTime = System.currentTimeMillis();
			long diffTime = lElapsedStopTime - m_lElapsedStartTime;
			float f = (float) m_lFrameCnt / (float) diffTime * 1000.0f;
			m_lFrameCnt = 0;
			m_lElapsedStartTime = System.currentTimeMillis();
		}
		m_lFrameCnt++;
	}
	
	@Override
	public void processEvent(LnEvent pEvent)
	{
		if (pEvent != null) {
			if (pEvent instanceof LnDecoderRequestEvent) {
				LnDecoderResponseEvent responseEvent = null;
				// A request type 1 produces no response, and any type other than 1, 2 or 3 fails
				// the assertion.
				switch (pEvent.getEventType()) {
				case 1:
					// terminate
					break;
				case 2:
					// request the preview frame (oneShot)
					m_pCameraManager.setOneShotPreviewCallBack(this);
					responseEvent = new LnDecoderResponseEvent(
						LnDecoderResponseEvent.LN_FRAME_UPDATED_EVENT,
						LnDecoderResponseEvent.LN_OK, null, null, null);
					break;

				case 3:
					// decode the frame, then request the next one
					Result rawResult = decodeData((byte[]) pEvent.getArg0(), (Camera) pEvent.getArg1());
					responseEvent = new LnDecoderResponseEvent(
							LnDecoderResponseEvent.LN_DECODE_EVENT,
							LnDecoderResponseEvent.LN_OK, rawResult, null, null);
					// Requesting the next preview only after decoding keeps at most one frame in
					// flight from this loop.
					sendMessage(
							2,
							null, null, false);
					break;
				default:
					Assert.assertTrue("processEvent wrong event type = "
							+ pEvent.getEventType(), false);
					break;
				}
				// Only types 2 and 3 reach here with a response.
				if (responseEvent != null)
					dispatchEvent(responseEvent);
			} else {
				Assert.assertTrue(
						"processEvent wrong type" + pEvent.getEventType(),
						false);
			}
		}
	}

	@Override
	public void responseEvent(LnEvent pEvent)
	{
		// Any other event class fails the assertion, which throws instead of delivering it.
		if (pEvent instanceof LnDecoderResponseEvent) {
			if (m_pDecoderListener != null)
				m_pDecoderListener.onDecoderResponse((LnDecoderResponseEvent) pEvent);
		} else {
			Assert.assertTrue("responseEvent wrong type",
					false);
		}
	}

	@Override
	public boolean isTerminateEvent(LnEvent pEvent)
	{
		boolean bTerminateEvent=false;
		// Only request events of type 1 count as termination; every other request type returns
		// false.
		if (pEvent instanceof LnDecoderRequestEvent) {
			switch(pEvent.getEventType())
			{
			case 1:
				bTerminateEvent = true;
				break;
			default:
				break;
			}
		} else {				
			Assert.assertTrue("processEvent wrong type"
					+ pEvent.getEventType(),
					false);
		}
		return bTerminateEvent;
	}
}
