/*
 * Tests startup with a version-check address stored in the default shared preferences. Nothing
 * answers on localhost port 9, so start must go on without the update notice. A local HttpServer
 * on a free port serves the code 46; across two starts it must be read only once, yet the notice
 * must show both times.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private static void updateAddress(String address)
	{
		// commit, unlike apply, returns only after the write, so the address is stored before the
		// activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("updateAddress", address).commit();
	}

	@Test
	public void startGoesOnWhenTheUpdateAddressDoesNotAnswer()
	{
		updateAddress("http://localhost:9/latest_version_code");
		UI ui = App.start();
		// Either root toast is accepted because the result depends on the machine running the
		// tests.
		assertTrue(ShadowToast.showedToast("Running as root") || ShadowToast.showedToast("Device is not rooted. Will run in ordinary user mode"));
		assertFalse(ShadowToast.showedToast("A newer version is available"));
		assertEquals("No database is open", ((TextView)ui.findViewById(R.id.uiTextViewNoOpenDatabase)).getText().toString());
		assertNotNull(ui.findViewById(R.id.uiAdViewParent));
	}

	@Test
	public void versionCheckTellsOfAHigherCode() throws Exception
	{
		AtomicInteger reads = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below to build the address.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			reads.incrementAndGet();
			// The body is a version code followed by a newline. The assertions require 46 to count
			// as newer.
			byte[] body = "46\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			updateAddress("http://localhost:" + server.getAddress().getPort() + "/latest_version_code");
			App.start();
			assertTrue(ShadowToast.showedToast("A newer version is available"));
			assertNotNull(G.uiRelativeLayoutParent.getParent());
			// Clearing the toast history checks the second start's toast on its own.
			ShadowToast.reset();
			App.start();
			// The second start does not fetch again, yet still reports the newer version.
			assertEquals("read at most once a day", 1, reads.get());
			assertTrue(ShadowToast.showedToast("A newer version is available"));
		}
		finally
		{
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}
