/*
 * Checks the auth code that the work_flow screen builds from the phone's identifiers.
 * Robolectric's telephony shadow is given fixed values, or none, and then GetAuthCode is called.
 * Its result is Base64-decoded, XXTEA-decrypted with the screen's key and parsed as JSON, so each
 * field can be compared. READ_PHONE_STATE is granted before the screen is built.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.td.lib.XXTEA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The workflow reminder's screen (work_flow) packs the phone's identifiers and enciphers them with XXTEA. */
@RunWith(RobolectricTestRunner.class)
public class WorkFlowTest {

	@Test
	public void packsThePhonesIdentifiersEnciphered() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setLine1Number("13800000002");
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setSimSerialNumber("89860000000000000001");
		work_flow screen = Robolectric.buildActivity(work_flow.class).setup().get();

		String code = screen.GetAuthCode();
		// Base64 with the DEFAULT flag ends its output with a line break, and the code keeps it.
		assertTrue(code.endsWith("\n"));
		byte[] sealed = Base64.decode(code, Base64.DEFAULT);
		// XXTEA works on 32-bit words, so the sealed bytes must come in a multiple of 4.
		assertEquals(0, sealed.length % 4);
		// the screen's own key, as the server reads it
		byte[] plain = XXTEA.decrypt(sealed, "XXTEA_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
		JSONObject ids = new JSONObject(new String(plain, StandardCharsets.UTF_8));
		assertEquals("860000000000001", ids.getString("deviceId"));
		assertEquals("13800000002", ids.getString("phoneNumber"));
		assertEquals("460001234567890", ids.getString("imsi"));
		// The SIM serial number set on the shadow is read back under the imei key.
		assertEquals("89860000000000000001", ids.getString("imei"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, ids.getString("model"));
	}

	@Test
	public void aPhoneWithoutASimSendsEmptyFields() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// No identifiers are set on the shadow here. The fields are expected as empty strings
		// rather than missing keys, since getString would throw on a missing key.
		work_flow screen = Robolectric.buildActivity(work_flow.class).setup().get();
		byte[] plain = XXTEA.decrypt(Base64.decode(screen.GetAuthCode(), Base64.DEFAULT),
				"XXTEA_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
		JSONObject ids = new JSONObject(new String(plain, StandardCharsets.UTF_8));
		assertEquals("", ids.getString("imsi"));
		assertEquals("", ids.getString("imei"));
		assertEquals("", ids.getString("phoneNumber"));
	}
}
