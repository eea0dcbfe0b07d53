package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A runnable with a name, a type (see <code>RunnableProvider.RUNNABLE_TYPE</code>) and an asset descriptor.
 * Running it runs the wrapped implementation, if there is one; subclasses may override run() instead.
 */
public abstract class NamedRunnable implements INamedRunnable<Object>, Runnable
{
	private final String name;

	/**
	 * The type of the runnable, one of <code>RunnableProvider.RUNNABLE_TYPE</code>.
	 */
	protected final int type;

	private final INamedRunnable.AssetDescriptor descriptor;

	private final ICNCRunnable impl;

	/**
	 * Constructor
	 * @param name the name of the runnable being created
	 * @param type the type of the runnable, one of <code>RunnableProvider.RUNNABLE_TYPE</code>
	 * @param descriptor a descriptor of the asset
	 * @param impl an instance of an implementation of the runnable, may be null
	 */
	protected NamedRunnable(String name, int type, INamedRunnable.AssetDescriptor descriptor, ICNCRunnable impl)
	{
		this.name = name;
		this.type = type;
		this.descriptor = descriptor;
		this.impl = impl;
	}

	@Override
	public String Name() {
		return name;
	}

	@Override
	public INamedRunnable.AssetDescriptor AssetDescriptor() {
		return descriptor;
	}

	/**
	 * Runs the wrapped implementation, if there is one.
	 */
	@Override
	public void run() {
		if (impl != null)
			impl.run();
	}

	@Override
	public abstract Object Runnable();
}
