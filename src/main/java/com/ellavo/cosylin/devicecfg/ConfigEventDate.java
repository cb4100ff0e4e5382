/*
 * Records how each step of two device-setup flows went, "smc" and "apn", as fixed reason-code
 * strings. Each step setter takes a boolean and stores the success or the failure constant for
 * that step in a package-private field. A matching getter ending in "Return" hands the stored
 * string back. All fields start as null, so a getter returns null until its setter has run. No
 * step order is enforced, and a later call simply overwrites the earlier value.
 */
package com.ellavo.cosylin.devicecfg;

public class ConfigEventDate {
    private static final String  SQL_DB_FILE_NAME                               = "Msg.db";
    private static final String  SQL_WRITE_MESSAGE                              = "INSERT OR REPLACE INTO %s VALUES (?, ?, ?)"; 
    private static final String  SQL_CREATE_MESSAGE_TABLE                       = "CREATE TABLE IF NOT EXISTS %s (MsgID INTEGER PRIMARY KEY, MsgText TEXT, Flag INTEGER)"; 
    private static final String  SQL_MESSAGE_TABLE                              ="msg";
	/**
	 * These four are whole-flow result values, set through SmcResults and ApnResults rather than
	 * the per-step setters; ConfigMethodApn also sends the APN failed one as the event value of
	 * its analytics post.
	 */
	public static final String KEY_UMENG_EVT_SMARTCONFIG_SUCCESS                ="smc_success";
	public static final String KEY_UMENG_EVT_SMARTCONFIG_FAILED                 ="smc_failed";
	public static final String KEY_UMENG_EVT_APN_FAILED                         = "apn_failed";
	public static final String KEY_UMENG_EVT_APN_SUCCESS                        = "apn_success";
	
	//smc
	public static final String KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_FIND_DEVICE = "smc:find-device-success";
	/**
	 * Smart-config step reasons come in success/failure pairs, all prefixed "smc:", one pair per
	 * step setter below.
	 */
	public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_FIND_DEVICE = "smc:find-device-failed";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_CONNECT_LOCAL ="smc:connect-local-success";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_LOCAL ="smc:connect-local-failed";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_LOCAL_REPLY ="smc:local-reply-success";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_LOCAL_NO_REPLY ="smc:local-reply-failed";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_CONNECT_REMOTE ="smc:can-connect-remote-success";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_REMOTE ="smc:can-not-connect-remote-failed";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_DEVICE_TOUCH_SERVER ="smc:device-touch-server-success";
	public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_DEVICE_NOT_TOUCH_SERVER ="smc:device-not-touch-server-failed";
	//APN
	public static final String KEY_UMENG_REASON_APN_SUCCESS_CAN_FIND_DEVICE = "apn:find-device-success";
	/**
	 * Access-point step reasons use the "apn:" prefix; the last one has the "apn:failed:..." shape
	 * that ConfigMethodApn also writes as a literal, and no setter in this class assigns it.
	 */
	public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_FIND_DEVICE = "apn:find-device-failed";
	public static final String KEY_UMENG_REASON_APN_SUCCESS_CAN_CONNECT_LOCAL ="apn:connect-local-success";
	public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_LOCAL ="apn:connect-local-failed";
	public static final String KEY_UMENG_REASON_APN_SUCCESS_LOCAL_NO_REPLY ="apn:local-no-reply-success";
	public static final String KEY_UMENG_REASON_APN_FAILED_LOCAL_NO_REPLY ="apn:local-no-reply-failed";
	public static final String KEY_UMENG_REASON_APN_SUCCESS_CAN_CONNECT_REMOTE ="apn:can-connect-remote-success";
	public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_REMOTE ="apn:can-not-connect-remote-failed";
	public static final String KEY_UMENG_REASON_APN_SUCCESS_DEVICE_TOUCH_SERVER ="apn:device-touch-server-success";
	public static final String KEY_UMENG_REASON_APN_FAILED_DEVICE_NOT_TOUCH_SERVER ="apn:device-not-touch-server-failed";
	public static final String KEY_UMENG_REASON_APN_FAILED_REMOTE_NO_REPLY ="apn:failed:remote-no-reply";

	//smc
	String SmcFindDevice;
    /**
     * Each field holds the last code recorded for its step, or null if that step's setter was
     * never called; being package-private, same-package code can also read or write them directly.
     */
    String SmcConnectLocal;
    String SmcLocalReply;
    String SmcConnectRemote;
    String SmcTouchSever;
    String SmcResults;
    //apn
    String ApnFindDevice;
    String ApnConnectLocal;
    String ApnLocalReply;
    String ApnConnectRemote;
    String ApnTouchSever;
    String ApnResults;
    
    //smc
    public  void SmcFindDevice( boolean type){
    	
    	 // True stores the success code and false the failure code, e.g. SmcFindDevice(false)
    	 // leaves "smc:find-device-failed" in the field.
    	 if(type)
    		 SmcFindDevice = KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_FIND_DEVICE;
    		 else 
    			 SmcFindDevice = KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_FIND_DEVICE;
    } 
    public  void SmcConnectLocal( boolean type){
    	
   	 if(type)
   		 SmcConnectLocal = KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_CONNECT_LOCAL;
   		 else 
   			 SmcConnectLocal = KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_LOCAL;
    } 
    
