/*
 * Service-side Binder base that unpacks incoming transactions and dispatches them to the
 * IEventTransfer methods a concrete subclass implements. asInterface is the client's entry point:
 * it returns the local object for an in-process binder and otherwise wraps the binder in
 * EventTransferProxy. onTransact reads each transaction's arguments in the exact order the proxy
 * writes them, so the two classes must change together. Only getAshMemHolderCompat writes to
 * reply; the event cases return without a reply, matching the proxy's one-way calls.
 */
package com.vivo.vcodetransfer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Keep;

import com.vivo.vcodetransfer.ashmem.ASharedMemoryCompat;
import com.vivo.vcodetransfer.ashmemholder.ASharedMemoryHolderCompat;

import java.util.Map;

/**
 * Binder服务端代理实现类
 */
@Keep
public abstract class EventTransferNative extends Binder implements IEventTransfer {
    public EventTransferNative() {
        // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
        // lets asInterface skip the proxy for callers in the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an EventTransfer interface, generating
     * a proxy if needed.
     */
    public static IEventTransfer asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof IEventTransfer))) {
            return (IEventTransfer) iin;
        }
        // A remote binder, or a local one registered under another descriptor, gets a fresh proxy
        // on each call.
        return new EventTransferProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            // Answers the framework's interface query with the same token that clients write
            // first.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_singleEvent: {
                // enforceInterface checks that the caller's leading token equals DESCRIPTOR,
                // throwing SecurityException if not, and consumes it so the reads below start at
                // the module ID.
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                long startTime = data.readLong();
                long endTime = data.readLong();
                // The class loader lets readHashMap rebuild map values whose types are not built
                // into Parcel.
                Map map = data.readHashMap(getClass().getClassLoader());
                this.singleEvent(module, event, startTime, endTime, map);
                return true;
            }
            case TRANSACTION_traceEvent: {
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                ClassLoader classLoader = this.getClass().getClassLoader();
                Map start = data.readHashMap(classLoader);
                Map end = data.readHashMap(classLoader);
                this.traceEvent(module, event, start, end);
                return true;
            }
            case TRANSACTION_dataEvent: {
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                String param = data.readString();
                // The length is read before the array because the proxy writes it first; len is
                // passed on exactly as the sender wrote it.
                int len = data.readInt();
                byte[] bytes = data.createByteArray();
                this.dataEvent(module, event, param, bytes, len);
                return true;
            }
            case TRANSACTION_simpleEvent: {
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                String param = data.readString();
                this.simpleEvent(module, event, param);
                return true;
            }
            case TRANSACTION_dispatchEvent: {
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                Map map = data.readHashMap(getClass().getClassLoader());
                this.dispatchEvent(module, event, map);
                return true;
            }
            case TRANSACTION_dataEventAShMem: {
                data.enforceInterface(DESCRIPTOR);
                String module = data.readString();
                String event = data.readString();
                String param = data.readString();
                // The bytes are recovered from the parcelled ASharedMemoryCompat. len is derived
                // from them because the proxy sends no separate length for this transaction, and a
                // null array gives 0.
                byte[] bytes = ASharedMemoryCompat.CREATOR.createFromParcel(data).getData();
                int len = (bytes != null) ? bytes.length : 0;
                this.dataEventAShMem(module, event, param, bytes, len);
                return true;
            }
            case TRANSACTION_getAshMemHolderCompat: {
                data.enforceInterface(DESCRIPTOR);
                ASharedMemoryHolderCompat _result = this.getASharedMemoryHolderCompat();
                // Writes the no-exception header that the proxy's readException consumes before
                // the result.
                reply.writeNoException();
                if ((_result != null)) {
                    // A leading 1 marks a present holder followed by its parcelled form, and 0
                    // marks null; the proxy reads the same flag.
                    reply.writeInt(1);
                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
        // Any other code falls back to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

}
