/*
 * Wraps android.util.Log behind per-level switches and one shared output mode, and adds helpers
 * around android.os.Debug for tracing and profiling. Each level method first checks its static
 * level flag, then switches on the mode set by setDebugLogFlag. printLog_None drops the message,
 * while Local and Remote both write to logcat the same way. Tracing helpers build file names from
 * static counters that the stop methods advance, so each start should be paired with its stop
 * before the next start.
 */
package com.ralnevan.android.sphybrid.utils;

import android.os.Debug;

import java.io.IOException;

/**
 *  Common Utility Class
 */
public class Log {
	/**
	 * In every level method below, printLog_Remote writes to logcat exactly as printLog_Local
	 * does; only printLog_None suppresses output.
	 */
	public enum printLocation{
	    printLog_None,
	    printLog_Local,
	    printLog_Remote
	};
	
	/**
	 * Shared by all level methods and starts as Local, so output appears before setDebugLogFlag is
	 * ever called.
	 */
	private static printLocation remote_log = printLocation.printLog_Local;

	/**
	 * The level switches are private and have no setters. Verbose and debug calls therefore always
	 * return at once, and only info, warn and error can reach logcat.
	 */
	private static boolean VERBOSE = false;
	private static boolean DEBUG = false;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;
	
	/**
	 * Suffixes for trace file names. flg_loadURL advances only in stopLoadURLTracing.
	 * flg_MethodProfile advances in both stopMethodTracing and stopNativeTracing and also names
	 * heap dumps. They are public, so callers can reset or change them.
	 */
	public static int flg_loadURL = 0;
	public static int flg_MethodProfile = 0;
	/**
	 * One shared counter: constructInstructionCount resets and starts it, and showInstructionCount
	 * reads it.
	 */
	static Debug.InstructionCount icount = new Debug.InstructionCount();
	
	/**
	 * Takes effect for every later call of every level method, since all of them read this one
	 * field.
	 */
	public static void setDebugLogFlag(printLocation flg){
	    remote_log = flg;
	}
	
	/**
	 * True for both Local and Remote, since both write to logcat.
	 */
	public static boolean isShowDebugLog(){
		return  remote_log != printLocation.printLog_None;
	}
	