    public  void SmcLocalReply( boolean type){
    	
       	 if(type)
       		 SmcLocalReply =  KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_LOCAL_REPLY;
       		 else 
       			 SmcLocalReply = KEY_UMENG_REASON_SMARTCONFIG_FAILED_LOCAL_NO_REPLY;
       } 
    

    
    public  void SmcConnectRemote( boolean type){
    	
       	 if(type)
       		SmcConnectRemote =  KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_CAN_CONNECT_REMOTE;
       		 else 
       		SmcConnectRemote =  KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_REMOTE;
       } 
    
    public  void SmcTouchSever( boolean type){
    	
       	 if(type)
       		 SmcTouchSever = KEY_UMENG_REASON_SMARTCONFIG_SUCCESS_DEVICE_TOUCH_SERVER;
       		 else 
       			SmcTouchSever = KEY_UMENG_REASON_SMARTCONFIG_FAILED_DEVICE_NOT_TOUCH_SERVER;
       } 
    
    /**
     * Stores the whole-flow value "smc_success" or "smc_failed", not a step reason, so callers
     * read the overall outcome through SmcResultsReturn.
     */
    public  void SmcResults( boolean type){
    	
       	 if(type)
       		 SmcResults = KEY_UMENG_EVT_SMARTCONFIG_SUCCESS;
       		 else 
       			SmcResults = KEY_UMENG_EVT_SMARTCONFIG_FAILED;
       } 
    
    /**
     * The getters return the field as it stands, with no default, so expect null for any step not
     * yet recorded.
     */
    public String SmcFindDeviceReturn( ){
    	return SmcFindDevice;		
    }
    public String SmcConnectLocalReturn( ){
    	return SmcConnectLocal;
    }
    
    public String SmcLocalReplyReturn( ){
    	return SmcLocalReply;
    }
    public String SmcTouchSeverReturn( ){
    	return SmcTouchSever;
    }
    public String SmcConnectRemoteReturn( ){
    	return SmcConnectRemote;
    }
    public String SmcResultsReturn( ){
    	return SmcResults;
    }
    
    //apn
    public  void ApnFindDevice( boolean type){
    	
   	 // The APN setters follow the same true/false pattern with the "apn:" codes.
   	 if(type)
   		ApnFindDevice = KEY_UMENG_REASON_APN_SUCCESS_CAN_FIND_DEVICE;
   		 else 
   			ApnFindDevice = KEY_UMENG_REASON_APN_FAILED_CAN_NOT_FIND_DEVICE;
    } 
    
    public  void ApnConnectLocal( boolean type){
    	
      	 if(type)
      		ApnConnectLocal = KEY_UMENG_REASON_APN_SUCCESS_CAN_CONNECT_LOCAL;
      		 else 
      			ApnConnectLocal = KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_LOCAL;
       } 
    
    public  void ApnLocalReply( boolean type){
    	
      	 // True stores the constant whose text is "apn:local-no-reply-success" and false stores
      	 // "apn:local-no-reply-failed"; both texts contain "no-reply", so check the boolean passed
      	 // in, not the wording.
      	 if(type)
      		ApnLocalReply = KEY_UMENG_REASON_APN_SUCCESS_LOCAL_NO_REPLY;
      		 else 
      			ApnLocalReply =  KEY_UMENG_REASON_APN_FAILED_LOCAL_NO_REPLY;
       } 
       
    public  void ApnConnectRemote( boolean type){
    	
      	 if(type)
      		ApnConnectRemote = KEY_UMENG_REASON_APN_SUCCESS_CAN_CONNECT_REMOTE;
      		 else 
      			ApnConnectRemote = KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_REMOTE;
       } 
    
    public  void ApnTouchSever( boolean type){
    	
      	 if(type)
      		ApnTouchSever = KEY_UMENG_REASON_APN_SUCCESS_DEVICE_TOUCH_SERVER;
      		 else 
      			ApnTouchSever = KEY_UMENG_REASON_APN_FAILED_DEVICE_NOT_TOUCH_SERVER;
       } 
      
    /**
     * Stores the whole-flow value "apn_success" or "apn_failed".
     */
    public  void ApnResults( boolean type){
    	
      	 if(type)
      		ApnResults = KEY_UMENG_EVT_APN_SUCCESS;
      		 else 
      		ApnResults = KEY_UMENG_EVT_APN_FAILED;
       } 


    /**
     * The APN getters likewise return null until their matching setter has run.
     */
    public String ApnFindDeviceReturn( ){
    	return ApnFindDevice;
    }
    public String ApnConnectLocalReturn( ){
    	return ApnConnectLocal;
    }
    
    public String ApnLocalReplyReturn( ){
    	return ApnLocalReply;
    }
    public String ApnConnectRemoteReturn( ){
    	return ApnConnectRemote;
    }
    public String ApnTouchSeverReturn( ){
    	return ApnTouchSever;
    }
    public String ApnResultsReturn( ){
    	return ApnResults;
    }
    
   
}
