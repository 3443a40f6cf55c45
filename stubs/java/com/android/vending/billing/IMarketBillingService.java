// Stand-in for the Android Market in-app billing interface (IMarketBillingService.aidl). Only the
// in-process form exists: Stub.asInterface hands back the service's own Stub, no Parcel transact.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract static class Stub extends Binder implements IMarketBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind binder, or null for a null binder or another process's binder. */
        public static IMarketBillingService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService)
            {
                return (IMarketBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
