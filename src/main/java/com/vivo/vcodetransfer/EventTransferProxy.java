/*
 * Client-side IEventTransfer that marshals each call into a Parcel and sends it to the service
 * binder held in mRemote. Every method writes DESCRIPTOR first, then its arguments in the order
 * EventTransferNative.onTransact reads them, under the matching TRANSACTION_ code. Six methods
 * send FLAG_ONEWAY transactions with no reply parcel, so they return without waiting and learn
 * nothing of the outcome. Only getASharedMemoryHolderCompat waits for a reply. Parcels come from
 * the pool through obtain and are recycled in finally blocks, even when transact throws.
 */
package com.vivo.vcodetransfer;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.ashmem.ASharedMemoryCompat;
import com.vivo.vcodetransfer.ashmemholder.ASharedMemoryHolderCompat;

import java.util.Map;

/**
 * Binder客户端代理实现类
 */
@Keep
class EventTransferProxy implements IEventTransfer {
    /**
     * Binder of the remote service, fixed at construction.
     */
    private final IBinder mRemote;

    public EventTransferProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        // Returns the remote binder rather than this wrapper, so identity checks and death links
        // target the real service object.
        return mRemote;
    }

    @Override
    public void singleEvent(String module, String event, long startTime, long endTime, Map attributes)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeLong(startTime);
            _data.writeLong(endTime);
            _data.writeMap(attributes);
            // A one-way transact returns once the data is queued, and a null reply parcel is
            // allowed because nothing is written back.
            mRemote.transact(TRANSACTION_singleEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void traceEvent(String module, String event, Map start, Map end)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeMap(start);
            _data.writeMap(end);
            mRemote.transact(TRANSACTION_traceEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void dataEvent(String module, String event, String attributes, byte[] data, int length)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeString(attributes);
            // Length goes before the bytes, the order in which the service reads them.
            _data.writeInt(length);
            _data.writeByteArray(data);
            mRemote.transact(TRANSACTION_dataEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void simpleEvent(String module, String event, String attributes)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeString(attributes);
            mRemote.transact(TRANSACTION_simpleEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void dispatchEvent(String module, String event, Map data)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeMap(data);
            mRemote.transact(TRANSACTION_dispatchEvent, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void dataEventAShMem(String module, String event, String attributes, byte[] data, int length)
            throws RemoteException {
        // Sends nothing when data is null or its size disagrees with length; for example, length
        // 200000 with a 199999-byte array returns here.
        if ((data == null) || (data.length != length)) {
            return;
        }
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(module);
            _data.writeString(event);
            _data.writeString(attributes);
            ASharedMemoryCompat _arg = new ASharedMemoryCompat();
            _arg.setData(data);
            // No length is written for this transaction; the service derives it from the bytes it
            // recovers.
            _arg.writeToParcel(_data, 0);
            mRemote.transact(TRANSACTION_dataEventAShMem, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public ASharedMemoryHolderCompat getASharedMemoryHolderCompat()
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        ASharedMemoryHolderCompat _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // Flags 0 make this a blocking call, so _reply is filled before it is read.
            mRemote.transact(TRANSACTION_getAshMemHolderCompat, _data, _reply, 0);
            // Rethrows any exception the service recorded in the reply header before the result is
            // read.
            _reply.readException();
            // Mirrors the 1/0 presence flag the service writes ahead of the holder.
            if (0 != _reply.readInt()) {
                _result = ASharedMemoryHolderCompat.CREATOR.createFromParcel(_reply);
            } else {
                _result = null;
            }
        } finally {
            // Both parcels are returned to the pool whether the call succeeds or throws.
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

}
