/*
 * Builds the list of ITracker instances that TrackManager reports to. The constructor seeds the
 * list with a DebugTracker in debug builds. init then goes through a config map whose values are
 * per-tracker maps: each one names a class under "valueclass", which is instantiated by reflection
 * and given that same map through setParam. The list is static, so every instance shares it and
 * each new TrackerFactory replaces it.
 */
package com.dalvato.service.tracker;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.debug.DebugTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TrackerFactory {

	private static final String TAG = "TrackerFactory - ";
	
	public static final String TRACKER_PREFIX = "Tracker_";
	public static final String KEY_PREFIX = "Key_";
	
	protected static ArrayList trackers = null;
	
	public TrackerFactory(){
        trackers = new ArrayList();
        
        /**
         * debug tracker only in debug builds
         */
        if(AppConfig.DEBUG)
            trackers.add(new DebugTracker());
	}
	
	public ArrayList getTrackers(){
	    return trackers;
	}
	
	public void init(Map aConfigParams){
		// A null or empty config leaves the list as the constructor built it.
		if((aConfigParams == null) || (aConfigParams.isEmpty())){
			return;
		}
		
		final Set trackersKeySet = aConfigParams.keySet();
		for(final Iterator it=trackersKeySet.iterator();it.hasNext();){
			final String key = (String)it.next();
			// Each value is expected to be a map holding "valueclass" plus that tracker's own
			// parameters.
			final Map oneTracker = (Map)aConfigParams.get(key);
			final String className = (String)oneTracker.get("valueclass");
			if(className == null) continue;
			
			Class classType = null;
			try{
				// An unknown class name is logged, and that entry is skipped.
				classType = Class.forName(className);
			}catch(ClassNotFoundException e){
			    Log.e("PHONEBACKUP_SRV", TAG, e);
			}
			
			ITracker sharedObject = null;
			if(classType != null){
				try{
					// newInstance needs an accessible no-argument constructor; if it fails, the
					// error is logged and the entry is skipped.
					sharedObject = (ITracker)classType.newInstance();
				}catch(IllegalAccessException e){
                    Log.e("PHONEBACKUP_SRV", TAG, e);
				}catch(InstantiationException e){
                    Log.e("PHONEBACKUP_SRV", TAG, e);
				}
				
				if(sharedObject != null){
					// Only trackers whose setParam returns true are added; a missing parameter
					// skips that entry.
					if(sharedObject.setParam(oneTracker)){
						trackers.add(sharedObject);
					}else{
						if(AppConfig.DEBUG)
						    Log.w("PHONEBACKUP_SRV", TAG + "SKIP - a parameter is missing for " + key);
					}
				}
			}
		}
	}
}
