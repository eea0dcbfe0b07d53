/*
 * Carries one call, getServer, across process boundaries. A client wraps the service's binder with
 * asInterface, and the Proxy writes the interface token and transaction code into a parcel.
 * Stub.onTransact checks the token, calls the real getServer, and writes back a no-exception
 * marker followed by the string. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.RemoteException;

/**
 * Binder interface of the local playback server service.
 */
public interface IClientHTTPService extends android.os.IInterface
{
   /** Local-side IPC implementation stub class. */
   public static abstract class Stub extends android.os.Binder implements com.briridor.virtuososdk.interfaces.IClientHTTPService
   {
      private static final java.lang.String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IClientHTTPService";
      /** Construct the stub at attach it to the interface. */
      public Stub()
      {
         this.attachInterface(this, DESCRIPTOR);
      }
      /**
       * Cast an IBinder object into an com.briridor.virtuososdk.interfaces.IClientHTTPService interface,
       * generating a proxy if needed.
       */
      public static com.briridor.virtuososdk.interfaces.IClientHTTPService asInterface(android.os.IBinder obj)
      {
         // A null binder maps to null, so callers must check the result.
         if ((obj==null)) {
            return null;
         }
         // In the same process the binder returns the service object itself, and calls go direct
         // without parceling.
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (((iin!=null)&&(iin instanceof com.briridor.virtuososdk.interfaces.IClientHTTPService))) {
            return ((com.briridor.virtuososdk.interfaces.IClientHTTPService)iin);
         }
         return new com.briridor.virtuososdk.interfaces.IClientHTTPService.Stub.Proxy(obj);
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
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_getServer:
            {
               // Rejects a parcel whose token is not this DESCRIPTOR before any work is done.
               data.enforceInterface(DESCRIPTOR);
               java.lang.String _result = this.getServer();
               // Written before the result because the proxy reads the exception marker first,
               // then the string.
               reply.writeNoException();
               reply.writeString(_result);
               return true;
            }
         }
         // Codes not handled here fall back to the Binder default.
         return super.onTransact(code, data, reply, flags);
      }
      private static class Proxy implements com.briridor.virtuososdk.interfaces.IClientHTTPService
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
         @Override public java.lang.String getServer() throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            java.lang.String _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(Stub.TRANSACTION_getServer, _data, _reply, 0);
               // Rethrows on this side an exception the service reported in the reply.
               _reply.readException();
               _result = _reply.readString();
            }
            finally {
               // Both parcels are pooled; recycling them in finally returns them even when
               // transact or readException throws.
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }
      }
      static final int TRANSACTION_getServer = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
   }
   /**
    * The base URL of the local playback server, e.g. "http://127.0.0.1:port/", or null if it did not start in time.
    */
   public String getServer() throws RemoteException;
}
