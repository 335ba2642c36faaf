package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startShowsNoOpenDatabase()
	{
		UI ui = App.start();
		assertTrue(ShadowToast.showedToast("Running as root") || ShadowToast.showedToast("Device is not rooted. Will run in ordinary user mode"));
		assertEquals("No database is open", ((TextView)ui.findViewById(R.id.uiTextViewNoOpenDatabase)).getText().toString());
		assertNotNull(ui.findViewById(R.id.uiAdViewParent));
		assertNotNull(G.menu);
	}
}
