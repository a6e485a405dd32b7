/*
 * Shows toasts by posting them as messages to this handler, so callers on any thread get the toast
 * on the thread whose looper the handler was built with. makeText checks its input, puts the text
 * in obj and the duration in arg1, and dispatchMessage turns that back into a Toast.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

public class UiFromService extends Handler{

	private static final String TAG = "UiFromService - ";

	private Context mContext;
	
	static private final int ACTION_TOAST_MAKETEXT = 0x1;
	
	public UiFromService(Context a_Context) {
		this.mContext = a_Context;
	}
	
    @Override
    public void dispatchMessage (Message msg) {
    	if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "dispatchMessage");
    	
        switch (msg.what) {
        	case ACTION_TOAST_MAKETEXT:{
        		if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "ACTION_TOAST_MAKETEXT (CharSequence) msg.obj " + (CharSequence) msg.obj);
        		// arg1 goes straight in as the Toast duration, so callers should pass
        		// Toast.LENGTH_SHORT or LENGTH_LONG.
        		Toast.makeText(mContext, (CharSequence) msg.obj, msg.arg1).show();
        		
        		break;
        	}	
        }
    }
    
    /**
     * Resolves the string resource here on the calling thread and passes it to the CharSequence
     * overload.
     */
    public void makeText(Context a_context, int ResId, int a_duration) {
        makeText(a_context, a_context.getResources().getString(ResId), a_duration);
    }
    
    public void makeText(Context a_context, CharSequence a_text, int a_duration) {
    	// Null contexts and null or empty text are logged and dropped, so no message is queued.
    	if (a_context == null || TextUtils.isEmpty(a_text)){
			Log.e("PHONEBACKUP_SRV", TAG + "makeText a_text null");
			
			return;
		}
        Message msg = Message.obtain();
        msg.obj = a_text;
        msg.arg1 = a_duration;
        msg.what = ACTION_TOAST_MAKETEXT;
        sendMessage(msg);
    }
}
