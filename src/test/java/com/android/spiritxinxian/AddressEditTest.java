/*
 * Robolectric tests for the server-address screen, with the results read back from the "login"
 * preferences. Saving with button1 stores the address, a default name and the VPN settings, then
 * finishes, and a new instance loads them back into its fields. Turning the VPN on without a VPN
 * address makes the save fail, and turning the VPN off is written at once.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddressEditTest {

	@Test
	public void savesAddressesAndVpnAndReadsThemBack() {
		// setup() takes the activity through create, start and resume, so the fields exist and are
		// filled from the preferences.
		ActivityController<addressedit> controller = Robolectric.buildActivity(addressedit.class).setup();
		addressedit screen = controller.get();
		((EditText) screen.findViewById(R.id.p_address1)).setText("127.0.0.1:8765");
		((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
		((EditText) screen.findViewById(R.id.vpn_ip_adress_et)).setText("10.0.0.1");
		((EditText) screen.findViewById(R.id.vpn_username_et)).setText("vpnuser");
		((EditText) screen.findViewById(R.id.vpn_password_et)).setText("secret");
		((EditText) screen.findViewById(R.id.vpn_port_et)).setText("443");
		((Button) screen.findViewById(R.id.button1)).performClick();
		// Finishing shows that the save passed its checks.
		assertTrue(screen.isFinishing());

		SharedPreferences shared = screen.getSharedPreferences("login", 0);
		assertEquals("127.0.0.1:8765", shared.getString("p_address1", null));
		// An address typed without a name gets the default label.
		assertEquals(screen.getString(R.string.network11), shared.getString("p_name1", null));
		assertTrue(shared.getBoolean("is_open_vpn", false));
		assertEquals("vpnuser", shared.getString("vpn_username", null));

		// A fresh instance reads the stored values back, which proves the save went through the
		// preferences and not only the open screen.
		addressedit again = Robolectric.buildActivity(addressedit.class).setup().get();
		assertEquals("127.0.0.1:8765", ((EditText) again.findViewById(R.id.p_address1)).getText().toString());
		assertEquals("10.0.0.1", ((EditText) again.findViewById(R.id.vpn_ip_adress_et)).getText().toString());
		assertTrue(((SwitchButton) again.findViewById(R.id.switch_button)).isChecked());
	}

	@Test
	public void vpnOnWithoutAddressIsRefusedAndNothingOfTheVpnIsSaved() {
		addressedit screen = Robolectric.buildActivity(addressedit.class).setup().get();
		((SwitchButton) screen.findViewById(R.id.switch_button)).setChecked(true);
		((Button) screen.findViewById(R.id.button1)).performClick();

		// The save is refused: the screen stays open and the VPN address field shows an error.
		assertFalse(screen.isFinishing());
		assertNotNull(((EditText) screen.findViewById(R.id.vpn_ip_adress_et)).getError());
		// A refused save writes nothing for the VPN address.
		assertEquals("", screen.getSharedPreferences("login", 0).getString("vpn_ip", ""));
	}

	@Test
	public void turningTheVpnOffIsCommittedAtOnce() {
		addressedit screen = Robolectric.buildActivity(addressedit.class).setup().get();
		SwitchButton vpn = (SwitchButton) screen.findViewById(R.id.switch_button);
		vpn.setChecked(true);
		// Switching on alone already stores true, without pressing save; that makes the check
		// after switching off meaningful.
		assertTrue(screen.getSharedPreferences("login", 0).getBoolean("is_open_vpn", false));
		vpn.setChecked(false);

		// The default here is true, so the assertion fails unless false was actually written.
		assertFalse(screen.getSharedPreferences("login", 0).getBoolean("is_open_vpn", true));
	}
}
