/*
 * Carries eight download engine calls between processes. asInterface hands a client either the
 * local service object or a Proxy. The Proxy writes the interface token, any argument and a
 * transaction code into a parcel, and Stub.onTransact dispatches on that code to the real method,
 * then writes a no-exception marker and any result. Six proxy methods share two helpers, one for
 * calls with no result and one for calls returning a double; state and setTestSettings marshal
 * their own parcels. Stub and proxy stay in step only while both use the same DESCRIPTOR, code
 * numbering and field order.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Binder interface of the download service: engine state, pause and resume, throughput and test settings.
 */
public interface IVirtuosoService extends android.os.IInterface
{
   /** Local-side IPC implementation stub class. */
   public static abstract class Stub extends android.os.Binder implements com.briridor.virtuososdk.interfaces.IVirtuosoService
   {
      /**
       * Sent as the interface token by every proxy call and checked by enforceInterface on the
       * service side.
       */
      private static final java.lang.String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoService";
      /** Construct the stub at attach it to the interface. */
      public Stub()
      {
         this.attachInterface(this, DESCRIPTOR);
      }
      /**
       * Cast an IBinder object into an com.briridor.virtuososdk.interfaces.IVirtuosoService interface,
       * generating a proxy if needed.
       */
      public static com.briridor.virtuososdk.interfaces.IVirtuosoService asInterface(android.os.IBinder obj)
      {
         // A null binder gives null, so callers must check before use.
         if ((obj==null)) {
            return null;
         }
         // Within the service's own process this returns the service object, so calls skip
         // parceling altogether.
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (((iin!=null)&&(iin instanceof com.briridor.virtuososdk.interfaces.IVirtuosoService))) {
            return ((com.briridor.virtuososdk.interfaces.IVirtuosoService)iin);
         }
         // Otherwise every call crosses the binder through a Proxy.
         return new com.briridor.virtuososdk.interfaces.IVirtuosoService.Stub.Proxy(obj);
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
               // Answers the framework's descriptor query with the same string the tokens carry.
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_state:
            {
               // Each case first checks the token, so a parcel meant for another interface fails
               // before the method runs.
               data.enforceInterface(DESCRIPTOR);
               int _result = this.state();
               // The marker goes out before the value because the proxy calls readException before
               // reading the result.
               reply.writeNoException();
               reply.writeInt(_result);
               return true;
            }
            case TRANSACTION_pauseDownloads:
            {
               data.enforceInterface(DESCRIPTOR);
               this.pauseDownloads();
               // Void calls still write the marker, which the proxy's readException consumes.
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_resumeDownloads:
            {
               data.enforceInterface(DESCRIPTOR);
               this.resumeDownloads();
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_getCurrentThroughput:
            {
               // Throughput values cross as doubles; writeDouble here pairs with readDouble in
               // callForDouble.
               data.enforceInterface(DESCRIPTOR);
               double _result = this.getCurrentThroughput();
               reply.writeNoException();
               reply.writeDouble(_result);
               return true;
            }
            case TRANSACTION_getWindowedThroughput:
            {
               data.enforceInterface(DESCRIPTOR);
               double _result = this.getWindowedThroughput();
               reply.writeNoException();
               reply.writeDouble(_result);
               return true;
            }
            case TRANSACTION_getOverallThroughput:
            {
               data.enforceInterface(DESCRIPTOR);
               double _result = this.getOverallThroughput();
               reply.writeNoException();
               reply.writeDouble(_result);
               return true;
            }
            case TRANSACTION_setTestSettings:
            {
               data.enforceInterface(DESCRIPTOR);
               android.os.Bundle _arg0;
               // A leading int marks presence: 0 means null.
               if ((0!=data.readInt())) {
                  _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
               }
               else {
                  _arg0 = null;
               }
               // The bundle is null here when the caller passed none.
               this.setTestSettings(_arg0);
               reply.writeNoException();
               return true;
            }
            case TRANSACTION_resetTestSettings:
            {
               data.enforceInterface(DESCRIPTOR);
               this.resetTestSettings();
               reply.writeNoException();
               return true;
            }
         }
         // Unknown codes go to the Binder default handler.
         return super.onTransact(code, data, reply, flags);
      }
      private static class Proxy implements com.briridor.virtuososdk.interfaces.IVirtuosoService
      {
         /**
          * The binder every call transacts on, and what asBinder returns.
          */
         private android.os.IBinder mRemote;
         Proxy(android.os.IBinder remote)
         {
            mRemote = remote;
         }
         @Override public android.os.IBinder asBinder()
         {
            return mRemote;
         }
         @Override public int state() throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            int _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // Flag 0 makes the call synchronous, so the reply is ready to read once transact
               // returns.
               mRemote.transact(Stub.TRANSACTION_state, _data, _reply, 0);
               _reply.readException();
               // Read in the same order the stub wrote: the marker first, then the int.
               _result = _reply.readInt();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }
         @Override public void pauseDownloads() throws android.os.RemoteException
         {
            // Sends only the token and code; the stub writes no result for this call.
            call(Stub.TRANSACTION_pauseDownloads);
         }
         @Override public void resumeDownloads() throws android.os.RemoteException
         {
            call(Stub.TRANSACTION_resumeDownloads);
         }
         @Override public double getCurrentThroughput() throws android.os.RemoteException
         {
            // Shares the double helper with the other two throughput calls; only the code differs.
            return callForDouble(Stub.TRANSACTION_getCurrentThroughput);
         }
         @Override public double getWindowedThroughput() throws android.os.RemoteException
         {
            return callForDouble(Stub.TRANSACTION_getWindowedThroughput);
         }
         @Override public double getOverallThroughput() throws android.os.RemoteException
         {
            return callForDouble(Stub.TRANSACTION_getOverallThroughput);
         }
         @Override public void setTestSettings(android.os.Bundle settings) throws android.os.RemoteException
         {
            // Marshals by hand because the bundle argument and its presence flag fit neither
            // helper.
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // Writes 1 and then the bundle, or 0 alone for null, matching the presence check
               // the stub reads first.
               if ((settings!=null)) {
                  _data.writeInt(1);
                  settings.writeToParcel(_data, 0);
               }
               else {
                  _data.writeInt(0);
               }
               mRemote.transact(Stub.TRANSACTION_setTestSettings, _data, _reply, 0);
               // Still needed for a void call, because it surfaces any exception the service
               // wrote.
               _reply.readException();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         @Override public void resetTestSettings() throws android.os.RemoteException
         {
            call(Stub.TRANSACTION_resetTestSettings);
         }
         /** Makes a call without arguments or result. */
         private void call(int code) throws android.os.RemoteException
         {
            // Parcels come from a pool and go back in finally, whatever transact throws.
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(code, _data, _reply, 0);
               // Rethrows here an exception the service put in the reply.
               _reply.readException();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
         }
         /** Makes a call without arguments which returns a double. */
         private double callForDouble(int code) throws android.os.RemoteException
         {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            double _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               mRemote.transact(code, _data, _reply, 0);
               _reply.readException();
               // Read only after readException, matching the stub's writeNoException then
               // writeDouble order.
               _result = _reply.readDouble();
            }
            finally {
               _reply.recycle();
               _data.recycle();
            }
            return _result;
         }
      }
      /**
       * Codes count up from FIRST_CALL_TRANSACTION. Stub and proxy both read these constants, so a
       * peer process using other numbers would reach the wrong method.
       */
      static final int TRANSACTION_state = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);
      static final int TRANSACTION_pauseDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);
      static final int TRANSACTION_resumeDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION+2);
      static final int TRANSACTION_getCurrentThroughput = (android.os.IBinder.FIRST_CALL_TRANSACTION+3);
      static final int TRANSACTION_getWindowedThroughput = (android.os.IBinder.FIRST_CALL_TRANSACTION+4);
      static final int TRANSACTION_getOverallThroughput = (android.os.IBinder.FIRST_CALL_TRANSACTION+5);
      /**
       * The only call here with an argument, marshalled with a presence flag.
       */
      static final int TRANSACTION_setTestSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION+6);
      static final int TRANSACTION_resetTestSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION+7);
   }
   /**
    * The status of the download engine.
    */
   public int state() throws RemoteException;
   /**
    * Pauses the download engine.
    */
   public void pauseDownloads() throws RemoteException;
   /**
    * Resumes the download engine.
    */
   public void resumeDownloads() throws RemoteException;
   /**
    * The current download throughput.
    */
   public double getCurrentThroughput() throws RemoteException;
   /**
    * The download throughput over the recent window.
    */
   public double getWindowedThroughput() throws RemoteException;
   /**
    * The download throughput over the whole session.
    */
   public double getOverallThroughput() throws RemoteException;
   /**
    * Applies settings used for testing the download engine.
    */
   public void setTestSettings(Bundle settings) throws RemoteException;
   /**
    * Removes the settings used for testing the download engine.
    */
   public void resetTestSettings() throws RemoteException;
}
