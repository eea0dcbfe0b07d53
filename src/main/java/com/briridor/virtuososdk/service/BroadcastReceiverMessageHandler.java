package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The BroadcastReceiverMessageHandler is a thread safe object that can register and invoke multiple {@link BaseBroadcastHandler} objects to handle
 * incoming intents.
 * The handler makes sure that inbound intents are handled properly.
 */
public final class BroadcastReceiverMessageHandler
{
	/*
	 * The base handler that must be used by users of the BroadcastReceiverMessageHandler class. Using and extending this base class we can register for
	 * different commands, and we can provide an implementation of the handling separate for each handler we have.
	 */
	public abstract static class BaseBroadcastHandler
	{						
		/**
		 * Handle a message received by this service.
		 * 
		 * @param aContext - the application context
		 * @param aIntent - the intent to be handled. Guaranteed to be an intent that is registered with this handler.
		 */
		protected abstract void handleMessage(Context aContext, Intent aIntent);

		// build the current handler with the default intents to register for.
		public BaseBroadcastHandler(ComponentName defaultReceiver, Intent... intents)
		{
			CnCLogger.Log.dev("Constructing");
			// This is assigned before registerIntent, which reads it to fill in missing
			// components.
			_component = defaultReceiver;
			registerIntent(intents);
		}

		// build the current handler - give the client direct context for establishing
		// the receiving component.
		public BaseBroadcastHandler(@NonNull Context packageContext, @NonNull Class<?> defaultReceiver, Intent... intents)
		{
			this(new ComponentName(packageContext, defaultReceiver), intents);
		}


		// same as before, without passing a default receiver.
		public BaseBroadcastHandler(Intent... intents)
		{
			this(null, intents);
		}

		private void handleReceive(Context aContext, Intent aIntent)
		{ 
			// check the intent and check if we can handle it. If so, call implementation to handle it.
			if(aIntent == null)
			{
				CnCLogger.Log.d("%s Cannot handle a null intent", this.getClass().getSimpleName());
				return;
			}

			// The intent is checked again on the executor thread because it may have been
			// unregistered, or the handler cleared, after canHandleIntent accepted it in
			// onReceive.
			final int hash = aIntent.filterHashCode();
			if(!_handledIntentCodes.contains(hash))
			{
				CnCLogger.Log.w("%s intent hashcode [%s] for %s is not registered.", this.getClass().getSimpleName(), hash, aIntent.getAction());
			}
			else
			{
				CnCLogger.Log.dev("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .",  hash, this.getClass().getSimpleName(), aIntent.getAction());
				handleMessage(aContext, aIntent);
				CnCLogger.Log.dev("intent hashcode [%s] %s handled by %s.",  hash, aIntent.getAction(), this.getClass().getSimpleName());
			}

		}

		/**
		 * Register the given intent as a message the current handler knows how to handle.
		 * This method is thread safe and re-entrant. If another intent has the same
		 * filter values, it will be ignored.
		 * 
		 * @warning: Note that the handler will block/deny all messages it can't handle. It's good practice to register for all Intents
		 *  you expect to want to handle at object construction and never unregister unless you are removing the functionality.
		 * @param intents - the intents that we would like to register for.
		 */
		public void registerIntent(Intent... intents)
		{
			if(null != intents)
			{
				CnCLogger.Log.v("%s Trying to add [%s] intents.", this.getClass().getSimpleName(), intents.length);

				int sucessfullyRegisteredIntents = 0;
				for (int i = 0; i < intents.length; i++)
				{
					// Elements must not be null.
					Intent iter = intents[i];
					//set component here.
					ComponentName comp = iter.getComponent();
					// The passed intent is changed in place: one without a component gets the
					// default receiver, which may be null. This happens before hashing because the
					// filter hash covers the component, so an incoming intent only matches if it
					// carries the same component.
					if(comp == null)
						iter.setComponent(_component);
					final int hash = iter.filterHashCode();
					// Registration is by filter hash only. A second intent with equal filter
					// values, or any intent whose hash collides, counts as already registered and
					// is ignored.
					if(_handledIntentCodes.add(hash))
					{
						sucessfullyRegisteredIntents ++;
						CnCLogger.Log.dev("%s Added hash[%s] for %s.", this.getClass().getSimpleName(), hash, iter);
					}
					else
					{
						CnCLogger.Log.dev("%s Ignored hash %s for %s.", this.getClass().getSimpleName(), hash, iter);
					}
				}
				CnCLogger.Log.v("%s Managed to add [%s] intents.", this.getClass().getSimpleName(), sucessfullyRegisteredIntents);
			}
		}

