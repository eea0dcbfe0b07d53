package com.briridor.virtuososdk.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DirectoryMaintainerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A self deletion event returns when a watched child directory can no longer be made, here
	 * because a plain file now stands where its parent directory was.
	 */
	@Test
	public void recoveryEndsWhenAChildDirectoryCannotBeMade() throws Exception {
		final String root = folder.getRoot().getPath();
		File parent = new File(root, "media");
		File child = new File(parent, "video");
		DirectoryMaintainer maintainer = DirectoryMaintainer.getInstance();
		assertTrue(maintainer.addandCreateDirectoryWithDependants(root, child.getPath()));
		assertTrue(child.isDirectory());

		assertTrue(child.delete() && parent.delete() && parent.createNewFile());
		// the observer of the root, as the maintainer keeps it, gets the event a deletion delivers
		Map<String, FileObserver> monitors = ReflectionHelpers.getField(maintainer, "monitors");
		final FileObserver observer = monitors.get(root);
		Thread recovery = new Thread(new Runnable() {
			@Override
			public void run() {
				observer.onEvent(FileObserver.DELETE_SELF, root);
			}
		});
		recovery.setDaemon(true);
		recovery.start();
		recovery.join(5000);
		assertFalse(recovery.isAlive());
		assertFalse(child.exists());
	}
}
