package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Phone call state manager. Classe de gestion des appels telephoniques
 * via le service manager.
 *
 */
public class PhoneCallManager extends BAbstractServiceComponent {
    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////
    // NESTED CLASS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////

    /**
     * Data Connection Listener, used to notify events regarding Roaming
     *
     */
    public interface IPhoneCallDataConnectionEventListener {
        /**
         * advise a service thread that roaming is not allowed by user
         */
        public void disableServiceWhileRoaming();

        /**
         * notify the listener that roaming is enabled
         */
        public void roamingEnabled();

        /**
         * notify the listener that roaming is disabled
         */
        public void roamingDisabled();

    }

    /**
     * Interface registration for IPhoneCallEventRegister listener
     */
    public interface IPhoneCallEventRegister {

        /**
         * @param a_PhoneCallDataConnectionEventListener
         *            Register a data connection listener.
         */
        public void registerDataConnectionEventListener(
                IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

        /**
         * @param a_PhoneCallDataConnectionEventListener
         *            Unregister a data connection listener.
         */
        public void unregisterDataConnectionEventListener(
                IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

        /**
         * Register a phone call state listener to be notify to any phone call
         * change state listener.
         *
         * @param a_PhoneCallStateEventListener
         *            Register a phone call listener.
         */
        public void registerCallStateEventListener(
                IPhoneCallStateEventListener a_PhoneCallStateEventListener);

        /**
         * Unregister a phone call state listener.
         *
         * @param a_PhoneCallStateEventListener
         *            Unregister a phone call listener.
         */
        public void unregisterCallStateEventListener(
                IPhoneCallStateEventListener a_PhoneCallStateEventListener);

    }

    /**
     * Interface de descriptor de classe d'action qui a besoin d'etre notifie
     * des changement d'etats du GSM.
     *
     */
    public interface IPhoneCallStateEventListener {

        /**
         * @param a_Number
         *            Indicate the phone number use to start the call.
         * @param contactHandle
         */
        void newOutgoingCall(String a_Number, ContactHandle contactHandle);

        /**
         * @param a_Number
         *            Indicate the phone number that start the call.
         * @param contactHandle
         */
        void newIncomingCall(String a_Number, ContactHandle contactHandle);

        /**
         * @param a_Number
         *            Indicate the phone number use to take off the call.
         * @param contactHandle
         */
        void outgoingCallAccepted(String a_Number, ContactHandle contactHandle);

        /**
         * @param a_Number
         *            Indicate the phone number use to take off the call.
         * @param contactHandle
         */
        void incomingCallAccepted(String a_Number, ContactHandle contactHandle);

        /**
         * @param a_Number
         *            Indicate the phone number to who the call has been, receive or miss.
         * @param contactHandle
         */
        void hangupCall(String a_Number, ContactHandle contactHandle);
    }

    /**
     * Specific listener on the GSM telephony manager to notify the phone call
     * state manager when GSM changes occurs.
     *
     */
    protected class MyPhoneStateListener extends PhoneStateListener {

        /**
         * Set when an incoming call starts ringing.
         */
        protected boolean m_bStartEndCallActivity = false;

        /**
         * Constructor.
         */
        public MyPhoneStateListener() {
        }

        /**
         * onCallForwardingIndicatorChanged listener.
         *
         * @param cfi
         *            Indicate new state for call forwarding.
         */
        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {

            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV",
                        "MyPhoneStateListener.onCallForwardingIndicatorChanged = " + cfi);
        }

        /**
         * onCallStateChanged listener.
         *
         * @param state
         *            Indicate new state of the phone telephony service.
         * @param incomingNumber
         *            Indicate last end phone number if call state is IDLE.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            ContactHandle oContactHandle;
            String strPhNumber;
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV", "MyPhoneStateListener.onCallStateChanged = " + state);

            // Any other state value falls through the switch with no notification and no state
            // change.
            synchronized (PhoneCallManager.this) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:/*
                 * Idle.
                 * The ContactHandle will be null in outgoing case, because incomingNumber is null
                 */
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP_SRV",
                                "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber"
                                        + incomingNumber);

