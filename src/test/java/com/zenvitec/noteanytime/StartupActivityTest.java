package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvitec.lc.LicenseKeyInputProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void invalidLicenceCacheFinishesWithoutStartingTheCabinet() {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(startup.isFinishing());
		// 出るのはライセンスのキー入力だけ (MainActivity は出ない)
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(LicenseKeyInputProxyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(null, shadowOf(startup).getNextStartedActivity());
	}
}
