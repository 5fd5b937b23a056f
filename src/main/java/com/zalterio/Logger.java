/*
 * Writes verbose messages to the Android log, prefixed with the calling method, source file and
 * line number read from the thread's stack trace. A static flag gates all output, and it is false
 * as initialized.
 */
package com.zalterio;

import android.util.Log;

public class Logger
{
    private static boolean LOGGING_ENABLED    = false;
    private static boolean PUSH_LOGS = true;
    private static final String NEW_LINE    = System.getProperty("line.separator");

    /**
     * Fixed stack-trace index read by all three helpers; the frame it reaches depends on how many
     * calls sit between helper and caller, so an added wrapper shifts the reported location.
     */
    private static final int STACK_TRACE_LEVELS_UP  = 5;
    private static String LOG_TAG = "Logger";

    private static String androidId;

    public static void setAndroidId(String id) { androidId = id; }

    public static void verbose(String message) {
        verbose(message, "");
    }

    public static void verbose(String tag, String message)
    {
        if(LOGGING_ENABLED) {
            // Quotes get a backslash, so say "hi" is logged as say \"hi\"; a null message logs an
            // empty string without the location prefix.
            String messageToLogWithTag = message != null ? getClassNameMethodNameAndLineNumber() +
                    message.replaceAll("\"", "\\\\\"") : "";
            Log.v(tag, messageToLogWithTag);
        }
    }

    public static void postAction(String action)
    {
    }

    public static void postAction(String action, String params)
    {
    }


    private static int getLineNumber(){
        return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getLineNumber();
    }

    private static String getClassName(){
        return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getFileName();
    }

    private static String getMethodName(){
        return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getMethodName();
    }

    public static String getClassNameMethodNameAndLineNumber(){
        // The "class" part is the source file name, e.g.
        // "[onCreate(ZalteRioSelectActivity.java:80)]: ".
        return "["+getMethodName()+"("+ getClassName() +":"+getLineNumber()+")]: ";
    }
}
