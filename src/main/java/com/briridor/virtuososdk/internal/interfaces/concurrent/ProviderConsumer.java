package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.lang.reflect.Array;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class providing APIs to implement Provider/Consumer queues
 */
public final class ProviderConsumer
{

	/**
	 * Private constructor to prevent instantiation
	 */
	private ProviderConsumer(){}

	/**
	 * Generic interface to a builder object, abstracting construction of objects via
	 * builders.
	 *
	 * @param <T> The object type
	 */
	public interface IBuilder<T>
	{
		/**
		 * Build the object.
		 *
		 * @return the object
		 */
		T build();
	}

	/**
	 * The object to be provided to a consumer must implement this interface, providing access
	 * to the real object to be provided to the Consumer.
	 *
	 * @param <Data> The object
	 */
	public interface IConsumableObjectProvider<Data>
	{
		/**
		 * Retrieve the data, lazily constructed from this provider.
		 * 
		 * @return the object
		 */
		Data dataHolder();
	}

	/**
	 * Interface for objects that consume data from a ProviderConsumer Queue
	 *
	 * @param <T> The type of the consumable data
	 */
	public interface IConsumable<T extends IConsumable.IConsumableData<Data>,Data>
	{
		/**
		 * Consume the provided data.
		 *
		 */
		void Consume(T data);

		/**
		 * Abstraction of data for a Consumable.
		 *
		 * @param <Data> The type of the data
		 */
		interface IConsumableData<Data>
		{
			/**
			 * Obtain the data from this consumable data.
			 *
			 * @return the data or null if no data available.
			 */
			Data data();
		}
	}

