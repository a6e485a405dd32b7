/*
 * Keeps a database of installed applications in step with the device's packages and asks the sync
 * client to sync that database when its content changes. onCreate sets up the package manager, the
 * shared sync object, two receivers with their intent filters, and reads the enabled flag from
 * preferences. onStart calls open, which registers both receivers and starts a background scan of
 * installed packages; onDestroy calls close, which unregisters them. Package broadcasts pass
 * through PackageManagerReceiver into the treatPackage methods, which read each package's label,
 * icon and version and write them through BApplication. PackageManagerListener handles the enable
 * and remove-reference broadcasts that the static helpers send.
 */
package com.dalvato.service.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BApplicationManager extends BAbstractServiceComponent 
{
    // Actions intents
    private static final String ACTION_ENABLE_LISTENER = "com.dalvato.service.application.phonebackup.BApplicationManager.enablelistener";
    /**
     * Both private actions are matched by mIFListener and dispatched in
     * PackageManagerListener.onReceive.
     */
    private static final String ACTION_REMOVE_REFERENCE = "com.dalvato.service.application.phonebackup.BApplicationManager.removereference";
    
    private static final String ENABLE_PARAMETER  = "enable";
    private static final String LAUNCH_SYNC_PARAMETER   = "launchsync";
    private static final String REFERENCES_PARAMETER    = "references";
        
	private static final String TAG = "BApplicationManager - ";
	
	public static final String PREFS_APPS_ENABLED   = "appssettingenabled";
	public static final String PREFS_BACKUP_APPS_DONE   = "backupappsdone";
	
    /**
     * Package-name prefixes that isFavoriteApp compares against the lowercased package name; a
     * matching package is imported even when it carries the system flag.
     */
    private static final String[] FAVORITE_NAMES   = new String[] { "fr.bouyguestelecom",
                                                                    "fr.bytel.",
                                                                    "bytel."  };
	
	/**
	 * Taken from the shared-object map under the key "SyncShareObject" in onCreate; enableManager
	 * dereferences it when disabling, so the map must hold that entry.
	 */
	private SyncManager.SyncShareObject mSyncManager;
	
    /// Service has started or not
	private boolean mbStarted = false;
	/**
	 * Created in onCreate and set to null once unregistered, so the null checks in
	 * registerPackManager and unregisterPackManager stop a second unregister call.
	 */
	private	PackageManagerReceiver mPMReceiver = null;
	private PackageManagerListener mListener = null;
	
	private IntentFilter mIFPackManager = null;
	private IntentFilter mIFListener    = null;
		
	private PackageManager mPacakgeManager = null;
	
	/**
	 * Cached copy of the PREFS_APPS_ENABLED preference; enableManager writes it and
	 * PackageManagerReceiver reads it to decide whether a change should start a sync.
	 */
	private boolean mEnabled = false;
	
	protected Context mContext = null;
	
	/**
	 * Sends the broadcast that PackageManagerListener turns into enableManager, so it only has an
	 * effect while the component is open and that listener is registered.
	 */
	public static void enableListener(Context a_Context, boolean a_Enable, boolean a_LaunchSync)
	{
        a_Context.sendBroadcast(new Intent(ACTION_ENABLE_LISTENER).putExtra(ENABLE_PARAMETER, a_Enable).putExtra(LAUNCH_SYNC_PARAMETER,a_LaunchSync));
	}

	/**
	 * The ids travel as a long array extra and reach treatRemoveReferences unchanged.
	 */
	public static void removeReferences(Context a_Context, long[] a_Ids)
	{
        a_Context.sendBroadcast(new Intent(ACTION_REMOVE_REFERENCE).putExtra(REFERENCES_PARAMETER, a_Ids));
	}
	
    /**
     * The database value 128 is the same one that enableManager clears sync mappings for when the
     * feature is disabled.
     */
    private void startAppSync(Context a_Context)
    {
        // Ask the sync client to start an application database sync
        Intent s = new Intent("com.dalvato.sync.client.phonebackup.startsync");
        s.putExtra("synccmd", 1);
        s.putExtra("databases",
                new int[] { 128 });
        s.putExtra("syncmodes",
                new int[] { 200 });
        s.putExtra("synctype",
                2);
        a_Context.sendBroadcast(s);
    }

	@Override
	public void onCreate(IServiceManager a_Manager,
			ServiceParserConfig.TServiceParameters a_Params, Map a_ShareObjects) 
	{
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
	
	    // This one context serves receiver registration, preferences and every package manager
	    // lookup in this class.
	    mContext = (Context) a_Manager.getContext();
	    
	    mPacakgeManager = mContext.getPackageManager();
	    
	    // Get sync manager
	    mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");
        
	    // Package Manager receiver
	    mPMReceiver = new PackageManagerReceiver();
        
	    // Package broadcasts carry a "package:" data URI, so the filter needs that data scheme to
	    // match; the receiver then reads the package name from the scheme-specific part.
	    mIFPackManager = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	    mIFPackManager.addAction(Intent.ACTION_PACKAGE_REPLACED);
	    mIFPackManager.addAction(Intent.ACTION_PACKAGE_REMOVED);
	    mIFPackManager.addDataScheme("package");
	    
	    // Listener for enable and remove reference actions
	    mListener = new PackageManagerListener();
        
	    mIFListener = new IntentFilter(ACTION_ENABLE_LISTENER);
	    mIFListener.addAction(ACTION_REMOVE_REFERENCE);
	    
	    // Defaults to disabled when the preference has never been written.
	    mEnabled = com.dalvato.tools.PreferencesManager.getBoolean(mContext, com.dalvato.tools.PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, false);
	}
	
	@Override
	public void onUpgrade(int a_OldVersion,
			int a_NewVersion) 
	{
	}

	@Override
	public void onDestroy() 
	{
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onDestroy");

		close();
	}
	
	@Override
	public void onStart(Object a_BundleParams) 
	{
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onStart");

        // Start the service
		open();
	}
	
	@Override
	public boolean isStarted()
	{
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);

		return mbStarted;
	}
	
	/**
	 * mbStarted is cleared first, so isStarted reports false even while the receivers are still
	 * being unregistered.
	 */
	protected void close() 
	{
		mbStarted = false;

		// Unregister package manager
        unregisterPackManager();
        
		// Unregister listener
        if (mListener != null)
        {
    	    mContext.unregisterReceiver(mListener);
    	    mListener = null;
        }
	}
	
	private void registerPackManager()
	{
        if (mPMReceiver != null)
        {
    	    mContext.registerReceiver(mPMReceiver, mIFPackManager);
        }
	}

	private void unregisterPackManager()
	{
        if (mPMReceiver != null)
        {
    	    mContext.unregisterReceiver(mPMReceiver);
    	    mPMReceiver = null;
        }
	}
	
	/**
	 * The preference is written only when the new value differs from the stored one. Disabling
	 * clears the sync mappings of database 128. A sync starts only when enabling, a_LaunchSync is
	 * true and PREFS_BACKUP_APPS_DONE is already set. For example, enableListener(ctx, true, true)
	 * before any backup is done stores true but sends no sync broadcast.
	 */
	private void enableManager(boolean a_Enable, boolean a_LaunchSync)
	{
	    mEnabled = a_Enable;
	    
	    if (mEnabled != com.dalvato.tools.PreferencesManager.getBoolean(mContext, com.dalvato.tools.PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, false))
        {
            // Store in preference
            com.dalvato.tools.PreferencesManager.setBoolean(mContext, com.dalvato.tools.PreferencesManager.PREFS_NAME, PREFS_APPS_ENABLED, a_Enable);
        }
	    
	    if (!mEnabled)
	    {
            mSyncManager.cleanMappingForDbs(new int []{ 128 });
	    }
	    
        if (mEnabled && a_LaunchSync &&
                com.dalvato.tools.PreferencesManager.getBoolean(mContext, com.dalvato.tools.PreferencesManager.PREFS_NAME, BApplicationManager.PREFS_BACKUP_APPS_DONE, false))
        {
            startAppSync(mContext);
        }
	}
	
	/**
	 * Both receivers are registered before the scan starts, and the scan runs on its own thread,
	 * so open returns before the database is filled. A package installed during the scan can be
	 * handled both by the receiver and by the scan, which takes the update path once the entry
	 * exists.
	 */
	protected void open() 
	{
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "loadSettings");
        
		mbStarted = true;
		
        // Register ourself
        if (mListener != null)
        {
            Utils.registerReceiverNotExported(mContext, mListener, mIFListener);
        }
        
		// Register package manager
        registerPackManager();
        
        // Import or update all applications on phone
        importApplications();
	}
    
	private void importApplications()
	{
	    // Asynchronous insert application in db
	    new Thread()
	    {
	        @Override
	        public void run()
    		{
	            // Get all packages information of application
                List<PackageInfo> packsInfo = mPacakgeManager.getInstalledPackages(0);
                
                if (packsInfo != null)
                {
                    // Loop on each application
                    for (PackageInfo packInfo : packsInfo)
                    {
                        // Skip system applications unless they are favorite ones
                        if (!isFavoriteApp(packInfo.packageName) &&
                                (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        {
                            // Get next application
                            continue;
                        }
                        
                        // Application already exist?
                        if (BApplication.isApplicationExist(mContext, packInfo.packageName))
                        {
                            // Treat package updated
                            treatPackageReplaced(packInfo.applicationInfo.uid, packInfo.packageName, false);
                        }
                        else
                        {
                            // Treat package added
                            treatPackageAdded(packInfo.applicationInfo.uid, packInfo.packageName);
                        }
                    }
                }
    		}
	    }.start();
	}
	
	/**
	 * The comparison lowercases the name and tests each prefix in order, stopping at the first
	 * match. For example, a name whose lowercased form starts with "bytel." returns true, while a
	 * name that only contains it further in returns false.
	 */
	public static boolean isFavoriteApp(String a_PackageName)
	{
        boolean res = false;
        
        for (String fav : FAVORITE_NAMES)
        {
            if (a_PackageName.toLowerCase().startsWith(fav))
            {
                res = true;
                break;
            }
        }
        
        return res;
	}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
        // The component exposes exactly one database, the application provider.
        ArrayList<IDatabaseComponent> dbmList = new ArrayList<IDatabaseComponent>(1);

        dbmList.add(new ApplicationProvider());

		return dbmList;
	} 
	
	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap of its intrinsic size. The size is clamped to at least 1 because drawables without an
	 * intrinsic size report -1 and createBitmap rejects non-positive sizes, so -1 x -1 becomes 1 x
	 * 1.
	 */
	private Bitmap toBitmap(Drawable a_Drawable)
	{
	    if (a_Drawable instanceof BitmapDrawable)
	    {
	        return ((BitmapDrawable)a_Drawable).getBitmap();
	    }
	    int width = Math.max(1, a_Drawable.getIntrinsicWidth());
	    int height = Math.max(1, a_Drawable.getIntrinsicHeight());
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    a_Drawable.setBounds(0, 0, width, height);
	    a_Drawable.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * The icon is encoded as PNG first and as JPEG only if PNG fails; quality 100 only affects
	 * JPEG because PNG is lossless. When both encodings fail the method returns null, and callers
	 * then store a null icon. NameNotFoundException from the icon lookup propagates to the caller.
	 */
	private ByteArrayOutputStream getApplicationIcon(String a_PackageName)
    throws PackageManager.NameNotFoundException
	{
        Drawable icon = mPacakgeManager.getApplicationIcon(a_PackageName);
        Bitmap bitmap = toBitmap(icon);
	    
	    ByteArrayOutputStream streamIcon  = new ByteArrayOutputStream();

	    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, streamIcon))
        {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded can not compress application icon in PNG format");

            // Reset stream
            streamIcon.reset();
            
            // Compress icon as JPEG
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamIcon))
            {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded can not compress application icon in JPEG format");

                streamIcon = null;
            }
        }
	    
	    return streamIcon;
	}
	
	/**
	 * Returns true only when BApplication.newApplication returns a Uri, which the receiver uses to
	 * decide on a sync. An unknown package is caught as NameNotFoundException and yields false.
	 * The icon stream is closed in the finally block whether or not the insert succeeds.
	 */
	private boolean treatPackageAdded(int a_Uid, String a_PackageName)
	{
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded : PackageName = " + a_PackageName);

	    boolean res = false;
        String strPackageName = a_PackageName;
        
	    Uri newApp      = null;
	    
	    ByteArrayOutputStream streamIcon  = null;
	    
	    try
	    {
	        // When a broadcast has no package name, the name is resolved from the uid; a missing
	        // EXTRA_UID arrives here as -1.
	        if (strPackageName == null || strPackageName.length() == 0)
            {
                strPackageName = mPacakgeManager.getNameForUid(a_Uid);
            }
	        
            PackageInfo packInfo = mPacakgeManager.getPackageInfo(strPackageName, 0);
            
            // Get application name
            String nameApp = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
            
            // Get application icon
            streamIcon = getApplicationIcon(packInfo.packageName);
            
            // Get application modification date
            File destFile = new File(packInfo.applicationInfo.publicSourceDir);
            // File.lastModified gives milliseconds since the epoch, or 0 when the source file
            // cannot be read, so the install date may be stored as 0.
            long installDate = destFile.lastModified(); 
            
            newApp =  BApplication.newApplication(mContext, strPackageName, nameApp, (streamIcon == null)? null :  streamIcon.toByteArray(), packInfo.versionCode, installDate, 1);
            
            res = (newApp != null);
        }
	    catch (PackageManager.NameNotFoundException e)
        {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString());
        }
        finally
        {
            if (streamIcon != null)
            {
                closeStream(streamIcon);
            }
        }
	        
        return res;
	}
	
	/**
	 * Returns true when at least one row was updated. Broadcasts pass a_UpdateModificationDate as
	 * true, while the startup scan passes false. NameNotFoundException leaves nbUpdate at 0, so
	 * the method returns false.
	 */
	private boolean treatPackageReplaced(int a_Uid, String a_PackageName, boolean a_UpdateModificationDate)
    {
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageReplaced : PackageName = " + a_PackageName);

	    int nbUpdate = 0;
        String strPackageName = a_PackageName;
        
        ByteArrayOutputStream streamIcon = null;
        
        try
        {
            if (strPackageName == null || strPackageName.length() == 0)
            {
                strPackageName = mPacakgeManager.getNameForUid(a_Uid);
            }
            
            PackageInfo packInfo = mPacakgeManager.getPackageInfo(strPackageName, 0);
            
            // Get application name
            String nameApp = mPacakgeManager.getApplicationLabel(packInfo.applicationInfo).toString();
            
            streamIcon  = getApplicationIcon(packInfo.packageName);

            // Update application
            nbUpdate = 	BApplication.updateApplication(mContext, strPackageName, nameApp,
                                                       (streamIcon == null)? null :  streamIcon.toByteArray(),
                                                       packInfo.versionCode, 1,
                                                       a_UpdateModificationDate);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString());
        }
        finally
        {
            if (streamIcon != null)
            {
                closeStream(streamIcon);
            }
        }
        
        return nbUpdate > 0;
    }
	
	private void closeStream(ByteArrayOutputStream a_Stream)
	{
        if (a_Stream != null)
        {
            try
            {
                a_Stream.close();
            }
            catch (IOException e)
            {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageAdded " + e.toString());
            }
        }
	}
	
	/**
	 * Unlike the add and update paths, this path does not look up package info, so the delete goes
	 * ahead with the resolved name alone. It returns true only when BApplication.deleteApplication
	 * reports at least one affected row.
	 */
	private boolean treatPackageRemoved(int a_Uid, String a_PackageName)
    {
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatPackageRemoved : PackageName = " + a_PackageName);

	    boolean res = true;
        String strPackageName = a_PackageName;
        
        if (strPackageName == null || strPackageName.length() == 0)
        {
            strPackageName = mPacakgeManager.getNameForUid(a_Uid);
        }
        
	    int nbUpdate = BApplication.deleteApplication(mContext, strPackageName, true);
            
	    res = (nbUpdate > 0);
        
        return res;
    }
	   
	/**
	 * Returns true when BApplication.removeReferences reports at least one changed row; the
	 * listener then requests a sync.
	 */
	private boolean treatRemoveReferences(long[] a_Ids)
    {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "treatRemoveReferences");
        
        int nbUpdate = com.dalvato.service.application.BApplication.removeReferences(mContext, a_Ids);

        return (nbUpdate > 0);
    }
	   
	   
	/**
	 * An add with EXTRA_REPLACING false for a package not yet stored inserts it; any other add
	 * updates the entry and its modification date. A remove that is part of a replace is ignored,
	 * so an update that broadcasts removed, added and then replaced keeps the entry and refreshes
	 * it instead of deleting it. A sync is sent only when mEnabled is set and the handler reports
	 * a change.
	 */
	public class PackageManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) 
		{
	        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "PackageManagerReceiver::onReceive");
	        
	        boolean startSync = false;
	        
	        if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
	        {
	            if (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
	                    !BApplication.isApplicationExist(mContext, a_Intent.getData().getSchemeSpecificPart()))
	            {
	                // Insert a new application
                    startSync = treatPackageAdded(a_Intent.getIntExtra(Intent.EXTRA_UID, -1),
                            a_Intent.getData().getSchemeSpecificPart());
	            }
	            else
	            {
	                // Update managed application
                    startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), 
		                   a_Intent.getData().getSchemeSpecificPart(), true);
	            }
            }
            else if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
            {
                startSync = treatPackageReplaced(a_Intent.getIntExtra(Intent.EXTRA_UID, -1), 
                           a_Intent.getData().getSchemeSpecificPart(), 
                           true);
		        
            }
		    else if(a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
		    {
		        if (!a_Intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
		        {
		            startSync = treatPackageRemoved(a_Intent.getIntExtra(Intent.EXTRA_UID, -1),
		                    a_Intent.getData().getSchemeSpecificPart());
                }
            }
	        
	        if (mEnabled && startSync)
	        {
                startAppSync(a_Context);
	        }
        }
    }

	/**
	 * For the enable action, a missing enable extra counts as false and a missing launch-sync
	 * extra counts as true. For the remove-reference action, a sync is requested whenever at least
	 * one reference was removed.
	 */
	public class PackageManagerListener extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) 
        {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "PackageManagerListener::onReceive");
        
            if(a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_LISTENER))
            {
                enableManager(a_Intent.getBooleanExtra(ENABLE_PARAMETER, false),
                              a_Intent.getBooleanExtra(LAUNCH_SYNC_PARAMETER, true));
            }
            else if(a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_REFERENCE))
            {
                boolean startSync = treatRemoveReferences(a_Intent.getLongArrayExtra(REFERENCES_PARAMETER));
                
                if (startSync)
                {
                    startAppSync(mContext);
                }
            
            }
        }
    }
}
