package com.briridor.virtuososdk.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job: the service expires downloaded assets past their end window, their expiry after download (ead) or after
 * first play (eap) when an asset update asks it to (ACTION_PROCESS_EXPIRY), and again when its alarm, set for the
 * expiry after the app's first play of an asset, goes off; the app's observer hears of each.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

	private List<String> expired;
	private IAssetManager manager;
	private long now;

	@Before
	public void setUp() {
		RunningService.create();
		now = System.currentTimeMillis() / 1000;
		Virtuoso virtuoso = new Virtuoso(RunningService.app());
		manager = virtuoso.getAssetManager();
		expired = RunningService.assetNotices(virtuoso);
	}

	@After
	public void releaseDatabase() {
		VSdkDb.release();
	}

	/** A file asset that the engine completed at the given time, with the app's expiry rules. */
	private IFile downloaded(long aCompleted, long aEad, long aEap, long aFirstPlay, long aEndWindow) {
		IFile file = manager.createFileAsset("http://127.0.0.1:1/" + aCompleted + aEad + aEap + aEndWindow, "a", "video/mp4", null);
		((IEngVAsset) file).setCompletionTime(aCompleted);
		((Assets) manager).getDownloadQueue().markComplete((IEngVAsset) file);
		file.setEad(aEad);
		file.setEap(aEap);
		file.setEndWindow(aEndWindow);
		((IEngVAsset) file).setFirstPlayTime(aFirstPlay);
		// the update asks the service to process expiry
		assertTrue(manager.update(file));
		return file;
	}

	@Test
	public void assetsPastTheirWindowsExpire() throws Exception {
		IFile kept = downloaded(now, 3600, 3600, now, now + 3600);
		IFile pastEnd = downloaded(now, -1, -1, 0, now - 10);
		IFile pastEad = downloaded(now - 100, 50, -1, 0, Long.MAX_VALUE);
		IFile pastEap = downloaded(now - 100, -1, 50, now - 60, Long.MAX_VALUE);
		// still queued when its window ends: the engine gives it up
		IFile queued = manager.createFileAsset("http://127.0.0.1:1/queued", "q", "video/mp4", null);
		manager.getQueue().add(queued);
		queued.setEndWindow(now - 10);
		manager.update(queued);

		assertTrue(RunningService.waitFor(() -> expired.size() == 4));
		assertTrue(expired.containsAll(Arrays.asList("expired " + pastEnd.getId(), "expired " + pastEad.getId(),
				"expired " + pastEap.getId(), "expired " + queued.getId())));
		assertEquals(0, manager.getQueue().size());
		assertEquals(11, ((IFile) manager.get(pastEad.getId())).getDownloadStatus());
		assertEquals(10, ((IFile) manager.get(kept.getId())).getDownloadStatus());
	}

	@Test
	public void expiryAlarmExpiresTheAssetWhenItsTimeComes() throws Exception {
		IFile soon = downloaded(now, -1, 3, 0, Long.MAX_VALUE);
		// the app's player starts: the first play time is set and expiry processed
		assertTrue(Common.Events.addPlayStartEvent(RunningService.app(), soon.getAssetId(), soon.getUuid()));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) RunningService.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm[] set = new ShadowAlarmManager.ScheduledAlarm[1];
		assertTrue(RunningService.waitFor(() -> (set[0] = alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent()
				.getAction().endsWith(".virtuoso.intent.action.ACTION_PROCESS_EXPIRY")).findFirst().orElse(null)) != null));
		ShadowAlarmManager.ScheduledAlarm alarm = set[0];
		// set 5 s after the asset's expiry after play
		long firstPlay = ((IFile) manager.get(soon.getId())).getFirstPlayTime();
		assertTrue(firstPlay >= now);
		assertEquals((firstPlay + 3 + 5) * 1000, alarm.getTriggerAtMs());
		assertTrue(expired.isEmpty());

		Thread.sleep(3500);
		alarm.operation.send();
		assertTrue(RunningService.waitFor(() -> expired.contains("expired " + soon.getId())));
	}
}
