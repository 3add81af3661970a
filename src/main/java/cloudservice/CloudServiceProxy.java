/*
 * Client-side Binder proxy that packs one service call into a Parcel, sends it through the held
 * binder as transaction code 3, and unpacks the reply into arrays the caller supplies. The binder
 * field must be set before invokeService is called. Both parcels are recycled in a finally block,
 * whether the call returns or throws.
 */
package cloudservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CloudServiceProxy implements CloudService{
    public IBinder binder;
    
    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Returns the int the service writes first in the reply. outputBuffer and errorAttributes are
     * filled in place, so their lengths must match the arrays the service returns. errorAttributes
     * must be non-null because its length is always written.
     */
    public final int invokeService(int serviceId, byte[] payload, byte[] outputBuffer, byte[] errorAttributes) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int opCode = 0;
        try{
            data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
            data.writeInt(serviceId);
            data.writeByteArray(payload);
            if(outputBuffer == null){
                data.writeInt(-1); //No data to send back, java array is null
            }else{
                data.writeInt(outputBuffer.length);
            }
            data.writeInt(errorAttributes.length);
            binder.transact(3, data, reply, 0);
            // Rethrows any exception the service reported, before any result field is read.
            reply.readException();
            opCode = reply.readInt();
            if(outputBuffer == null){
                reply.createByteArray(); //Consume the null array the service writes back
            }else{
                reply.readByteArray(outputBuffer);
            }
            reply.readByteArray(errorAttributes);
        }finally{
            reply.recycle();
            data.recycle();
        }
        return opCode;
    }
}
