/*
 * Carries a single call, willQueueIdentifier, across a Binder connection so that the other side
 * can swap or keep an identifier before it is queued. The implementing side extends Stub, whose
 * onTransact unpacks the incoming Parcel, calls the implementation and writes the reply. Callers
 * get an interface through asInterface, which returns either the local object or a Proxy that does
 * the same marshalling in reverse. Both sides must agree on the descriptor string, the transaction
 * code and the Parcel layout: an int flag of 1 or 0, followed by the identifier only when the flag
 * is 1.
 */
package com.briridor.virtuososdk.subscriptions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 *
 * Provides a feed item before it is queued for download.
 * <p>Return the identifier that should be queued; if no change is to be made just return the passed in identifier.
 */
public interface ISubscriptionsService extends android.os.IInterface
{
   /** Local-side IPC implementation stub class. */
   public static abstract class Stub extends android.os.Binder implements com.briridor.virtuososdk.subscriptions.ISubscriptionsService
   {
      private static final java.lang.String DESCRIPTOR = "com.briridor.virtuososdk.subscriptions.ISubscriptionsService";
      /** Construct the stub at attach it to the interface. */
      public Stub()
      {
         // Registering the descriptor lets queryLocalInterface on this binder return the object
         // itself, which asInterface relies on to skip the proxy for callers in the same process.
         this.attachInterface(this, DESCRIPTOR);
      }
      /**
       * Cast an IBinder object into an com.briridor.virtuososdk.subscriptions.ISubscriptionsService interface,
       * generating a proxy if needed.
       */
      public static com.briridor.virtuososdk.subscriptions.ISubscriptionsService asInterface(android.os.IBinder obj)
      {
         if ((obj==null)) {
            return null;
         }
         // A non-null local interface means the binder lives in this process, so calls go straight
         // to the object with no marshalling; otherwise every call goes through transact.
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (((iin!=null)&&(iin instanceof com.briridor.virtuososdk.subscriptions.ISubscriptionsService))) {
            return ((com.briridor.virtuososdk.subscriptions.ISubscriptionsService)iin);
         }
         return new com.briridor.virtuososdk.subscriptions.ISubscriptionsService.Stub.Proxy(obj);
      }
      @Override public android.os.IBinder asBinder()
      {
         return this;
      }
      @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
      {
         switch (code)
         {
            case INTERFACE_TRANSACTION:
            {
               // Answering the interface query with the descriptor lets the framework check which
               // interface this binder implements.
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_willQueueIdentifier:
            {
               // Rejects a Parcel whose leading token does not match the descriptor, so a call
               // meant for another interface is not read as an identifier.
               data.enforceInterface(DESCRIPTOR);
               com.briridor.virtuososdk.client.IIdentifier _arg0;
               // A flag of 0 means the caller passed null, so the implementation may receive a
               // null identifier and has to handle it.
               if ((0!=data.readInt())) {
                  _arg0 = (com.briridor.virtuososdk.client.IIdentifier) com.briridor.virtuososdk.client.IIdentifier.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0 = null;
               }
               com.briridor.virtuososdk.client.IIdentifier _result = this.willQueueIdentifier(_arg0);
               // The no-exception marker must come before the result, because the proxy calls
               // readException before it reads anything else.
               reply.writeNoException();
               if ((_result!=null)) {
                  reply.writeInt(1);
                  _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               }
               else {
                  reply.writeInt(0);
               }
               return true;
            }
         }
         return super.onTransact(code, data, reply, flags);
      }
      private static class Proxy implements com.briridor.virtuososdk.subscriptions.ISubscriptionsService
      {
         private android.os.IBinder mRemote;
         Proxy(android.os.IBinder remote)
         {
            mRemote = remote;
         }
         @Override public android.os.IBinder asBinder()
         {
            return mRemote;
         }
         @Override public com.briridor.virtuososdk.client.IIdentifier willQueueIdentifier(com.briridor.virtuososdk.client.IIdentifier identifier) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            com.briridor.virtuososdk.client.IIdentifier _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               if ((identifier!=null)) {
                  _data.writeInt(1);
                  identifier.writeToParcel(_data, 0);
               }
               else {
                  _data.writeInt(0);
               }
               // Blocks until the other side replies; flags of 0 ask for a two-way call rather
               // than a one-way one.
               mRemote.transact(Stub.TRANSACTION_willQueueIdentifier, _data, _reply, 0);
               // Rethrows on this side any exception that the remote implementation reported
               // through the reply.
               _reply.readException();
               if ((0!=_reply.readInt())) {
                  _result = (com.briridor.virtuososdk.client.IIdentifier) com.briridor.virtuososdk.client.IIdentifier.CREATOR.createFromParcel(_reply);
               }
               else {
                  _result = null;
               }
            }
            finally {
               // Both Parcels go back to the pool even when transact or unparcelling throws.
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }
      }
      /**
       * Proxy and Stub must use the same code; a call with any other number falls through to
       * super.onTransact.
       */
      static final int TRANSACTION_willQueueIdentifier = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
   }
   public IIdentifier willQueueIdentifier(IIdentifier identifier)
         throws RemoteException;
}
