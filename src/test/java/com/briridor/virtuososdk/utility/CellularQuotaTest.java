/*
 * Checks CommonUtil's cellular quota logic against usage stored in the registry under
 * cell_quota_used, with a 1 MB quota set through Settings: usage is held in bytes, a negative
 * quota turns the limit off, and starting a new quota period clears the stored usage.
 */
package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellularQuotaTest {

	@Test
	public void quotaInMegabytesAgainstTheUsageInTheRegistry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CommonUtil.setApplicationContext(app);
		Settings settings = Settings.getInstance(app, "com.briridor.virtuososdk.test");
		RegistryInstance registry = new RegistryInstance(app.getContentResolver(), "com.briridor.virtuososdk.test");
		settings.setCellularDataQuota(1).save();

		assertEquals(0.0, CommonUtil.usedCellQuota(registry), 0);
		assertTrue(CommonUtil.cellularDataQuotaOK(settings, registry));

		registry.set("cell_quota_used", "1048575.0");
		// 1048575 bytes is one byte short of 1 MiB (1048576), and the test expects a full 1.0
		// still reported available and the quota still OK.
		assertEquals(1.0, CommonUtil.availableCellQuota(registry, settings), 0);
		assertTrue(CommonUtil.cellularDataQuotaOK(settings, registry));

		registry.set("cell_quota_used", "2000000.0");
		// 2000000 bytes is past the 1 MiB quota; the expected availability is 0.0, not a negative
		// amount, and the quota check fails.
		assertEquals(0.0, CommonUtil.availableCellQuota(registry, settings), 0);
		assertFalse(CommonUtil.cellularDataQuotaOK(settings, registry));

		// a negative quota means no limit
		settings.setCellularDataQuota(-5).save();
		assertTrue(CommonUtil.cellularDataQuotaOK(settings, registry));

		// a new quota period clears the usage
		settings.setCellularDataQuota(1).save();
		Thread.sleep(1100); // the period start is kept in whole seconds: a new one must differ from the stored one
		settings.resetCellularDataQuotaStart().save();
		assertEquals(0.0, CommonUtil.usedCellQuota(registry), 0);
		assertTrue(CommonUtil.cellularDataQuotaOK(settings, registry));
	}
}
