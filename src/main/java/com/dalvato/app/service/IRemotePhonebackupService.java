package com.dalvato.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with no methods of its own; it only answers the descriptor query.
 */
public interface IRemotePhonebackupService extends IInterface {
	
	public static abstract class Stub extends Binder implements IRemotePhonebackupService {
		
        /**
         * Both sides must use the same string, or queryLocalInterface and INTERFACE_TRANSACTION
         * will not match.
         */
        private static final String DESCRIPTOR = "com.dalvato.app.service.IRemotePhonebackupService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an IRemotePhonebackupService
         * interface, generating a proxy if needed.
         */
        public static IRemotePhonebackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A caller in the same process gets the stub itself; any other caller gets a Proxy
            // around the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemotePhonebackupService) {
                return (IRemotePhonebackupService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Returns this stub as its own binder.
         */
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Proxy object that is returned when a remote process requests the service object.
         */
        private static class Proxy implements IRemotePhonebackupService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * @inheritDoc
             */
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }   
            
        }
        

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
            switch (code) {
            	// Replies with the descriptor; every other code falls through to Binder's default
            	// handling.
            	case INTERFACE_TRANSACTION: {
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
            }
			return super.onTransact(code, data, reply, flags);
		}
        
	}		
}
