package com.briridor.virtuososdk.drm;

import static com.briridor.virtuososdk.client.drm.UUIDS.WIDEVINE_UUID;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource.UnrecognizedInputFormatException;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.IDrmInitData.SchemeInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fetches offline keys for protected content. The DRM module makes an offline key request from
 * the init data, the license manager posts it to the license server, the DRM module takes the
 * response and the resulting key set id is stored through the license manager under the cache id
 * of the init data.
 * 
 * The work runs on a worker thread of the fetcher, one request after the other. Every
 * drmInitData and fetch call ends in exactly one {@link KeyResponseHandler#onKeyResponse} call,
 * made on the worker thread (or on the calling thread once the fetcher is closed).
 * 
 * @exclude
 */
@TargetApi(18)
public class KeyFetcher
{
	/**
	 * Receives the outcome of key fetches.
	 */
	public interface KeyResponseHandler
	{
		/**
		 * Called once per fetch.
		 * 
		 * @param cacheId The cache id of the init data (Base64 of the request data), or null if the
		 *            init data could not be read.
		 * @param keySetId The stored key set id, or null on error.
		 * @param error The failure, or null on success.
		 */
		void onKeyResponse(String cacheId, byte[] keySetId, Exception error);

		/**
		 * Called when the device has been provisioned.
		 */
		void onProvisioned();
	}

	/**
	 * The data and mime type a key request is made from.
	 */
	public static class RequestObject
	{
		public final byte[] mAtomData;
		public final String mMimeType;

		public RequestObject(byte[] data, String mimeType)
		{
			mAtomData = data;
			mMimeType = mimeType;
		}
	}

	/**
	 * Provisions the device for a DRM module: gets a provision request from it, executes it through
	 * the application's license manager and hands the response back.
	 */
	public static class SessionProvisioner
	{
		private final Context context;
		private final MediaDrm mediaDrm;
		private final KeyResponseHandler handler;
		private volatile boolean closed = false;
		private boolean provisioning = false;

		public SessionProvisioner(Context context, MediaDrm mediaDrm, KeyResponseHandler handler)
		{
			this.context = context;
			this.mediaDrm = mediaDrm;
			this.handler = handler;
		}

		/**
		 * Provisions on a new thread, then calls onProvisioned, or onKeyResponse with a null cache
		 * id if provisioning failed. Does nothing while provisioning is running or once closed.
		 */
		public synchronized void requestProvisioning()
		{
			if (provisioning || closed)
			{
				return;
			}
			provisioning = true;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Exception error = null;
					try
					{
						provision();
					}
					catch (Exception e)
					{
						CnCLogger.Log.e("Provisioning failed", e);
						error = e;
					}
					synchronized (SessionProvisioner.this)
					{
						provisioning = false;
					}
					if (closed)
					{
						return;
					}
					if (error == null)
					{
						handler.onProvisioned();
					}
					else
					{
						handler.onKeyResponse(null, null, error);
					}
				}
			}).start();
		}

		/**
		 * Stops callbacks of a provisioning that is still running.
		 */
		public void close()
		{
			closed = true;
		}

		void provision() throws Exception
		{
			MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
			// The DRM module does not tell its scheme; Widevine is the scheme the SDK provisions
			// for, and the license manager uses the UUID only for logging.
			byte[] response = LicenseManager.getInstance(context).executeProvisionRequest(WIDEVINE_UUID, request);
			mediaDrm.provideProvisionResponse(response);
			CnCLogger.Log.d("Device provisioned");
		}
	}

	private final Context context;
	private final UUID schemeUuid;
	private final ILicenseManager licenseManager;
	private final KeyResponseHandler handler;
	private final HashMap<String, String> optionalKeyRequestParameters; // May be null.
	private final MediaDrm mediaDrm;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * @param context The Android context.
	 * @param schemeUuid The UUID of the DRM scheme.
	 * @param licenseManager Executes the key requests and stores the keys.
	 * @param handler Receives the outcome of each fetch.
	 * @param optionalKeyRequestParameters The key request parameters. May be null.
	 * @throws UnsupportedDrmException If the DRM module of the scheme cannot be created.
	 */
	public KeyFetcher(Context context, UUID schemeUuid, ILicenseManager licenseManager, KeyResponseHandler handler, HashMap<String, String> optionalKeyRequestParameters)
	throws UnsupportedDrmException
	{
		this.context = context;
		this.schemeUuid = schemeUuid;
		this.licenseManager = licenseManager;
		this.handler = handler;
		this.optionalKeyRequestParameters = optionalKeyRequestParameters;
		try
		{
			mediaDrm = new MediaDrm(schemeUuid);
		}
		catch (UnsupportedSchemeException e)
		{
			throw new UnsupportedDrmException(1, e);
		}
		catch (Exception e)
		{
			throw new UnsupportedDrmException(2, e);
		}
	}

	/**
	 * Fetches and stores the offline keys for the given init data.
	 * 
	 * @param initData The DRM init data of the content.
	 */
	public void drmInitData(final IDrmInitData initData)
	{
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				fetchKeys(initData);
			}
		});
	}

	/**
	 * Downloads an fMP4 init segment, reads its pssh boxes with the extractor, then fetches and
	 * stores the offline keys for them. An init segment that is not fMP4 or carries no pssh box of
	 * the scheme is reported as {@link UnrecognizedInputFormatException}.
	 * 
	 * @param initSegmentUrl The url of the init segment.
	 * @param extractor Reads the init segment.
	 */
	public void fetch(final String initSegmentUrl, final FragmentedMp4Extractor extractor)
	{
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				IDrmInitData initData;
				try
				{
					initData = readInitSegment(initSegmentUrl, extractor);
				}
				catch (Exception e)
				{
					CnCLogger.Log.e("Could not read drm init data from " + initSegmentUrl, e);
					handler.onKeyResponse(null, null, e);
					return;
				}
				fetchKeys(initData);
			}
		});
	}

	/**
	 * Releases the DRM module once the requests already made have finished. May be called from
	 * the handler's callbacks.
	 */
	public synchronized void close()
	{
		if (worker.isShutdown())
		{
			return;
		}
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				mediaDrm.release();
			}
		});
		worker.shutdown();
	}

	private void execute(Runnable task)
	{
		try
		{
			worker.execute(task);
		}
		catch (RejectedExecutionException e)
		{
			CnCLogger.Log.w("Key fetcher already closed");
			handler.onKeyResponse(null, null, e);
		}
	}

	private IDrmInitData readInitSegment(String initSegmentUrl, FragmentedMp4Extractor extractor) throws IOException
	{
		IDrmInitData initData;
		HttpURLConnection connection = CommonUtil.Parser.getConnection(new URL(initSegmentUrl));
		try
		{
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299)
			{
				throw new IOException("Unexpected response code " + responseCode + " for " + initSegmentUrl);
			}
			InputStream in = connection.getInputStream();
			try
			{
				initData = extractor.readDrmInitData(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
		if (initData.get(schemeUuid) == null)
		{
			throw new UnrecognizedInputFormatException("No pssh for " + schemeUuid + " in " + initSegmentUrl);
		}
		return initData;
	}

	/**
	 * The same request data and cache id as VirtuosoDrmSessionManager builds, so the keys stored
	 * here are found by its sessions.
	 */
	private RequestObject buildRequestObject(IDrmInitData initData)
	{
		SchemeInitData schemeData = initData.get(schemeUuid);
		if (schemeData == null || schemeData.data == null)
		{
			throw new IllegalStateException("Media does not support uuid: " + schemeUuid);
		}
		byte[] data = schemeData.data;
		if (Util.SDK_INT < 21)
		{
			// Before Android 21 only the scheme specific payload of the pssh box is sent.
			byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, WIDEVINE_UUID);
			if (psshData != null)
			{
				data = psshData;
			}
		}
		return new RequestObject(data, schemeData.mimeType);
	}

	private void fetchKeys(IDrmInitData initData)
	{
		String cacheId = null;
		byte[] keySetId = null;
		Exception error = null;
		byte[] sessionId = null;
		try
		{
			RequestObject request = buildRequestObject(initData);
			cacheId = Base64.encodeToString(request.mAtomData, Base64.NO_WRAP);
			MediaDrm.KeyRequest keyRequest;
			try
			{
				sessionId = mediaDrm.openSession();
				keyRequest = mediaDrm.getKeyRequest(sessionId, request.mAtomData, request.mMimeType, MediaDrm.KEY_TYPE_OFFLINE, optionalKeyRequestParameters);
			}
			catch (NotProvisionedException e)
			{
				CnCLogger.Log.i("Provisioning before the key request for " + cacheId);
				new SessionProvisioner(context, mediaDrm, handler).provision();
				handler.onProvisioned();
				if (sessionId == null)
				{
					sessionId = mediaDrm.openSession();
				}
				keyRequest = mediaDrm.getKeyRequest(sessionId, request.mAtomData, request.mMimeType, MediaDrm.KEY_TYPE_OFFLINE, optionalKeyRequestParameters);
			}
			byte[] response = licenseManager.executeKeyRequest(schemeUuid, keyRequest);
			keySetId = mediaDrm.provideKeyResponse(sessionId, response);
			if (!licenseManager.saveKey(context, cacheId, keySetId))
			{
				throw new IOException("Could not save the key for " + cacheId);
			}
			CnCLogger.Log.d("Offline key stored for " + cacheId);
		}
		catch (Exception e)
		{
			CnCLogger.Log.e("Key fetch failed for " + cacheId, e);
			error = e;
			keySetId = null;
		}
		finally
		{
			if (sessionId != null)
			{
				try
				{
					mediaDrm.closeSession(sessionId);
				}
				catch (Exception e)
				{
					CnCLogger.Log.w("Could not close drm session: " + e.getMessage());
				}
			}
		}
		handler.onKeyResponse(cacheId, keySetId, error);
	}
}
