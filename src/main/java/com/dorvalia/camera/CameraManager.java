/*
 * Wraps one android.hardware.Camera held in m_pCamera: openDriver must run before startPreview,
 * and closeDriver releases it, after which the other calls do nothing until the next open.
 */
package com.dorvalia.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens one of the device's cameras on a preview surface and hands its preview frames on.
 */
public class CameraManager {
	private Camera m_pCamera;

	public CameraManager(Activity activity) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public boolean hasCameraDevice(int iCameraIdx) {
		return iCameraIdx >= 0 && iCameraIdx < getNumberOfCameras();
	}

	/**
	 * Indices outside 0 to getNumberOfCameras()-1 fail here with IOException before Camera.open is
	 * reached; on a device with no cameras every index fails.
	 */
	public void openDriver(SurfaceHolder holder, int iCameraIdx) throws IOException {
		if (!hasCameraDevice(iCameraIdx))
			throw new IOException("no camera " + iCameraIdx);
		m_pCamera = Camera.open(iCameraIdx);
		m_pCamera.setPreviewDisplay(holder);
	}

	/**
	 * Needs a camera opened by openDriver; unlike stopPreview and closeDriver, this call does not
	 * check m_pCamera for null.
	 */
	public void startPreview() {
		m_pCamera.startPreview();
	}

	public void stopPreview() {
		if (m_pCamera != null)
			m_pCamera.stopPreview();
	}

	public void closeDriver() {
		if (m_pCamera != null) {
			m_pCamera.release();
			m_pCamera = null;
		}
	}

	public void setOneShotPreviewCallBack(Camera.PreviewCallback callback) {
		if (m_pCamera != null)
			m_pCamera.setOneShotPreviewCallback(callback);
	}
}
