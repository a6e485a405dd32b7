/*
 * Runs a long-lived Android service that creates service components through a ServiceFactory and
 * starts them on request. Requests arrive as broadcasts built by startService and
 * startAllServices. The CmdsReceiver registered in onCreate catches them and runs each on a
 * low-priority background thread, and completion is reported by further broadcasts. Binding goes
 * through bindService, which puts the component name in the intent that onBind hands to the
 * factory. The class also serves the factory as its IServiceManager, supplying the context,
 * logging, the parsed component list and a handler for starting components.
 */
package com.dalvato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.tools.Utils;

import java.util.List;

/**
 * A <code>Service</code> subclass which creates {@link IServiceComponent} objects.
 *
 */
public class DeviceService extends Service implements IServiceManager
{	  
	// ------------------- Constants
	
	/**
	 * The tag for the device service.
	 */
	private static final String TAG = "DeviceService - ";
	
	/**
	 * The prefix used for defining the service actions.
	 */
	private static final String ACTION_PREFIX= DeviceService.class.getName() + "." + "phonebackup" +".";

	/**
	 * Tne name of the extra used to carry the name ot the requested service.
	 */
	private static final String EXTRA_SERVICE_NAME = "serviceName";

	/**
	 * Tne name of the extra containing the value.
	 * The value is a {@link Bundle} object
	 */
	private static final String EXTRA_SERVICE_PARAM = "serviceParam";

	/**
	 * The action corresponding to sending a request to the device service
	 * for starting a {@link IServiceComponent}.<br/>
	 * 
	 * Extras used :
	 * <ul>
	 * <li>{@value DeviceService#EXTRA_SERVICE_NAME} the name of the service to start.</li>
	 * <li>{@value DeviceService#EXTRA_SERVICE_PARAM} a Bundle which may be read from the extras in the onStart method.</li>
	 * </ul>
	 * 
	 */
	private static final String ACTION_START_SERVICE = ACTION_PREFIX + "ACTION_START_SERVICE";

	/**
	 * The action corresponding to telling the device service to start all the serivices.
	 */
	private static final String ACTION_START_ALL_SERVICES = ACTION_PREFIX + "ACTION_START_ALL_SERVICES";

	/**
	 * The action sent in response to intent with action {@value DeviceService#ACTION_START_SERVICE}
	 * when the component has been started.
	 */
	public static final String ACTION_MANAGER_STARTED = "com.dalvato.app.service.phonebackup.manager.started";

	/**
	 * The action sent in response to intent with action {@value DeviceService#ACTION_START_ALL_SERVICES}.
	 * Sent when all compnents have been started.
	 */
	public static final String ACTION_ALL_MANAGERS_STARTED = "com.dalvato.app.service.phonebackup.allmanagers.started";
	/**
	 * The action sent when the device service starts.
	 */
	public static final String ACTION_SERVICE_STARTED = "com.dalvato.app.service.phonebackup.service.started";
	/**
	 * The action sent when the device service stops. 
	 */
	public static final String ACTION_SERVICE_STOPPED = "com.dalvato.app.service.phonebackup.service.stopped";

	// ------------------- Attributes
	
	/**
	 * The receiver used for listening Android intents. 
	 */
	private CmdsReceiver mCmdsReceiver;
	/**
	 * The factory which creates and starts the service components.
	 */
	private ServiceFactory _ServiceFactory;
	/**
	 * An utility handler.
	 */
	private Handler _Handler = new Handler();
	
	/**
	 * Start listening Android intent which are used for controlling the 
	 * <code>DeviceService</code> according to the content of the received command.
	 */
	private void registerReceiver()
	{
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "registerReceiver, " + ACTION_START_SERVICE);