	/* Verbose */                                                                                 
	public static void v(String tag, String msg) { 
		// The level flag is checked before the mode, so a disabled level is dropped whatever mode
		// is set.
		if(!VERBOSE){  
            return;  
        } 	
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.v(tag, msg);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.v(tag, msg);
	            break;
	    }
    }                                                                                             
    public static void v(String tag, String msg, Throwable throwable) {                           
        if(!VERBOSE){  
            return;  
        }                                                                                         
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.v(tag, msg, throwable);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.v(tag, msg, throwable);
	            break;
	    }
    }                                                                                             
    
    /* Debug */                                                                             
    public static void d(String tag, String msg) {
        // With DEBUG false, both d overloads return here and the mode is never consulted.
        if(!DEBUG){  
            return;  
        }                                                                                          
    	switch(remote_log){
    	    case printLog_None:
    	        break;
    	        
    	    case printLog_Local:
    	        android.util.Log.d(tag, msg);
                break;
                
            case printLog_Remote:
                android.util.Log.d(tag, msg);
                break;
        }
	}                                                                                             
	public static void d(String tag, String msg, Throwable throwable) {                           
	    if(!DEBUG){  
            return;  
        }        
    	switch(remote_log){
    	    case printLog_None:
    	        break;
    	        
    	    case printLog_Local:
                android.util.Log.d(tag, msg, throwable);
                break;
                
            case printLog_Remote:
                android.util.Log.d(tag, msg, throwable);
                break;
        }
	}                                                                                             

    /* Info */                                                                              
    public static void i(String tag, String msg) {
        // INFO is on, so info output depends only on the mode: None drops it, and Local or Remote
        // send it to android.util.Log.i.
        if(!INFO){  
            return;  
        }                                                                                          
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.i(tag, msg);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.i(tag, msg);
	            break;
	    }
	}                                                                                             
    public static void i(String tag, String msg, Throwable throwable) {                           
        if(!INFO){  
            return;  
        }                                                                                         
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.i(tag, msg, throwable);
	            break;
	        
	        case printLog_Remote:
	            android.util.Log.i(tag, msg, throwable);
	            break;
	    }
    }                                                                                             

    /* Warn */                                                                               
	public static void w(String tag, String msg) {
        // WARN is on, so warnings follow the same mode rule as info.
        if(!WARN){  
            return;  
        }                                                                                         
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.w(tag, msg);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.w(tag, msg);
	            break;
	    }
    }                                                                                             
    public static void w(String tag, String msg, Throwable throwable) {                           
        if(!WARN){  
            return;  
        }                                                                                         
	    switch(remote_log){
	    case printLog_None:
            break;
            
        case printLog_Local:
            android.util.Log.w(tag, msg, throwable);
            break;
            
        case printLog_Remote:
            android.util.Log.w(tag, msg, throwable);
            break;
	    }
    }                                                                                             
    
    /* Error */                                                                              
	public static void e(String tag, String msg) {
        // ERR is on, so errors are dropped only when the mode is printLog_None.
        if(!ERR){  
            return;  
        }                                                                                         
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.e(tag, msg);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.e(tag, msg);
	            break;
	    }
    }                                                                                             
	public static void e(String tag, String msg, Throwable throwable) {                           
        if(!ERR){  
            return;  
        }                                                                                         
	    switch(remote_log){
	        case printLog_None:
	            break;
	            
	        case printLog_Local:
	            android.util.Log.e(tag, msg, throwable);
	            break;
	            
	        case printLog_Remote:
	            android.util.Log.e(tag, msg, throwable);
	            break;
	    }
    }
	
	//Profile代码区间的method和CPU消耗
	public static void startMethodTracing(){
		// Uses a relative name, resolved by the platform to its default trace location. With the
		// counter at 0 the file is kickmotorMethod0, and after one stop the next start writes
		// kickmotorMethod1.
		Debug.startMethodTracing("kickmotorMethod" + flg_MethodProfile);
	}
	
	public static void stopMethodTracing(){
		Debug.stopMethodTracing();
		// Incrementing after the stop gives the next trace a new name instead of overwriting the
		// last one.
		flg_MethodProfile++;
	}
	
	//LoadURL的method跟踪
	public static void startLoadURLTracing(){
		// Uses its own counter, so URL-load traces are numbered apart from method traces:
		// kickmotorLoadURL0, then kickmotorLoadURL1.
		Debug.startMethodTracing("kickmotorLoadURL" + flg_loadURL);
	}
	
	public static void stopLoadURLTracing(){
		Debug.stopMethodTracing();
		flg_loadURL++;
	}
	
	//NativeTracing
	public static void startNativeTracing(){
		// Takes no file name, so no counter is read here.
		Debug.startNativeTracing();
	}
	
	public static void stopNativeTracing(){
		Debug.stopNativeTracing();
		// This advances the method-profile counter even though native tracing named no file. For
		// example, with the counter at 0, a native start and stop leaves it at 1, so the next
		// dumpHprofData writes kickmotorProfile1.
		flg_MethodProfile++;
	}
	
	//dump虚拟机里面的堆内存快照
	public static void dumpHprofData() throws IOException
	{
		// Reads the counter without incrementing it, so two dumps with no stop call in between use
		// the same name. Failures to write propagate as IOException.
		Debug.dumpHprofData("kickmotorProfile" + flg_MethodProfile);
	}
	
	//输出性能测试的结果
	public static void getResulrofProfile()
	{
		// Writes every counter at error level straight through android.util.Log, bypassing ERR and
		// the output mode, so it prints even when the mode is printLog_None.
		android.util.Log.e("kickmotor_profile","getBinderDeathObjectCount::" + Debug.getBinderDeathObjectCount());
		android.util.Log.e("kickmotor_profile","getBinderLocalObjectCount::" + Debug.getBinderLocalObjectCount());
		android.util.Log.e("kickmotor_profile","getBinderProxyObjectCount::" + Debug.getBinderProxyObjectCount());
		android.util.Log.e("kickmotor_profile","getBinderReceivedTransactions::" + Debug.getBinderReceivedTransactions());
		android.util.Log.e("kickmotor_profile","getBinderSentTransactions::" + Debug.getBinderSentTransactions());
		android.util.Log.e("kickmotor_profile","getGlobalAllocCount::" + Debug.getGlobalAllocCount());
		android.util.Log.e("kickmotor_profile","getGlobalAllocSize::" + Debug.getGlobalAllocSize());
		android.util.Log.e("kickmotor_profile","getGlobalClassInitCount::" + Debug.getGlobalClassInitCount());
		android.util.Log.e("kickmotor_profile","getGlobalClassInitTime::" + Debug.getGlobalClassInitTime());
		android.util.Log.e("kickmotor_profile","getGlobalExternalAllocCount::" + Debug.getGlobalExternalAllocCount());
		android.util.Log.e("kickmotor_profile","getGlobalExternalAllocSize::" + Debug.getGlobalExternalAllocSize());
		android.util.Log.e("kickmotor_profile","getGlobalExternalFreedCount::" + Debug.getGlobalExternalFreedCount());
		android.util.Log.e("kickmotor_profile","getGlobalExternalFreedSize::" + Debug.getGlobalExternalFreedSize());
		android.util.Log.e("kickmotor_profile","getGlobalFreedCount::" + Debug.getGlobalFreedCount());
		android.util.Log.e("kickmotor_profile","getGlobalFreedSize::" + Debug.getGlobalFreedSize());
		android.util.Log.e("kickmotor_profile","getGlobalGcInvocationCount::" + Debug.getGlobalGcInvocationCount());
		android.util.Log.e("kickmotor_profile","getLoadedClassCount::" + Debug.getLoadedClassCount());
	}
	
	//统计执行的指令数和方法调用数
	public static void constructInstructionCount()
	{
			// Zeroes the counts and begins counting; call this before showInstructionCount, or it
			// reports counts from an earlier start.
			icount.resetAndStart();
	}
	
	public static void showInstructionCount()
	{
			// Prints only when collect reports success. Output goes to System.out, not through the
			// level switches or the output mode.
			if (icount.collect())
			{
				System.out.println("Total instructions executed: " +
				icount.globalTotal());
				System.out.println("Method invocations: " +
				icount.globalMethodInvocations());
			}
	}
	
	public static void showMemoryInfo()
	{
	}
}
