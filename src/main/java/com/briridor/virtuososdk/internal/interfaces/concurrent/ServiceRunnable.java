package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A NamedRunnable tagged with the SERVICE type. Its Runnable() accessor returns this same
 * instance.
 */
class ServiceRunnable extends NamedRunnable {
	
	/**
	 * Constructor
	 * @param name the name of the runnable being created
	 * @param descriptor a descriptor of the asset
	 * @param runnable an instance of an implementation of the runnable
	 */
	public ServiceRunnable(String name, INamedRunnable.AssetDescriptor descriptor, ICNCRunnable runnable)
	{
		super(name, RunnableProvider.RUNNABLE_TYPE.SERVICE, descriptor, runnable);
		
	}
	
	/**
	 * returns a reference to this
	 * @return this runnable
	 */
	public ServiceRunnable getSelf()
	{
		return this;
	}

	@Override
	public Object Runnable() {
		return getSelf();
	}

	 	
}