	/**
	 * Implementation of Provider/Consumer for multiple consumers, each consumer having its own queue.
	 */
	@SuppressWarnings("all")
	public static final class ProviderConsumerQueueMgr<T extends IConsumable.IConsumableData<Data>, Data> implements IConsumableObjectProvider
	{
		/**
		 *
		 * @param num_writers The number of consumers and queues.
		 * @param bytes_per_buffer The size of a single buffer.
		 * @param max_mem_usage_for_buffers The memory available for all buffers.
		 * @param consumable_builder Instance of a builder used to build types implementing IConsumable.
		 * @param data_builder Instance of a builder used to build the Data object as supplied to the consumable.
		 */
		public ProviderConsumerQueueMgr(int num_writers, int bytes_per_buffer, int max_mem_usage_for_buffers, IBuilder<IConsumable<T,Data>> consumable_builder, IBuilder<Data> data_builder)
		{
			consumableBuilder = consumable_builder;
			dataBuilder = data_builder;
			// Integer division, so any remainder is dropped: 1,048,576 / 65,536 = 16, and 100,000
			// / 65,536 = 1. A bytes_per_buffer of zero throws ArithmeticException.
			bufferCapacity = (max_mem_usage_for_buffers/bytes_per_buffer);
			counter = new AtomicInteger(0);
			// Bounded to num_writers, so it can hold every handle at once. Each handle is an index
			// into workers.
			handles = new LinkedBlockingQueue<Integer>(num_writers);
			workers = (ConsumerWorker[]) Array.newInstance(ConsumerWorker.class, num_writers);
			executor = Executors.newFixedThreadPool(num_writers,new CnCThreadFactory("consumers"));

			try
			{
				for(int i=0;i<num_writers;i++)
				{
					// Handle i always refers to workers[i]. Each worker gets its own consumable
					// from the builder and its own queue.
					handles.put(i);
					workers[i] = new ConsumerWorker(consumable_builder.build(),new LinkedBlockingQueue<QueueItem>());
					executor.execute(workers[i]);
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Blocks if no consumers are available
		 *
		 * @return the next available handle for producers to put data to a queue.
		 */
		public Integer requestQueue() throws InterruptedException
		{
			synchronized (lock)
			{
				// Once released, this returns -1 instead of blocking. put, releaseQueue and
				// hasTasks all treat -1 as a no-op.
				if(released.get())
				{
					return -1;
				}
			}
			Integer handle = handles.take();
			// Release leaves one -1 per worker; it is put back so that every other waiter also wakes.
			if (handle == -1)
				handles.offer(-1);
			return handle;
		}

		/**
		 * Returns a handle back to the producers free queue handles.
		 *
		 * @param handle The handle to return.
		 */
		public void releaseQueue(int handle) throws InterruptedException
		{
			synchronized (lock)
			{
				// After release, returned handles are dropped so that only the -1 entries queued
				// by Release stay in handles.
				if(released.get() || handle == -1)
					return;
				handles.put(handle);
			}
		}

		/**
		 * @param handle The handle for an IConsumable where this data will be enqueued for consumption. @see requestQueue()
		 * @param consumable_data The data to be consumed.
		 * @throws InterruptedException If an interruption occurs while inserting into this queue.
		 */
		public void put(int handle,T consumable_data) throws InterruptedException
		{
			if(released.get() || handle == -1)
				return;
			workers[handle].enqueue(new DataItem(consumable_data));
		}

		/**
		 * Queries if there is a task on the queue for the provided handle.
		 *
		 * @param handle The handle for an IConsumable to query.
		 * @return true if there are pending tasks to be executed, otherwise false.
		 */
		public boolean hasTasks(int handle)
		{
			if(handle == -1)
				return false;
			return workers[handle].hasPending();
		}

		/**
		 * @return A new instance of the type of object as provided by the builder.
		 */
		@Override
		public Data dataHolder()
		{
			return dataBuilder.build();
		}

		final Object lock = new Object();
		final ConsumerWorker[] workers;
		final LinkedBlockingQueue<Integer> handles;
		final AtomicInteger counter;
		final IBuilder<IConsumable<T,Data>> consumableBuilder;
		final IBuilder<Data> dataBuilder;
		final int bufferCapacity;
		final ExecutorService executor;
		/**
		 * Private Flag used to indicate that this ProviderConsumerQueueMgr has been deactivated and can no longer accept data.
		 */
		private AtomicBoolean released = new AtomicBoolean(false);

		/**
		 * Stop the consumer tasks currently running. The manager is inactive after this point
		 * and the clients are responsible to drop any references to the instance to allow garbage collection.
		 *
		 */
		public void Release()
		{
			// This flag is set first so that put and enqueue reject new data before the stop items
			// are queued.
			released.set(true);
			try
			{
				synchronized (lock)
				{
					// Real handles are replaced by one -1 per worker, so callers still asking for
					// a queue receive -1. Each StopItem is queued behind any pending data, so that
					// data is still consumed before the worker ends.
					handles.clear();

					for(ConsumerWorker w : workers)
					{
						handles.put(-1);
						w.enqueue(new StopItem());
					}
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// shutdown does not interrupt the workers; each one ends when it takes its StopItem.
			executor.shutdown();
		}

		public boolean isReleased()
		{
			// Returns true only after every worker's run has finished, Release has been called and
			// the executor has terminated.
			for(ConsumerWorker w : workers)
			{
				if(w.running)
					return false;
			}
			return released.get() && executor.isTerminated();
		}


		/**
		 * sentinel is true only for StopItem, whose data is null.
		 */
		private abstract class QueueItem
		{
			final T data;
			final boolean sentinel;
			protected QueueItem(T d,boolean s)
			{
				data = d;
				sentinel = s;
			}
		}

		private class StopItem extends QueueItem
		{
			public StopItem()
			{
				super(null, true);
			}
		}
		private class DataItem extends QueueItem
		{
			public DataItem(T d)
			{
				super(d, false);
			}
		}

		private class ConsumerWorker implements Runnable
		{
			final IConsumable<T,Data> consumable;
			final LinkedBlockingQueue<QueueItem> queue;
			volatile boolean running = true;
			public ConsumerWorker(IConsumable<T,Data> consumable_data, LinkedBlockingQueue<QueueItem> queue)
			{
				consumable = consumable_data;
				this.queue = queue;
			}

			public void enqueue(QueueItem data) throws InterruptedException
			{
				// After release, only sentinels get through, so a StopItem can always be queued
				// while new data is refused.
				synchronized (lock)
				{
					if(!released.get() || data.sentinel)
						queue.put(data);
				}
			}

			public boolean hasPending()
			{
				// Counts items still queued, including a queued StopItem. An item already taken
				// for consumption is not counted.
				return queue.size() > 0;
			}

			@Override
			public void run()
			{
				try
				{
					// Items are consumed in FIFO order until a sentinel arrives. An interrupt also
					// ends the loop, and running becomes false either way.
					QueueItem data = queue.take();
					while(!data.sentinel)
					{
						try
						{
							consumable.Consume(data.data);
						} catch (RuntimeException e)
						{
							e.printStackTrace();
						}
						data = queue.take();
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				running = false;
			}
		}
	}
}
