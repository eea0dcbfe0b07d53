package com.briridor.virtuososdk;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.subscriptions.SubscriptionsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test host app's subscriptions service, declared in src/test/AndroidManifest.xml: it keeps the
 * asset ids of the items the SDK processed and of those it is about to queue.
 */
public class TestSubscriptionsService extends SubscriptionsService {

	public static final List<String> processed = new CopyOnWriteArrayList<String>();
	public static final List<String> queued = new CopyOnWriteArrayList<String>();

	public TestSubscriptionsService() {
		super(TestSubscriptionsService.class.getName());
	}

	@Override
	public void processedAsset(IIdentifier aIdentifier) {
		processed.add(((IAsset) aIdentifier).getAssetId());
	}

	@Override
	public IIdentifier willAddAssetToQueue(IIdentifier aIdentifier) {
		queued.add(((IAsset) aIdentifier).getAssetId());
		return aIdentifier;
	}
}
