/*
 * Turns server error codes into localized messages and wraps a code and its message in an
 * immutable ServerError. The parseServerError overloads read the numeric "error" response header
 * and return null when it is absent or 0. Otherwise they build an error from the "errmsg" header,
 * or from getErrString when that header is missing. The HttpResponse overload also turns any
 * non-200 status into code -1, which is the same code genericNetworkError uses. The hasError
 * helpers give only a yes/no check. Each string lookup goes through the application context that
 * CosyLinApp.getAppContext returns.
 */
package com.ellavo.cosylin.data;

import android.content.Context;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.R;

import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ServerError {
	private final int mCode;
	private final String mMsg;
	
	/**
	 * These values are compared with the integer parsed from the "error" header, and 0 means
	 * success.
	 */
	public static final int ERR_SUCCEED = 0;
	public static final int ERR_DATABASE = 1;
	public static final int ERR_TOKEN_EXPIRED = 2;
	public static final int ERR_ACCOUNT_NOT_EXIST = 3;
	public static final int ERR_PASSWORD_NOT_MATCH = 4;
	public static final int ERR_ACCOUNT_NEED = 5;
	public static final int ERR_PASSWORD_NEED = 6;
	public static final int ERR_ENCODE = 7;
	public static final int ERR_DECODE = 8;
	public static final int ERR_PASSWORD_NOT_NUMBERS_AND_LETTERS = 9;
	public static final int ERR_REQUEST_INVALID_PARAM = 10;
	public static final int ERR_CONTROLLER_OFFLINE = 11;       
	public static final int ERR_CONTROLLER_FIRM_LATEST = 12;   
	public static final int ERR_CONTROLLER_BUSY = 13;     
	public static final int ERR_ACCOUNT_TOO_SHORT = 14;
	public static final int ERR_ACCOUNT_TOO_LONG = 15;
	public static final int ERR_ACCOUNT_ALREADY_EXIST = 16;
	public static final int ERR_PASSWORD_TOO_SHORT = 17;
	public static final int ERR_PASSWORD_TOO_LONG = 18;
	public static final int ERR_DEVICE_NOT_EXIST = 19;
	public static final int ERR_CONTROLLER_NO_RESPONSE = 20;
	public static final int ERR_SHARE_ACCOUNT_NOT_EXIST = 21;
	public static final int ERR_SHARE_PERMISSION_NOT_ALLOW = 22;
	public static final int ERR_SHARE_ACCOUNT_REPEAT = 23;
	public static final int ERR_SHARE_VISITOR = 24;
	
	public static final int ERROR_TIMER_NOT_FOUND = 59;	
	public static final int ERROR_TIMER_ADD_BUT_NOT_SCHEDULE = 60;	
	public static final int ERROR_CONFIG_STATE_NOT_MATCH = 62;	
	public static final int ERROR_TIMER_INVALID = 69;
	public static final int ERROR_CANCEL = 70;
	public static final int ERROR_PASSWORD_SAME = 71;	
	
	public static final int ERROR_EMAIL_NOT_EXIST = 65;
	public static final int ERR_ACCOUNT_INCLUDE_SPECIAL_CHARACTER = 66;
	public static final int ERR_ACCOUNT_NOT_EMAIL = 57;
		
	public static final int ERR_RESETPASSWORD_VERIFY_WRONG = 56;   
	public static final int ERR_SEND_MAIL_FAILED = 55;   
	public static final int ERR_EMAIL_NULL = 54;   
	public static final int ERR_VERIFY_EXPIRE = 53;  

	/**
	 * Any code not listed here, including -1, falls to the default and gets the unknown-error
	 * text. The cases that call the static getString helper reach the same application-context
	 * lookup as the direct context.getString calls.
	 */
	public static String getErrString(int err) {		
		Context context = CosyLinApp.getAppContext();
		String errStr;
		
		switch(err){		
		case ERR_SUCCEED:{
			errStr = context.getString(R.string.ERR_SUCCEED);
			break;
		}
		case ERR_DATABASE:{
			errStr = context.getString(R.string.ERR_DATABASE);
			break;
		}
		case ERR_TOKEN_EXPIRED:{
			errStr = context.getString(R.string.SEVEE_NO_RESPONSE);
			break;
		}
		case ERR_ACCOUNT_NOT_EXIST:{
			errStr = context.getString(R.string.ERR_ACCOUNT_NOT_EXIST);
			break;
		}
		case ERR_PASSWORD_NOT_MATCH:{
			errStr = context.getString(R.string.ERR_PASSWORD_NOT_MATCH);
			break;
		}
		case ERR_ACCOUNT_NEED:{
			errStr = context.getString(R.string.ERR_ACCOUNT_NEED);
			break;
		}
		case ERR_PASSWORD_NEED:{
			errStr = context.getString(R.string.ERR_PASSWORD_NEED);
			break;
		}
		case ERR_ENCODE:{
			errStr = context.getString(R.string.ERR_ENCODE);
			break;
		}
		case ERR_DECODE:{
			errStr = context.getString(R.string.ERR_DECODE);
			break;
		}
		case ERR_PASSWORD_NOT_NUMBERS_AND_LETTERS:{
			errStr = context.getString(R.string.ERR_PASSWORD_NOT_NUMBERS_AND_LETTERS);
			break;
		}
		case ERR_REQUEST_INVALID_PARAM:{
			errStr = context.getString(R.string.ERR_REQUEST_INVALID_PARAM);
			break;
		}
		case ERR_CONTROLLER_OFFLINE:{
			errStr = context.getString(R.string.ERR_CONTROLLER_OFFLINE);
			break;
		}
		case ERR_CONTROLLER_FIRM_LATEST:{
			errStr = context.getString(R.string.ERR_CONTROLLER_FIRM_LATEST);
			break;
		}
		case ERR_CONTROLLER_BUSY:{
			errStr = context.getString(R.string.ERR_CONTROLLER_BUSY);
			break;
		}
		case ERR_ACCOUNT_TOO_SHORT:{
			errStr = context.getString(R.string.ERR_ACCOUNT_TOO_SHORT);
			break;
		}
		case ERR_ACCOUNT_TOO_LONG:{
			errStr = context.getString(R.string.ERR_ACCOUNT_TOO_LONG);
			break;
		}
		case ERR_ACCOUNT_ALREADY_EXIST:{
			errStr = context.getString(R.string.ERR_ACCOUNT_ALREADY_EXIST);
			break;
		}
		case ERR_PASSWORD_TOO_SHORT:{
			errStr = context.getString(R.string.ERR_PASSWORD_TOO_SHORT);
			break;
		}		
		case ERR_PASSWORD_TOO_LONG:{
			errStr = context.getString(R.string.ERR_PASSWORD_TOO_LONG);
			break;
		}
		case ERR_DEVICE_NOT_EXIST:{
			errStr = context.getString(R.string.ERR_DEVICE_NOT_EXIST);
			break;
		}
		case ERR_CONTROLLER_NO_RESPONSE:{
			errStr = context.getString(R.string.ERR_CONTROLLER_NO_RESPONSE);
			break;
		}		
		case ERR_SHARE_ACCOUNT_NOT_EXIST:
			errStr = getString(R.string.ERR_SHARE_ACCOUNT_NOT_EXIST);
			break;
		case ERR_SHARE_PERMISSION_NOT_ALLOW:
			errStr = getString(R.string.ERR_SHARE_PERMISSION_NOT_ALLOW);
			break;		
		case ERR_SHARE_ACCOUNT_REPEAT:
			errStr = getString(R.string.ERR_SHARE_ACCOUNT_REPEAT);
			break;
		case ERR_SHARE_VISITOR:
			errStr = getString(R.string.ERR_VISITOR_NOT_TO_SHARE);
			break;		   		
		case ERR_VERIFY_EXPIRE:
			errStr = getString(R.string.ERR_VERIFY_EXPIRE);
			break;	
		case ERR_EMAIL_NULL:
			errStr = getString(R.string.ERR_EMAIL_NOT_BING);
			break;	
		case ERR_SEND_MAIL_FAILED:
			errStr = getString(R.string.ERR_SEND_MAIL_FAILED);
			break;	
		case ERR_RESETPASSWORD_VERIFY_WRONG:
			errStr = getString(R.string.ERR_RESETPASSWORD_VERIFY_WRONG);
			break;
		case ERR_ACCOUNT_NOT_EMAIL:
			errStr = getString(R.string.ERR_ACCOUNT_NOT_EMAIL);
			break;
		case ERROR_TIMER_NOT_FOUND:{
			errStr = context.getString(R.string.ERROR_TIMER_NOT_FOUND);
			break;
		}
		case ERROR_TIMER_ADD_BUT_NOT_SCHEDULE:{
			errStr = getString(R.string.ERROR_TIMER_ADD_BUT_NOT_SCHEDULE);
			break;
		}
		case ERROR_CONFIG_STATE_NOT_MATCH:
			errStr = getString(R.string.ERROR_CONFIG_STATE_NOT_MATCH);
			break;
		case ERROR_EMAIL_NOT_EXIST:
			errStr = getString(R.string.ERROR_EMAIL_NOT_EXIST);
			break;
		case ERR_ACCOUNT_INCLUDE_SPECIAL_CHARACTER:
			errStr = getString(R.string.ERR_ACCOUNT_CANNOT_HAVE_SPECIAL_CHARACTERS);
			break;
		case ERROR_TIMER_INVALID:
			errStr = getString(R.string.ERROR_TIMER_INVALID);
			break;
		case ERROR_CANCEL: 
			errStr = getString(R.string.ERROR_CANCEL);
			break;
		case ERROR_PASSWORD_SAME: 
			errStr = getString(R.string.same_password_hint);
			break;
			
		default:{
			errStr = context.getString(R.string.ERR_UNKNOWN);
			break;  				
		}
		}
		return errStr;
	}
	
	
	/**
	 * Resolves a resource ID through the application context, so static code can look up text
	 * without being given a Context.
	 */
	public static String getString(int resId) {
		Context context = CosyLinApp.getAppContext();
		return context.getString(resId);
	}
	
	/**
	 * Both fields are final, so an instance never changes after it is built.
	 */
	public ServerError(int code, String msg) {
		mCode = code;
		mMsg = msg;
	}

	/**
	 * Uses code -1, the same code parseServerError gives a non-200 response, so callers can tell
	 * the two apart only by the message.
	 */
	public static ServerError genericNetworkError() {
        Context c = CosyLinApp.getAppContext();
        String errStr = c.getString(R.string.ERR_NETWORK);
        return new ServerError(-1, errStr);
	}

	public int getCode() {
		return mCode;
	}

	public String getMsg() {
		return mMsg;
	}


    /**
     * Returns null on success. A 200 response with no "error" header counts as code 0 and also
     * yields null. A non-numeric header throws NumberFormatException.
     */
    public static ServerError parseServerError(HttpResponse resp) {
    	Context c = CosyLinApp.getAppContext();
        ServerError e;
        // Any status other than 200 short-circuits to code -1, and the response headers are not
        // read.
        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        		e = new ServerError(-1, c.getString(R.string.ERR_HTTP_REQUEST));
        } else {
            int code = 0;
            Header header = resp.getFirstHeader("error");
            if (header != null) {
                code = Integer.parseInt(header.getValue());
            }
            if (code == ERR_SUCCEED) {
                e = null;
            } else {
                String msg = null;
                header = resp.getFirstHeader("errmsg");
                if (header != null) {
                    msg = header.getValue();
                }
                // A server-supplied "errmsg" takes priority; for example "error: 3" with no errmsg
                // header gives code 3 with the local ERR_ACCOUNT_NOT_EXIST text.
                if (msg == null) {
                	msg = getErrString(code);
                }
                e = new ServerError(code, msg);
            }
        }
       
        return e;
    }
    
    /**
     * Same header handling as the HttpResponse overload, but the HTTP status code is never
     * checked, so only the "error" header decides the result.
     */
    public static ServerError parseServerError(URLConnection resp){
        String header;
        int code = 0;
        
        header = resp.getHeaderField("error");
        if (header != null) {
            code = Integer.parseInt(header);
        }
        
        ServerError e;
        if (code == ERR_SUCCEED) {
            e = null;
        } else {
            String msg = null;
            header = resp.getHeaderField("errmsg");
            if (header != null) {
                msg = header;
            }
            if (msg == null) {
                msg = getErrString(code);
            }
            e = new ServerError(code, msg);
        }
       
        return e;   	
    }

    /**
     * Returns false only when the status line is null or 200 and no "error" header is present; any
     * other status returns true. The header's presence alone counts, so a header of "0" gives true
     * here, while parseServerError returns null for it.
     */
    public static boolean hasError(HttpResponse resp) {
        if (resp.getStatusLine() == null || HttpStatus.SC_OK == resp.getStatusLine().getStatusCode()) {
            Header header = resp.getFirstHeader("error");
            if (header == null) {
            	return false;
            }
        }
        return true;
    }
    
    /**
     * Takes the value of an "error" header, and any non-null value, including "0", counts as an
     * error.
     */
    public static boolean hasError(String header) {
    	if(header != null){
    		return true;
    	}else {
    		return false;
    	}
    }
}
