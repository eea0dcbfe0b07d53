package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Class providing access to various runnables and various tasks used within the SDK
 */
public final class RunnableProvider {
	
	/**
	 * List of the type of Runnables that can be requested from the RunnableProvider
	 *
	 */
	public static final class RUNNABLE_TYPE {
		/**
		 * Type of the object expected to update the level of progress of a download.
		 */
		public static final int PROGRESS_UPDATER = 1;

		/**
		 * Type of the object expected to perform a download
		 */
		public static final int DOWNLOADER = 2;

		/**
		 * The Type of the object expected to display notifications on the different phases of the download process.
		 */
		public static final int NOTIFICATION = 3;

		/**
		 * Type of the object expected to perform a check.
		 */
		public static final int CHECKER = 4;

		/**
		 * Type of the object expected to handle completion.
		 */
		public static final int COMPLETION = 5;

		/**
		 * Type of the object run by the service.
		 */
		public static final int SERVICE = 6;
				
		/**
		 * Private constructor to prevent instantiation
		 */
		private RUNNABLE_TYPE(){};
		
	}

	/**
	 * Private constructor to prevent instantiation
	 */
	private RunnableProvider() { }
	
	/**
	 * Returns a runnable of the requested type.
	 * This runnable is not associated with a current download.
	 *
	 * @param RunnableType the type of runnable to return, based upon the RUNNABLE_TYPE class.
	 * @param name the name of the runnable being created
	 * @param descriptor a descriptor of the asset
	 * @param runimpl an instance of an implementation of the runnable
	 * @return the runnable requested, null if there is no matching type.
	 */
	@SuppressWarnings("incomplete-switch")
	public static NamedRunnable get(int RunnableType, String name, INamedRunnable.AssetDescriptor descriptor, ICNCRunnable runimpl)
	{
		// Only SERVICE is handled here. PROGRESS_UPDATER, DOWNLOADER, NOTIFICATION, CHECKER,
		// COMPLETION and any unknown value fall through to the null return, so callers must check
		// for null.
		switch(RunnableType)
		{
			case RUNNABLE_TYPE.SERVICE:
				return new ServiceRunnable(name, descriptor, runimpl);
		}

		// This is reached for every type except SERVICE.
		return null;
	}
}
