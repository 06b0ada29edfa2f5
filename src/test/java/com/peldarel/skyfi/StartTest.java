package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import org.junit.Test;

public class StartTest extends AppHarness {

	@Test
	public void opensOnThreeTabsShowingNotConnected() {
		start();
		idle();
		TabHost tabs = main().findViewById(android.R.id.tabhost);
		String seen = "";
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			seen += tabs.getCurrentTabTag() + " ";
		}
		assertEquals("control timer settings ", seen);
		tabs.setCurrentTab(0);
		assertEquals("NOT CONNECTED", text(R.id.textViewFilterChange));
	}
}
