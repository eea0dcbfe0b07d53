/*
 * Checks that a logging broadcast sent to the app's starter changes the logger level only once the
 * service intent it produces is started.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogConfigurationTest {

	@Test
	public void loggingBroadcastToTheStarterSetsTheLoggersLevel() {
		Intent configure = new Intent("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING")
				.putExtra("loglevel", CommonUtil.CnCLogLevel.ERROR.intValue());
		Intent started = ServiceTestSupport.sendToStarter(configure);
		// Checked before the service runs, so the later check shows the level came from starting
		// the service and not from the broadcast alone.
		assertFalse(CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.ERROR));

		// the service relays the request to the logger's receiver
		ServiceTestSupport.startService(started);

		assertTrue(CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.ERROR));
	}
}