                    // When the incoming number is null or empty, or matches no contact, the lookup
                    // gives null. The number and handle stored by the last RINGING or
                    // ACTION_NEW_OUTGOING_CALL then stand in for it.
                    strPhNumber = incomingNumber;
                    oContactHandle = retrieveContactHandle(strPhNumber);
                    if (oContactHandle == null) {
                        if (AppConfig.DEBUG)
                            Log.w("PHONEBACKUP_SRV",
                                    "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE this is for current call "
                                            + mCurrentPhoneNumber);

                        /*
                         * Force contactHandle to current contactHandle, because we assume that this is a hangup call on an outgoing phone call
                         */
                        oContactHandle = mContactHandle;
                        // The stored number replaces incomingNumber as well. Listeners get a
                        // number and handle that belong together, never a fresh number paired with
                        // an older handle.
                        strPhNumber = mCurrentPhoneNumber;
                    }

                    if (mPhoneCallStateEventListenerList != null) {
                        // Each listener gets the same number and handle, in registration order.
                        for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
                            aPhoneCallStateEventListener.hangupCall(strPhNumber, oContactHandle);
                        }
                    }
                    // Reset so that an OFFHOOK arriving without a preceding RINGING is reported as
                    // an outgoing call.
                    mbIncomingCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    /*
                     * Ringing Incoming call of outgoing call with POP UP for parallel call.
                     */
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP_SRV",
                                "MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber "
                                        + incomingNumber);

                    // Nothing in this class clears this flag; it stays true after the first
                    // ringing call.
                    m_bStartEndCallActivity = true;
                    mbIncomingCall = true;
                    // The number and handle are stored here so the later OFFHOOK and IDLE
                    // callbacks can report them. OFFHOOK does not look the contact up again.
                    mCurrentPhoneNumber = incomingNumber;
                    // Stays null when the number is null, empty or unknown to the contacts.
                    mContactHandle = retrieveContactHandle(incomingNumber);

                    // Listeners are notified after the stored number and handle are updated, so a
                    // listener reading them sees this call.
                    if (mPhoneCallStateEventListenerList != null) {
                        for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
                            aPhoneCallStateEventListener.newIncomingCall(incomingNumber,
                                    mContactHandle);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    /*
                     * Answered.
                     */
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP_SRV",
                                "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingNumber"
                                        + incomingNumber);

                    if (mPhoneCallStateEventListenerList != null) {
                        for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
                            // Direction comes only from mbIncomingCall. It is set true by RINGING
                            // and false by IDLE and by ACTION_NEW_OUTGOING_CALL. The number
                            // reported is the stored mCurrentPhoneNumber, not the incomingNumber
                            // of this callback.
                            if (!mbIncomingCall) {
                                if (AppConfig.DEBUG)
                                    Log.d("PHONEBACKUP_SRV",
                                            "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK outgoingCallAccepted "
                                                    + mCurrentPhoneNumber);
                                aPhoneCallStateEventListener.outgoingCallAccepted(
                                        mCurrentPhoneNumber, mContactHandle);
                            } else {
                                if (AppConfig.DEBUG)
                                    Log.d("PHONEBACKUP_SRV",
                                            "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingCallAccepted "
                                                    + mCurrentPhoneNumber);
                                aPhoneCallStateEventListener.incomingCallAccepted(
                                        mCurrentPhoneNumber, mContactHandle);
                            }
                        }
                    }

                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP_SRV",
                                "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK"
                                        + incomingNumber);
                    break;
            }
            }
        }

        /**
         * onCellLocationChanged listener.
         *
         * @param a_Location
         *            Indicate new location cell.
         */
        @Override
        public void onCellLocationChanged(CellLocation a_Location) {

            // a_Location is dereferenced only when DEBUG logging is on.
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV", "MyPhoneStateListener.onCellLocationChanged = "
                        + a_Location.toString());
        }

        /**
         * onDataActivity listener.
         *
         * @param a_Direction Indicate the direction of the data activity.
         */
        @Override
        public void onDataActivity(int a_Direction) {
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV", "MyPhoneStateListener.onDataActivity = "
                        + a_Direction);
        }

        @Override
        public void onDataConnectionStateChanged(int a_State) {
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV",
                        "MyPhoneStateListener.onDataConnectionStateChanged = " + a_State);
            // Only DATA_CONNECTED changes state or notifies anyone. DATA_DISCONNECTED and
            // DATA_SUSPENDED are logged only.
            if (a_State == TelephonyManager.DATA_DISCONNECTED) {
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV",
                            "MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED");
            } else if (a_State == TelephonyManager.DATA_CONNECTED) {
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV",
                            "MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED");
                /* Check if the network is roaming */
                if (mTelManager.isNetworkRoaming()) {
                    /* Warn the listeners that roaming is enabled */
                    if (mPhoneCallDataConnectionEventListenerList != null) {
                        // roamingEnabled() is sent to every listener on every roaming connection,
                        // before any preference is checked.
                        for (IPhoneCallDataConnectionEventListener aPhoneCallDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
                            aPhoneCallDataConnectionEventListener.roamingEnabled();
                        }
                    }

                    // The user allows sync while roaming. The broadcast only tells the UI the sync
                    // runs in roaming, and it is skipped when the "don't prompt" preference is
                    // set.
                    if (isSyncWhileRoaming(mContext)) {
                        /* Do the sync while Roaming */
                        /* Sending a broadcast message which can show a message indicating the sync is in roaming */
                        if (!isRoamingPopupDontPrompt(mContext))
                            mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
                    } else if (!isRoamingPopupValidated(mContext)) {
                        mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
                        if (mPhoneCallDataConnectionEventListenerList != null) {
                            for (IPhoneCallDataConnectionEventListener aPhoneCallDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
                                aPhoneCallDataConnectionEventListener.disableServiceWhileRoaming();
                            }
                        }

                    }
                } else {
                    // Leaving roaming clears the validation. The next roaming connection prompts
                    // again instead of reusing an earlier acceptance.
                    setRoamingPopupValidated(mContext, false);

                    if (mPhoneCallDataConnectionEventListenerList != null) {
                        for (IPhoneCallDataConnectionEventListener aPhoneCallDataConnectionEventListener : mPhoneCallDataConnectionEventListenerList) {
                            aPhoneCallDataConnectionEventListener.roamingDisabled();
                        }
                    }

                }
            } else if (a_State == TelephonyManager.DATA_SUSPENDED) {
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV",
                            "MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED");
            }
        }

    }

    /**
     * Phone call observer to listen events on phone call.
     */
    public class PhoneCallObserver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public PhoneCallObserver() {

        }

        @Override
        public void onReceive(Context a_Context, final Intent a_Intent) {
            // The action is read on the calling thread and captured as final for use inside the
            // worker thread.
            final String action = a_Intent.getAction();
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", "PhoneCallManager - PhoneCallObserver onReceive action " + action);

            // The direction flag, current number and contact handle are written from this worker
            // thread as well as from the phone state callbacks. The contact lookup runs here
            // rather than on the thread that delivers onReceive.
            new Thread() {
                @Override
                public void run() {
                    synchronized (PhoneCallManager.this) {
                    if (action.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBACKUP",
                                    "PhoneCallManager - PhoneCallObserver ACTION_NEW_OUTGOING_CALL ");
                        // Cleared even when the intent carries no number. A following OFFHOOK is
                        // then reported as outgoing with whatever number and handle were stored
                        // before.
                        mbIncomingCall = false;

                        // Without EXTRA_PHONE_NUMBER no listener hears of the new outgoing call.
                        if (a_Intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
                            mCurrentPhoneNumber = a_Intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                            if (AppConfig.DEBUG)
                                Log.d("PHONEBACKUP",
                                        "PhoneCallManager - RCSVideoCallObserver ACTION_NEW_OUTGOING_CALL phoneNumber "
                                        + mCurrentPhoneNumber);

                            /* Retrieve Handler from contact manager */
                            mContactHandle = retrieveContactHandle(mCurrentPhoneNumber);

                            if (mPhoneCallStateEventListenerList != null) {
                                for (IPhoneCallStateEventListener aPhoneCallStateEventListener : mPhoneCallStateEventListenerList) {
                                    aPhoneCallStateEventListener.newOutgoingCall(
                                            mCurrentPhoneNumber, mContactHandle);
                                }
                            }
                        }
                    }
                    }
                }

            }.start();

        }
    }

    /**
     * Action descriptor to register of event with sync service.
     *
     */
    private class PhoneCallShareObject extends ShareObject implements IPhoneCallEventRegister {

        /**
         * Constructor.
         *
         * @param name
         *            last part of the share key use to share uniquely the
         *            object into the servicemanager.
         * @param object
         *            Instance of the ShareObject that will be accessible from
         *            others.
         */
        public PhoneCallShareObject(String name, Object object) {
            super(name, object);
        }

        @Override
        public void registerDataConnectionEventListener(
                IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
            if (AppConfig.DEBUG)
                Log.w("PHONEBACKUP_SRV",
                        "PhoneCallManager - registerDataConnectionEventListener");
            // A null listener is logged and ignored; nothing is added.
            if (a_PhoneCallDataConnectionEventListener != null) {
                if (a_PhoneCallDataConnectionEventListener != null) {
                    // No duplicate check is made. A listener registered twice is called twice per
                    // event, and one unregister removes only one of the entries.
                    if (!mPhoneCallDataConnectionEventListenerList
                            .add(a_PhoneCallDataConnectionEventListener)) {
                        Log.e("PHONEBACKUP_SRV", "PhoneCallManager - "
                                + "registerDataConnectionEventListener FAILED to add event listener");
                    }
                } else {
                    Log.e("PHONEBACKUP_SRV", "PhoneCallManager - "
                            + "registerDataConnectionEventListener FAILED listener null");
                }
            } else {
                Log.e("PHONEBACKUP_SRV", "PhoneCallManager - "
                        + "registerDataConnectionEventListener FAILED List null");
            }
        }

        @Override
        public void unregisterDataConnectionEventListener(
                IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
            if (AppConfig.DEBUG)
                Log.w("PHONEBACKUP_SRV",
                        "PhoneCallManager - unregisterDataConnectionEventListener");

            if (mPhoneCallDataConnectionEventListenerList != null) {
                if (a_PhoneCallDataConnectionEventListener != null) {
                    if (!mPhoneCallDataConnectionEventListenerList
                            .remove(a_PhoneCallDataConnectionEventListener)) {
                        Log.e("PHONEBACKUP_SRV", "PhoneCallManager - "
                                + "unregisterDataConnectionEventListener FAILED to remove event listener");
                    }
                } else {
                    // Passing null to unregister removes every data connection listener, not just
                    // one.
                    mPhoneCallDataConnectionEventListenerList.clear();
                }
            } else {
                Log.e("PHONEBACKUP_SRV", "PhoneCallManager - "
                        + "unregisterDataConnectionEventListener FAILED List null");
            }
        }

        @Override
        public void registerCallStateEventListener(
                IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
            if (AppConfig.DEBUG)
                Log.w("PHONEBACKUP_SRV",
                        "PhoneCallManager - registerCallStateEventListener");
            if (a_PhoneCallStateEventListener != null) {
                if (a_PhoneCallStateEventListener != null) {
                    if (!mPhoneCallStateEventListenerList.add(a_PhoneCallStateEventListener)) {
                        Log.e("PHONEBACKUP_SRV",
                                "PhoneCallManager - registerCallStateEventListener FAILED to add event listener");
                    }
                } else {
                    Log.e("PHONEBACKUP_SRV",
                            "PhoneCallManager - registerCallStateEventListener FAILED listener null");
                }
            } else {
                Log.e("PHONEBACKUP_SRV",
                        "PhoneCallManager - registerCallStateEventListener FAILED List null");
            }
        }

        @Override
        public void unregisterCallStateEventListener(
                IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
            if (AppConfig.DEBUG)
                Log.w("PHONEBACKUP_SRV",
                        "PhoneCallManager - unregisterCallStateEventListener");

            if (mPhoneCallStateEventListenerList != null) {
                if (mPhoneCallStateEventListenerList != null) {
                    // Removes the first element equal to the argument; a listener that was never
                    // registered only produces the error log.
                    if (!mPhoneCallStateEventListenerList.remove(a_PhoneCallStateEventListener)) {
                        Log.e("PHONEBACKUP_SRV",
                                "PhoneCallManager - unregisterCallStateEventListener FAILED to remove event listener");
                    }
                } else {
                    mPhoneCallStateEventListenerList.clear();
                }
            } else {
                Log.e("PHONEBACKUP_SRV",
                        "PhoneCallManager - unregisterCallStateEventListener FAILED List null");
            }
        }

    }

    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////
    // PUBLIC CONSTANTS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////

    /**
     * TAG log.
     */
    private static final String TAG = "PhoneCallManager" + " - ";

    /**
     * The name use to identify the PhoneCallShareObject in the
     * servicemanager.
     */
    public static final String PHONECALL_SHARE_OBJECT = "PhoneCallShareObject";

    /**
     * Action broadcast when a data connection is established while roaming
     */
    public static final String ACTION_DATA_CONNECTION_CHANGED = "com.dalvato.sync.client.phonebackup.dataconnection";

    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////

    /**
     * Context of the service
     */
    protected Context mContext;

    /**
     * Telephony manager instance use to get access of the GSM service of the device
     */
    protected TelephonyManager mTelManager;

    /**
     * List of registered listener to DataConnection event
     */
    protected List<IPhoneCallDataConnectionEventListener> mPhoneCallDataConnectionEventListenerList = null;

    /**
     * List of registered listener phone call status event
     */
    protected List<IPhoneCallStateEventListener> mPhoneCallStateEventListenerList = null;

    /**
     * Instance of the phone call state observer.
     */
    private PhoneCallObserver mPhoneCallObserver;

    /**
     * Phone state listener notified of call state and data connection changes
     */
    protected MyPhoneStateListener mPhoneStateListener;

    /**
     * Instance of the phone call ShareObject
     */
    private PhoneCallShareObject mPhoneCallShareObject = null;

    /**
     * State of the service to know if the service is started or not
     */
    private boolean mbStarted = false;

    /**
     * Indicate if the call is in during an incoming or an outgoing call
     */
    private boolean mbIncomingCall = false;

    /**
     * Contact access used to search and retrieve properties of the phone contact
     */
    private ContactAccess mContactAccess;

    /**
     * Indicate current phone number that initialize an outgoing call or that has make (take off) the incoming call
     * Could be null if an incoming call is not take off.
     */
    private String mCurrentPhoneNumber;

    /**
     * Contact handle for current phone call event
     */
    private ContactHandle mContactHandle;

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public PhoneCallManager() {
        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - constructor");

        // The lists are created in the constructor, so components can register through the share
        // object before onCreate or open() has run.
        mPhoneCallDataConnectionEventListenerList = new ArrayList<IPhoneCallDataConnectionEventListener>();
        mPhoneCallStateEventListenerList = new ArrayList<IPhoneCallStateEventListener>();
        // The share object is keyed by PHONECALL_SHARE_OBJECT and carries this manager. Its
        // register methods write straight into the two lists above.
        mPhoneCallShareObject = new PhoneCallShareObject(PHONECALL_SHARE_OBJECT, this);
    }

    /**
     * Called when a service manager get its service manager configuration file
     * not corrupted.
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ServiceDefinition, Map a_Dependencies) {
        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - onCreate");

        /* Keep a reference to the service manager context */
        mContext = (Context) a_ServiceManager.getContext();

        mTelManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The listener is only created here; it starts receiving events once open() registers it.
        createPhoneStateListener();
    }

    /**
     * Called when a service manager get its service manager configuration file
     * not corrupted and to be updated.
     */
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    }

    /**
     * Called when the service is asked to be started.
     *
     * @param a_BundleParams
     *            No extra parameters yet.
     */
    @Override
    public void onStart(Object a_BundleParams) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - onStart");
        open();
    }

    /**
     * Return whether the component has been started or not.
     *
     * @return true if already started or false otherwise.
     */
    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - isStarted mbStarted "
                    + mbStarted);
        // Reflects open() and close() only; it is true from the start of open() until close().
        return mbStarted;
    }

    /**
     * Called when the service is asked to be stopped.
     */
    @Override
    public void onDestroy() {
        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - onDestroy");
        // Stopping the component goes through close(), which unregisters both the telephony
        // listener and the broadcast receiver.
        close();
    }

    /**
     * Fonction de demande de fermeture du service.
     */
    public void close() {
        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - close");
        if (mPhoneStateListener != null) {
            // LISTEN_NONE stops all callbacks to this listener before the reference is dropped.
            mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        if (mPhoneCallObserver != null) {
            // Unregistering is paired with the registration made in open(). The reference is
            // nulled so a second close() skips it.
            mContext.unregisterReceiver(mPhoneCallObserver);
            mPhoneCallObserver = null;
        }
        // Cleared even if open() was never called.
        mbStarted = false;
    }

    /**
     * Fonction d'ouverture du service de gestion de l'etat d'appel telephonique
     */
    public void open() {
        // Precondition: onCreate must have run, since this uses mTelManager, mContext and
        // mPhoneStateListener set there.
        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - begin open");

        // Set before any registration is made, so isStarted() already reports true while open() is
        // still running.
        mbStarted = true;
        if (mPhoneStateListener == null)
            createPhoneStateListener();
        // The mask covers service state, call state and data connection state only. Cell location,
        // data activity and call forwarding are not in it, so this registration does not trigger
        // those callbacks.
        mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        IntentFilter intentFilter;
        intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);

        // An observer left over from an earlier open() is reused rather than replaced.
        if (mPhoneCallObserver == null)
            mPhoneCallObserver = new PhoneCallObserver();

        // Only ACTION_NEW_OUTGOING_CALL is received. Incoming calls are seen through the call
        // state listener alone.
        mContext.registerReceiver(mPhoneCallObserver, intentFilter);

        if (AppConfig.VERBOSE)
            Log.d("PHONEBACKUP_SRV", "PhoneCallManager - end open ");
    }

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////

    /**
     * Fonction de pratique qui recupere la configuration de l'utilisation du
     * reseau dans le cas du roaming.
     *
     * @param a_Context
     *            Reference de contexte utile de lire les preferences
     *            utilisateurs
     *
     * @return bool true => autorise l utilisation en mode roaming.
     */
    protected boolean isSyncWhileRoaming(Context a_Context) {
        // All roaming preferences are read and written through PreferencesManager with the given
        // context. A subclass can override these accessors to change where they come from.
        return PreferencesManager.isSyncWhileRoaming(a_Context);
    }

    /**
     *  Get the Dont Prompt state of roaming popup.
     *
     * @param a_Context Reference du context de l'application
     * @return isRoamingPopupDontPrompt true => Don't prompt activate
     */
    protected boolean isRoamingPopupDontPrompt(Context a_Context) {
        return PreferencesManager.isRoamingPopupDontPrompt(a_Context);
    }

    /**
     * Set to indicate popup was accepted and sync while roaming can be done
     * @param a_Context
     * @param a_RoamingPopupValidated
     */
    protected void setRoamingPopupValidated(Context a_Context,
            boolean a_RoamingPopupValidated) {
        // Written false whenever a data connection comes up outside roaming.
        PreferencesManager.setRoamingPopupValidated(a_Context,
                a_RoamingPopupValidated);
    }

    /**
     * For checking if roaming popup is validated
     *
     * @param a_Context
     *            Reference du context de l'application
     *
     * @return isRoamingPopupValidated true => roaming popup is validated
     */
    protected boolean isRoamingPopupValidated(Context a_Context) {
        return PreferencesManager.isRoamingPopupValidated(a_Context);
    }

    /**
     * Fonction de creation du listener du call change and roaming change
     */
    protected void createPhoneStateListener() {
        // open() registers whatever this leaves in mPhoneStateListener; a subclass can override it
        // to install a different listener.
        mPhoneStateListener = new MyPhoneStateListener();
    }

    /**
     * Look up the contact matching the input number
     *
     * @param a_strInCommingNuber
     *            Number of phone call comming
     * @return the contact handle linked to this number, or null if none
     */
    private ContactHandle retrieveContactHandle(String a_strInCommingNuber) {

        ContactHandle oContactHandle = null;

        // Null or empty numbers give null without touching contact access. Contact access is
        // created lazily on the first real lookup.
        if (a_strInCommingNuber != null && a_strInCommingNuber.length() > 0
                && getContactAccess() != null) {
            // The lookup runs on the number with its prefix removed, matching the NoPrefix lookup
            // method below.
            String incommingNumberWithNoPrefix = PhoneNumberTools
                    .removePrefix(a_strInCommingNuber);

            oContactHandle = getContactAccess()
                    .getContactHandleWithPhoneNoPrefix(incommingNumberWithNoPrefix);
        }
        // Null means no number or no matching contact. Callers pass that null on to listeners.
        return oContactHandle;
    }

    private ContactAccess getContactAccess() {
        if (mContactAccess == null) {
            // If the factory gives null, nothing is cached, and the next lookup tries to create it
            // again.
            mContactAccess = ContactAccessFactory.create(mContext);
        }
        return mContactAccess;
    }

    @Override
    public ShareObject getShareObject() {
        // This is the object other components use to register and unregister listeners.
        return mPhoneCallShareObject;
    }

}