		// A single filter covers both command actions, so one receiver instance handles them both.
		IntentFilter intentFilter = new IntentFilter(ACTION_START_SERVICE);
		intentFilter.addAction(ACTION_START_ALL_SERVICES);
		// An existing receiver instance is reused rather than replaced, so unregisterReceiver
		// always refers to the same object.
		if(mCmdsReceiver == null)
			mCmdsReceiver = new CmdsReceiver();
		Utils.registerReceiverNotExported(this, mCmdsReceiver, intentFilter);
	}
	
	/**
	 * Stop listening intents.
	 */
	private void unregisterReceiver()
	{
		// Must pair with the registration made in onCreate. Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		unregisterReceiver(mCmdsReceiver);
	}
	
	// ------------------- Public static 

	/**
	 * Start all services.
	 * @param a_Context the requester.
	 */
	public static void startAllServices(Context a_Context)
	{
		// The broadcast names no target. It is acted on only while a DeviceService instance has
		// its receiver registered.
		a_Context.sendBroadcast(new Intent(ACTION_START_ALL_SERVICES));
	}
	   
	/**
	 * Send a start service intent.
	 * @param a_Context the requester.
	 * @param a_ServiceName the name (the index) of the service to start/bind 
	 * as declared inside the config file.
	 * @param a_Params optional bundle which is put inside screen intents extras.<br>
	 */
	public static void startService(Context a_Context, String a_ServiceName, Bundle a_Params)
	{
		// The parameters travel as a Bundle extra that onStartComponent or startComponent later
		// reads back under EXTRA_SERVICE_PARAM. A null bundle is allowed and arrives as null.
		Intent i = new Intent(ACTION_START_SERVICE)
							.putExtra(EXTRA_SERVICE_NAME, a_ServiceName)
							.putExtra(EXTRA_SERVICE_PARAM, a_Params);
       	a_Context.sendBroadcast(i);
	}
 
	/**
	 * Creates a IDatabaseProviderComponent.
	 * @param a_Class the complete class name of the IDatabaseProviderComponent instance.
	 * @return the instance or null.
	 */
	public static IDatabaseProviderComponent newDatabaseProviderComponent(String a_Class)
	{
		try
		{
			// Class.forName followed by newInstance requires a no-argument constructor the caller
			// can reach. Each reflective failure is logged only in debug builds and turns into a
			// null result.
			return (IDatabaseProviderComponent)Class.forName(a_Class).newInstance();
		}
		catch (IllegalAccessException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "IllegalAccessException : ", ex);				
		}
		catch (InstantiationException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "InstantiationException : ", ex);
		}
		catch (ClassNotFoundException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "ClassNotFoundException : ", ex);				
		}
		return null;
	}

	/**
	 * Creates a IDatabaseComponent.
	 * @param a_Class the complete class name of the IDatabaseComponent instance.
	 * @return the instance or null.
	 */
	public static IDatabaseComponent newDatabaseComponent(String a_Class)
	{
		try
		{
			// This uses the same reflective creation as newDatabaseProviderComponent, but for a
			// single database component.
			return (IDatabaseComponent)Class.forName(a_Class).newInstance();
		}
		catch (IllegalAccessException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "IllegalAccessException : ", ex);				
		}
		catch (InstantiationException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "InstantiationException : ", ex);
		}
		catch (ClassNotFoundException ex)
		{
			if(AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "ClassNotFoundException : ", ex);				
		}
		return null;
	}
	
	// ------------------- Service implementation

	@Override
	public void onStart(Intent a_Intent, int a_StartId)
	{
		// Both start paths only announce that the service is running; starting components is left
		// to the broadcast receiver.
		handleCommand(a_Intent);
	} 
	
	@Override
	public int onStartCommand(Intent a_Intent, int a_Flags, int a_StartId)
	{
		handleCommand(a_Intent);
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent. handleCommand ignores the intent, so a null intent does no harm.
		return START_STICKY;
	}
	
	@Override
    public IBinder onBind(final Intent intent)
	{
		if(AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onBind, intent = " + intent);
		
        // The requested component name comes from the extra that bindService puts on the intent.
        // Whatever the factory returns is cast to IBinder.
        return (IBinder)_ServiceFactory.onBind(intent, intent.getStringExtra(EXTRA_SERVICE_NAME));
	}

	/**
	 * Starts a component with the parameters carried by the intent.
	 */
	@Override
	public void onStartComponent(Object a_Intent, IServiceComponent a_Component)
	{
		if(AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "start component " + a_Component.getClass().getName());
		
		// The component receives only the EXTRA_SERVICE_PARAM bundle, which is null when the
		// intent or that extra is absent. Unlike startComponent, this call runs on the caller's
		// thread.
		a_Component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
	}
	
	/**
	 * Returns a bundle extra of a given intent.
	 * @param a_Intent an intent.
	 * @param a_Name a name.
	 * @return a bundle, or null if the intent was null.
	 */
	private Bundle getBundleExtra(Intent a_Intent, String a_Name)
	{
		Bundle res = null;
		
		// The null check lets components be started from an intent-less call without a
		// NullPointerException.
		if(a_Intent != null)
		{
    			res = a_Intent.getBundleExtra(a_Name);
		}
		
		return res;
	}

	/**
	 * Binds to the given service, passing the requested service name.
	 */
	public static boolean bindService(Context context, Class<? extends DeviceService> specificServiveFactory, String serviceName, ServiceConnection conn)
	{
		// The subclass passed in decides which service is bound, and the name only travels as an
		// extra. BIND_AUTO_CREATE creates the service if it is not already running.
		Intent i = new Intent(context, specificServiveFactory).putExtra(EXTRA_SERVICE_NAME, serviceName);
		return context.bindService(i, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if(AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onCreate");
		
		registerReceiver();
		_ServiceFactory = new ServiceFactory(this);
		// If the factory fails to open, the service stops itself. onDestroy then still runs,
		// unregisters the receiver and closes the factory.
		if(!_ServiceFactory.open(getContext()))
			stopSelf();
	}
	
	@Override
	public void onDestroy()
	{
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onDestroy");

		unregisterReceiver();
		_ServiceFactory.close();
		
		// The stopped broadcast goes out only after the receiver is unregistered and the factory
		// is closed.
		sendBroadcast(new Intent(ACTION_SERVICE_STOPPED));
		super.onDestroy();
	}
	
	/**
	 * Broadcasts {@value DeviceService#ACTION_SERVICE_STARTED} when the service is started.
	 * @param a_Intent the start intent.
	 */
	private void handleCommand(Intent a_Intent)
	{
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "handleCommand, service started");

		// Every start request, including sticky restarts, announces that the service is running.
		sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
	}
	
	// ------------------- Tools

	/**
	 * Logs a debug message
	 * @param a_Text the message to be logged.
	 */
	@Override
	public void debug(String a_Text)
	{
		// Debug and warning messages are logged only in debug builds; error below is always
		// logged.
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + a_Text);
	}

	@Override
	public void warning(String a_Text)
	{
		if(AppConfig.DEBUG)
			Log.w("PHONEBACKUP_SRV", TAG + a_Text);
	}
	/**
	 * Logs a error message
	 * @param a_Text the message to be logged.
	 */
	@Override
	public void error(String a_Text)
	{
		// Errors are logged unconditionally, so factory failures remain visible in release builds.
		Log.e("PHONEBACKUP_SRV", TAG + a_Text);
	}

	/**
	 * Starts a component on the handler's thread.
	 */
	@Override
	public void startComponent(final Object a_Intent, final IServiceComponent component)
	{
		// need to be invoked inside a Looper thread
		
		_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posting defers the start to the looper thread of the handler, which was created
				// with this service. This lets components that need a Looper start from the
				// receiver's background thread.
				component.onStart(getBundleExtra((Intent)a_Intent, EXTRA_SERVICE_PARAM));
			}
		});
	}

	@Override
	public Context getContext()
	{
		// The service itself is the context handed to the factory.
		return this;
	}

	/**
	 * Loads the service components declared in the config file.
	 */
	@Override
	public List<ServiceParserConfig.TServiceComponentClass> loadConfig()
	{
		DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();
		
		// The configuration is parsed afresh on every call. The same resource also supplies the
		// database lists that CoreDatabaseProvider reads.
		parserConfig.loadAndParse(getResources());
		
		return parserConfig.getServiceComponents();
	}
  
	// ------------------- CmdsReceiver implementation
	
	/**
	 * The broadcast receiver which handles external intents for controlling the service.
	 */
	public class CmdsReceiver extends BroadcastReceiver
	{
		/**
		 * Guards against overlapping start-all requests. It is set and cleared inside the worker
		 * thread's run.
		 */
		private boolean mIsStartingAllServices = false;
		
		@Override
		public void onReceive(final Context a_Context,final Intent a_Intent)
		{
			// All tasks initialized in the onReceive function
			// should not last more than 10 sec.
			new LowPriorityThread()
			{
              @Override
			  public void run()
              {
            	  // Actions are compared case-insensitively. Any action other than the two command
            	  // actions is ignored.
            	  if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_SERVICE))
            	  {
            		  final String serviceName = a_Intent.getStringExtra(EXTRA_SERVICE_NAME);
            		  
            		  // The started broadcast echoes the service name back and is sent only when
            		  // the factory reports success.
            		  if(_ServiceFactory.startComponent(a_Intent, serviceName))
            		  {
	        	    		sendBroadcast(new Intent(ACTION_MANAGER_STARTED).putExtra(EXTRA_SERVICE_NAME, serviceName));
            		  }
            	  }
            	  else if(a_Intent.getAction().equalsIgnoreCase(ACTION_START_ALL_SERVICES))
            	  {
            		  // A start-all request that arrives while one is still running is rejected
            		  // and logged, not queued. The flag is cleared only after the completion
            		  // broadcast has been sent.
            		  if (!mIsStartingAllServices)
                      {
                          mIsStartingAllServices = true;
                          _ServiceFactory.startAllComponent(a_Intent);
          	    		  sendBroadcast(new Intent(ACTION_ALL_MANAGERS_STARTED));
                          mIsStartingAllServices = false;
                      }
                      else
                      {
                          Log.e("PHONEBACKUP_SRV", TAG + "managers are already being started");
                      }
                  }
              }
			}.start();
		}
	}

}