		public void unregisterIntent(Intent... intents)
		{
			if(null != intents)
			{
				CnCLogger.Log.v("%s Trying to remove [%s] intents.", this.getClass().getSimpleName(), intents.length);

				int sucessfullyDeregisteredIntents = 0;
				for (int i = 0; i < intents.length; i++)
				{
					Intent iter = intents[i];
					// No default component is applied here. To remove an intent registered without
					// a component, pass one with that component set, such as the same instance
					// given to registerIntent.
					final int hash = iter.filterHashCode();
					if(_handledIntentCodes.remove(hash))
					{
						sucessfullyDeregisteredIntents ++;
						CnCLogger.Log.dev("%s removed hash[%s] for %s.", this.getClass().getSimpleName(), hash, iter);
					}
					else
					{
						CnCLogger.Log.w("%s Failed removing hash[%s] for %s. Registered????", this.getClass().getSimpleName(), hash, iter);
					}
				}
				CnCLogger.Log.v("%s Managed to remove [%s] intents.", this.getClass().getSimpleName(), sucessfullyDeregisteredIntents);
			}
		}

		public void clear()
		{
			_handledIntentCodes.clear();
		}

		public boolean canHandleIntent(Intent iter)
		{
			if(iter == null)
			{
				CnCLogger.Log.w("%s intent is null - cannot handle.", this.getClass().getSimpleName());
				return false;
			}
			final int hash = iter.filterHashCode();
			if(!_handledIntentCodes.contains(hash))
			{
				CnCLogger.Log.v("%s cannot handle %s with code: %s.", this.getClass().getSimpleName(), iter, hash);
				return false;
			}
			return true;
		}

		private final ComponentName _component;

		private final Set<Integer> _handledIntentCodes = new ConcurrentHashSet<Integer>();

	}

	public BroadcastReceiverMessageHandler()
	{
		this(1);
	}

	public BroadcastReceiverMessageHandler(int aMaxConcurrency)
	{
		// A concurrency of 0 or below is raised to 1.
		this._maxConcurrency = Math.max(1, aMaxConcurrency);
		_executor =new CnCThreadPoolExecutor(1, _maxConcurrency, new CnCThreadFactory("msg_handler"));
	}

	private abstract class MessageHandlerRunnable implements Runnable
	{
		private MessageHandlerRunnable(@NonNull BaseBroadcastHandler h, @NonNull BroadcastReceiver.PendingResult result, AtomicInteger count)
		{
			this.baseBroadcastHandler = h;
			this.pendingResult = result;
			this.closeCount = count;
			// The task is counted at construction, before it is submitted, so its count is in
			// place before it can run and decrement.
			this.closeCount.incrementAndGet();
		}

		@Override
		public void run()
		{
			CnCLogger.Log.v("trying task for [%s] handler.", baseBroadcastHandler.getClass().getSimpleName());
			try
			{
				baseBroadcastHandler.handleReceive(getContext(), getIntent());
			}
			catch(Throwable t)
			{
				CnCLogger.Log.e("handler[%s] failed handling intent: %s", baseBroadcastHandler.getClass().getSimpleName(), getIntent().getAction(), t);
			}
			finally
			{
				// This runs even when the handler throws, so every task gives back its count and
				// the pending result is always finished.
				try
				{
					// if we are the last out - count should pull to 0.
					if (closeCount.decrementAndGet() == 0 ) {
						CnCLogger.Log.v("Finishing pending result " + pendingResult.toString());
						pendingResult.finish();
					}
				}
				catch(java.lang.IllegalStateException e)
				{
					// finish() throws IllegalStateException on a result that was already finished;
					// here that is only logged.
					CnCLogger.Log.w("Illegal state on broadcast finishing broadcast receiver");
				}
			}
		}

		abstract Context getContext();
		abstract Intent getIntent();
		private BaseBroadcastHandler baseBroadcastHandler;
		private BroadcastReceiver.PendingResult pendingResult;
		private AtomicInteger closeCount;
	};


