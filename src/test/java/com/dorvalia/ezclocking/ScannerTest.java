/*
 * Drives ScannerFragment end to end under Robolectric against the test server. setUpHost registers
 * a host with one activity and shadow cameras, openScanner shows the fragment for that activity
 * and creates its preview surface, and showToCamera feeds one NV21 frame made from a QR bitmap to
 * the camera the fragment opened, so they must run in that order. Tests then wait for the dialog,
 * toast or clock count each scan gives.
 */
package com.dorvalia.ezclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvalia.ezclocking.core.LnClockActivity;
import com.dorvalia.ezclocking.ui.ClockFragment;
import com.dorvalia.ezclocking.ui.HostFragment;
import com.dorvalia.ezclocking.ui.ScannerFragment;
import com.dorvalia.qrencoder.QRCodeEncoder;
import com.dorvalia.security.MCrypt;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScannerTest extends AppTestBase {
	private String bob;
	private int shop;
	private ScannerFragment scanner;

	@After
	public void resetCameras() {
		// Camera infos and the reclock interval are static and outlive a test, so both are reset
		// here; setUpHost sets the interval to 0.
		ShadowCamera.clearCameraInfo();
		ScannerFragment.DEFAULT_RECLOCK_IN_ELASPED_TIME = 3000;
	}

	private void setUpHost(int cameras) throws Exception {
		bob = register("Bob", "bob@x.io");
		shop = addActivity(bob, "Shop");
		for (int i = 0; i < cameras; i++)
			ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
		ScannerFragment.DEFAULT_RECLOCK_IN_ELASPED_TIME = 0;
	}

	/** Opens the scanner as HostFragment's button does, and creates its surface as the host would. */
	private void openScanner() throws Exception {
		loginApp("Bob", "bob@x.io");
		// Only the activity id is set before the object goes in as the fragment's serializable
		// argument.
		LnClockActivity act = new LnClockActivity();
		act.setActivityID(shop);
		scanner = new ScannerFragment();
		Bundle args = new Bundle();
		args.putSerializable("LnClockActivityObject", act);
		scanner.setArguments(args);
		show(scanner);
		SurfaceView surface = activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The shadow surface never calls back by itself, so surfaceCreated is sent to each
		// callback; the array copy keeps a callback that changes the list from breaking the loop.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			callback.surfaceCreated(holder);
	}

	/** Shows the code to the camera: one NV21 preview frame holding the image. */
	private void showToCamera(Bitmap code) throws Exception {
		// Reads the fragment's private m_pCameraManager and its m_pCamera by name, so renaming
		// either field breaks this helper.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "m_pCameraManager"), "m_pCamera");
		ShadowCamera device = shadowOf(camera);
		// Frames are only delivered once the fragment has set a preview callback on the shadow
		// camera.
		waitFor(() -> ReflectionHelpers.getField(device, "previewCallback") != null);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes,
		// e.g. 640x480 gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++) {
				int c = x < code.getWidth() && y < code.getHeight() ? code.getPixel(x, y) : Color.WHITE;
				// Integer luma with weights of 299, 587 and 114 thousandths: black gives 0 and
				// white gives 255, stored as byte -1.
				frame[y * size.width + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
			}
		device.invokePreviewCallback(frame);
	}

	private Bitmap code(String text) throws Exception {
		// Encrypts the text with MCrypt, hex-encodes it and draws it as a QR bitmap, with 240 as
		// the size argument.
		return new QRCodeEncoder(MCrypt.bytesToHex(new MCrypt().encrypt(text)), null, "TEXT_TYPE", "QR_CODE", 240).encodeAsBitmap();
	}

	@Test
	public void aClientsCodeClocksThemInAndTheHostSeesIt() throws Exception {
		setUpHost(1);
		register("Ann", "ann@x.io");
		loginApp("Ann", "ann@x.io");
		openClient();
		// Uses the code the client screen itself rendered, so this checks what the app encodes
		// against what it decodes.
		Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.clientQRCodeImageView)).getDrawable()).getBitmap();

		openScanner();
		assertEquals(View.GONE, activity.findViewById(R.id.camera_switch_button).getVisibility());
		showToCamera(code);
		waitFor(() -> text(R.string.dialog_clock_add_title).equals(alertTitle()));
		assertEquals("Ann", shadowOf(alert()).getMessage().toString());

		show(new HostFragment());
		ViewGroup rules = activity.findViewById(R.id.ruleListLayout);
		// The rule list fills asynchronously; three child views are awaited before the second one
		// is used.
		waitFor(() -> rules.getChildCount() == 3);
		((ViewGroup) ((ViewGroup) rules.getChildAt(1)).getChildAt(2)).getChildAt(0).performClick();
		waitFor(() -> current() instanceof ClockFragment && ((ViewGroup) activity.findViewById(R.id.clockListLinearLayout)).getChildCount() == 2);
	}

	@Test
	public void unreadableCodeUnknownUserExpiredCodeAndExpiredSession() throws Exception {
		setUpHost(1);
		openScanner();
		showToCamera(new QRCodeEncoder("hello", null, "TEXT_TYPE", "QR_CODE", 240).encodeAsBitmap());
		waitFor(() -> text(R.string.dialog_invalid_qrcode_title).equals(alertTitle()));
		alert().dismiss();

		showToCamera(code("L2=1:UID=999:exp=" + CODE_EXPIRY));
		waitFor(() -> "Unregistered user error!!!".equals(ShadowToast.getTextOfLatestToast()));

		register("Ann", "ann@x.io");
		// An expiry one minute in the past gives the expired dialog and records no clock.
		showToCamera(code("L2=1:UID=" + lastUserId + ":exp=" + (System.currentTimeMillis() - 60000)));
		waitFor(() -> text(R.string.dialog_qrcode_expired_title).equals(alertTitle()));
		alert().dismiss();
		assertEquals(0, clocks());

		// Ends the scanner's session on the server with the stored cookie; the next scan must
		// still add the clock, and only once.
		post("logout.php", setting().loadCookies().get(0).getValue());
		showToCamera(code("L2=1:UID=" + lastUserId + ":exp=" + CODE_EXPIRY));
		waitFor(() -> text(R.string.dialog_clock_add_title).equals(alertTitle()));
		assertEquals("Ann", shadowOf(alert()).getMessage().toString());
		assertEquals(1, clocks());

		// the login that the scanner sends on opening again resends nothing
		String session = setting().loadCookies().get(0).getValue();
		controller.pause().resume();
		waitFor(() -> !session.equals(setting().loadCookies().get(0).getValue()) && !scanner.isShowingProgressDialog());
		assertEquals(1, clocks());
	}

	private int clocks() throws Exception {
		// Counts the "clock_id" keys in the host's clock_view reply: n keys split the text into n
		// + 1 pieces, so one clock gives 2 pieces and a count of 1.
		return post("clock_view.php", bob, "activity_id", "" + shop).split("\"clock_id\"").length - 1;
	}

	@Test
	public void switchButtonReopensTheOtherCameraAndNoCameraShowsTheError() throws Exception {
		setUpHost(2);
		openScanner();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View button = activity.findViewById(R.id.camera_switch_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, setting().loadPreferrence().getCameraIdx());

		ShadowCamera.clearCameraInfo();
		openScanner();
		assertEquals(text(R.string.dialog_open_camera_error_title), alertTitle());
		assertNotEquals(null, scanner);
	}
}
