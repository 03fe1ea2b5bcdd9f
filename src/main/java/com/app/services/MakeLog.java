package com.app.services;

import android.content.Context;

import com.app.constant.AppConstant;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Debug log: while AppConstant.is_debugging is true, appends each text with its time to log.txt in
 * the app's private files.
 */
public class MakeLog {

    public static void Log(Context context, String text) {
        if (AppConstant.is_debugging) {
            // MODE_APPEND keeps the earlier entries instead of replacing the file.
            try (FileOutputStream out = context.openFileOutput("log.txt", Context.MODE_APPEND)) {
                out.write((new Date() + " " + text + "\n").getBytes());
            } catch (Exception e) {
                // A failed write is only sent to logcat, so a call to Log never throws to its
                // caller.
                android.util.Log.i("appDebug", "log error : " + e.getMessage());
            }
        }
    }
}
