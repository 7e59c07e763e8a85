package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzo;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;

public final class GoogleCertificatesApiProxy extends BaseBinderProxy implements GoogleCertificatesApi {
    public GoogleCertificatesApiProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
    }

    @Override
    public final boolean checkCertificates() throws RemoteException {
        Parcel reply = transactAndRead(7, obtainParcel());
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final zzq getCertificateInfo(zzo query) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelHelper.writeTypedObject(data, query);
        Parcel reply = transactAndRead(6, data);
        zzq info = (zzq) ParcelHelper.createTypedObject(reply, zzq.CREATOR);
        reply.recycle();
        return info;
    }

    @Override
    public final zzq getCertificateInfoFor(zzo query) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelHelper.writeTypedObject(data, query);
        Parcel reply = transactAndRead(8, data);
        zzq info = (zzq) ParcelHelper.createTypedObject(reply, zzq.CREATOR);
        reply.recycle();
        return info;
    }

    @Override
    public final boolean checkPackageCertificate(zzs query, RemoteObjectWrapper wrapper) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelHelper.writeTypedObject(data, query);
        ParcelHelper.writeStrongInterface(data, wrapper);
        Parcel reply = transactAndRead(5, data);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
