package com.dalvato.tools;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.File;

public class FileTools {

    private static final String TAG = "FileTools - ";

    /**
     * Check if the given file exists.
     * 
     * @param a_FilePath
     *            The path of the file
     * @return True if the file exists, false otherwise
     */
    public static boolean isFileExist(String a_FilePath) {
        // Logs the full path only in debug builds.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "isFileExist a_FilePath = " + a_FilePath);
        // A null path makes the File constructor throw NullPointerException.
        File oFile = new File(a_FilePath);

        return (oFile != null) && oFile.exists();
    }
}