	public void onReceive(@NonNull final Context context, @NonNull final Intent aIntent, BroadcastReceiver.PendingResult result)
	{
		CnCLogger.Log.dev("checking handlers[total:%s] for handling of : %s ", _messageHandlers.size(), aIntent);
		// The counter starts at 1 as a hold for this loop. A task that finishes while later tasks
		// are still being submitted therefore cannot drive it to 0 and finish the pending result
		// early. With two matching handlers it goes 1, 2, 3. Each task and the final decrement
		// below take one off, and whichever reaches 0 finishes the result exactly once.
		final AtomicInteger counter = new AtomicInteger(1);
		for(final BaseBroadcastHandler iter : _messageHandlers)
		{
			// check the intent and check if we can handle it. If so, call implementation to handle it.
			if(iter.canHandleIntent(aIntent))
			{
				CnCLogger.Log.v("found handler[%s] for intent : %s", iter.getClass().getSimpleName(), aIntent.getAction());
				_executor.submit(new MessageHandlerRunnable(iter, result, counter) {
					@Override
					Context getContext()
					{
						return context;
					}

					@Override
					Intent getIntent()
					{
						return aIntent;
					}

				});
			}

		}
		// This releases the loop's own hold. It reaches 0 here when no handler matched, or when
		// every submitted task has already finished; otherwise the last task to finish calls
		// finish().
		if (counter.decrementAndGet() == 0) {
			CnCLogger.Log.d("no handler found for intent : %s", aIntent);
			result.finish();
		}
	}




	/**
	 * Register a message handler. This method is thread safe and reentrant.
	 * @warning: Note that the BroadcastReceiverMessageHandler will block all messages it can't handle. It's good practice to register all handlers
	 *  you expect to want to handle at object construction and never unregister unless you really need to.
	 * @param aMessageHandlers - message handlers to use for incoming messages. We can register multiple handlers to handle different messages.
	 */
	public void registerMessageHandler(BaseBroadcastHandler... aMessageHandlers)
	{
		if(null != aMessageHandlers)
		{
			CnCLogger.Log.v("Trying to add [%s] handlers.", aMessageHandlers.length);

			int sucessfullyRegisteredIntents = 0;
			for (int i = 0; i < aMessageHandlers.length; i++)
			{
				BaseBroadcastHandler iter = aMessageHandlers[i];
				// A handler already in the set, by the set's equality, is ignored and not counted.
				if(_messageHandlers.add(iter))
				{
					sucessfullyRegisteredIntents ++;
					CnCLogger.Log.dev("Added handler[%s].", iter.getClass().getSimpleName());
				}
				else
				{
					CnCLogger.Log.dev("Ignored handler[%s].", iter.getClass().getSimpleName());
				}
			}
			CnCLogger.Log.v("Managed to add [%s] handlers. Total registered now %s", sucessfullyRegisteredIntents, _messageHandlers.size());
		}
	}
	/**
	 * Unregister a message handler. This method is thread safe and reentrant.
	 * @param aMessageHandlers - message handlers to remove from handling incoming messages.
	 */
	public void unregisterMessageHandler(BaseBroadcastHandler... aMessageHandlers)
	{
		if(null != aMessageHandlers)
		{
			CnCLogger.Log.v("Trying to remove [%s] handlers.", aMessageHandlers.length);

			int sucessfullyDeregisteredIntents = 0;
			for (int i = 0; i < aMessageHandlers.length; i++)
			{
				BaseBroadcastHandler iter = aMessageHandlers[i];
				if(_messageHandlers.remove(iter))
				{
					sucessfullyDeregisteredIntents ++;
					CnCLogger.Log.dev("removed handler[%s].", iter.getClass().getSimpleName());
				}
				else
				{
					CnCLogger.Log.w("Failed removing handler[%s]. Registered????", iter.getClass().getSimpleName());
				}
			}
			CnCLogger.Log.v("Managed to remove [%s] handlers. Total registered now %s", sucessfullyDeregisteredIntents, _messageHandlers.size());
		}
	}

	public void clear()
	{
		for(BaseBroadcastHandler iter: _messageHandlers)
		{
			iter.clear();
		}
		// Each handler's codes are cleared first, so a task already queued for that handler
		// rejects the intent in handleReceive instead of handling it.
		_messageHandlers.clear();
	}


	private final int _maxConcurrency;

	private final Set<BaseBroadcastHandler> _messageHandlers = new ConcurrentHashSet<BaseBroadcastHandler>();

	private final CnCThreadPoolExecutor _executor;
}
