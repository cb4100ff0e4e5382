/*
 * Joins a device to a Wi-Fi network from a background task. It opens a TCP connection to the
 * device, sends a JSON request framed by a one-byte length, reads a reply framed the same way, and
 * maps the reply's err code to a string resource id held in error. When the device answers with no
 * error, it disables saved networks whose SSID contains "ESP_", then polls the HTTP server's
 * /waitDevRegister endpoint with the same random key until the reply has no error header or the
 * attempts run out. Each stage posts an analytics event and records its outcome in a
 * ConfigEventDate, split by smart config or APN mode. start() runs the task, onPostExecute reports
 * to the listener, and onCancelNotify, registered through the listener, cancels the task and
 * closes the socket and HTTP client.
 */
package com.ellavo.cosylin.devicecfg;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.DeviceConfigFragment;
import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.OnConfigCancelListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigMethodBasic implements IConfigMethod,OnConfigCancelListener{

	
	private final String TAG ="ConfigMethodBasic";
	/**
	 * TCP port the device is contacted on for the begin-config exchange.
	 */
	public static final int DISCOVERY_PORT_DEV = 41234;
	/**
	 * Connect timeout in milliseconds, applied separately to each of the up to five connect
	 * attempts.
	 */
	public static final int TCP_TIMEOUT = 10000;
	private ConfigParams params;
	private IConfigCompleted listener;
	/**
	 * JSON text built by createPacketBeginConfig and written to the socket; it keeps its earlier
	 * value if building fails.
	 */
	private String beginConfigParams;
	ConfigTask configTask;
	private Socket socket;
	/**
	 * 0 on success, otherwise a string resource id; getError returns whatever the last stage left
	 * here.
	 */
	private int error;
	UmengEventHelper event;
	/**
	 * Set on each createPacketBeginConfig call; the same value goes into the device request and
	 * into every /waitDevRegister poll.
	 */
	private int key;
	private InetAddress deviceAddress;
	/**
	 * Chooses the smc or apn event names, the reason prefixes and the ConfigEventDate methods at
	 * every reporting point.
	 */
	private boolean isInSmartConfig;
	private Analytics.Event localEvent;
	/**
	 * May be passed as null; createSocket and doConfigs create one before first use, and the same
	 * object is handed to the listener at completion.
	 */
	private ConfigEventDate Umengdate;
	private String startTime;
	MainActivity mainActivity;
	TimerHelper time;
	/**
	 * Cast to MainActivity to read the token and unique id, so the context passed in must be a
	 * MainActivity or those casts throw.
	 */
	private Context context;

	/**
	 * The listener is also cast to DeviceConfigFragment so this object can register for cancel
	 * notifications; any other listener type throws ClassCastException here.
	 */
	public ConfigMethodBasic(Context c,ConfigParams params,IConfigCompleted listener,InetAddress deviceAddress,boolean isInSmartConfig,ConfigEventDate Umengdate,String startTime){
		this.context=c;
		this.params = params;
		this.listener = listener;
		this.deviceAddress = deviceAddress;	
		this.isInSmartConfig=isInSmartConfig;
		this.Umengdate = Umengdate;
		this.startTime=startTime;
		((DeviceConfigFragment)listener).addListener(this);
	}
		
	@Override
	public int prepare() {
		return 0;
	}
	
	@Override
	public int getError() {
		// Only meaningful after the task finishes; before that it may hold an intermediate value.
		return error;
	}

	@Override
	public void start() {
	     // Each call replaces configTask, so a later onCancelNotify reaches only the most recent
	     // task.
	     configTask = new ConfigTask();
	     configTask.execute();
	}
	
	/**
	 * create beginConfigRequest params
	 */
	private void createPacketBeginConfig() {
		Log.e(TAG, "createPacketBeginConfig:createPacketBeginConfig now ");
		SecureRandom r = new SecureRandom();
		// A fresh key per request; the server poll reuses this exact value.
		key = Math.abs(r.nextInt());	
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uri", "/beginConfigRequest");
			jsonObject.put("wifiID", params.getWifiID());
			jsonObject.put("wifiPassword", params.getWifiPassword());
			jsonObject.put("account", params.getAccount());
			jsonObject.put("wifiBssid", params.getWifiBSSID());
			jsonObject.put("key", key);
			String server2IpAddress = CosyLinApp.getServer2IpAddress();
			// serverIP is always present in the request, as an empty string when the app has no
			// address.
			if(server2IpAddress == null) server2IpAddress = "";
			jsonObject.put("serverIP", server2IpAddress);
			// ip, wifiGateway and wifiDNS are added only when set, so the device sees the keys
			// missing rather than null.
			if(params.getIp() !=null)
				jsonObject.put("ip", params.getIp());
			if(params.getWifiGateway() != null)
				jsonObject.put("wifiGateway",params.getWifiGateway());
			if(params.getWifiDNS() != null)
				jsonObject.put("wifiDNS", params.getWifiDNS());
			
			beginConfigParams = jsonObject.toString();
			Log.e(TAG, "createPacketBeginConfig: params created");
		} catch (JSONException e1) {
			// On failure beginConfigParams is left as before, null on the first run, so the
			// getBytes call in doConfigs throws and the run ends with the default timeout error.
			e1.printStackTrace();
		}
	}
	
	/**
	 * create local connect socket
	 */
	private void createSocket(){
		Log.e(TAG, "createSocket: createSocket now");
		// At most five attempts, each up to TCP_TIMEOUT plus a 3 s pause after a failure, so the
		// worst case is about 5 × (10 + 3) = 65 s.
		int count = 0;
		socket = null;
		do {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(deviceAddress.getHostAddress(), DISCOVERY_PORT_DEV), TCP_TIMEOUT);
			} catch (IOException e1) {
				e1.printStackTrace();
			}			
			count++;
			// A failed connect leaves the socket unconnected; closing and nulling it is what makes
			// the loop condition retry.
			if (!socket.isConnected()) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				socket = null;
			}
		} while (socket == null && count < 5);
		
	
		if (Umengdate == null)
			Umengdate = new ConfigEventDate();
		// Outcome is reported once, after the loop, as a success or failure event plus the
		// matching ConfigEventDate flag.
		if (socket == null) {
			Log.e(TAG, "createSocket: connect local is failed");
			String reason = "";
			if (isInSmartConfig) {
				reason = "smc:connect-local-failed";
				postSmartConfigFailedEvent(reason, startTime);
				Umengdate.SmcConnectLocal(false);
			} else {
				reason = "apn:failed:can-not-connect-local";
				postAPNConfigFailedEvent(reason, startTime);
				Umengdate.ApnConnectLocal(false);
			}

		}
		else {
			String reason="";
			Log.e(TAG, "createSocket: connect local is success");
			if (isInSmartConfig) {
				Umengdate.SmcConnectLocal(true);
				reason = "smc:connect-local-success";
				postSmartConfigSuccessEvent(reason, startTime);
			} else {
				Umengdate.ApnConnectLocal(true);
				reason = "apn:connect-local-success";
				postAPNConfigSuccessEvent(reason, startTime);
			}
		}
	}	

	private void postSmartConfigFailedEvent(String reason,String startTime){
		// Posts an smcfg event with the given reason, returning without posting when the activity
		// has no token or unique id yet.
		String account = CosyLinApp.getAccount();
		String eventName = "smcfg";
		String eventValue = "";

		String token = ((MainActivity) context).getToken();
		String uniqueId = ((MainActivity) context).getUniqueId();
		if (token == null || uniqueId == null)
			return;
		Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
		Analytics.instance().postEvent(event, token, uniqueId);
	}
	
	private void postAPNConfigFailedEvent(String reason,String startTime){
		// Same as the smart config failure post but under the apncfg event name; the reason text
		// carries the failure detail.
		String account = CosyLinApp.getAccount();
		String eventName = "apncfg";
		String eventValue = "";

		String token = ((MainActivity) context).getToken();
		String uniqueId = ((MainActivity) context).getUniqueId();
		if (token == null || uniqueId == null)
			return;
		Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
		Analytics.instance().postEvent(event, token, uniqueId);
	}
	
	
	private void postSmartConfigSuccessEvent(String reason,String startTime){
		// The success and failure posts for one mode build identical events; only the reason
		// string tells them apart.
		String account = CosyLinApp.getAccount();
		String eventName = "smcfg";
		String eventValue = "";

		String token = ((MainActivity) context).getToken();
		String uniqueId = ((MainActivity) context).getUniqueId();
		if (token == null || uniqueId == null)
			return;
		Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
		Analytics.instance().postEvent(event, token, uniqueId);
	}
	
	private void postAPNConfigSuccessEvent(String reason,String startTime){
		// Posts an apncfg event with the reason, skipped when the token or unique id is missing.
		String account = CosyLinApp.getAccount();
		String eventName = "apncfg";
		String eventValue = "";

		String token = ((MainActivity) context).getToken();
		String uniqueId = ((MainActivity) context).getUniqueId();
		if (token == null || uniqueId == null)
			return;
		Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
		Analytics.instance().postEvent(event, token, uniqueId);
	}
	
	
	/**
	 *  translate device error code to a string resource id
	 */
	public static int translateDeviceError(int err) {
		// Device code 0 maps to 0 (success), 50–58 to specific messages, and any other code to
		// ERR_UNKNOWN; for example err 53 gives ERROR_SSID_PASSWORD_WRONG.
		int error = 0;
		switch(err) {
			case 0:
				break;
			case 50:
				error = R.string.ERR_DEVICE_IS_BUSY_NOW;
				break;
			case 51:
				error = R.string.ERR_MISSING_PARAMETER;
				break;
			case 52:
				error = R.string.ERR_NO_SSID_FOUND;
				break;
			case 53:
				error = R.string.ERROR_SSID_PASSWORD_WRONG;
				break;
			case 54:
				error = R.string.ERR_CAN_NOT_CONNECT_TO_AP;
				break;
			case 55:
				error = R.string.ERR_DEVICE_NO_INTERNET_ACCESS;
				break;
			case 56:
				error = R.string.ERR_DEVICE_DNS_FAILED;
				break;
			case 57:
				error = R.string.ERR_DEVICE_CAN_NOT_CONNECT_TO_SERVER;
				break;
			case 58:
				error = R.string.ERR_CONTROLLER_LOGIN_ACCOUNT_NOT_MATCH;
				break;
			default:
				error = R.string.ERR_UNKNOWN;
				break;
		}
		return error;
	}
	
	/**
	 * local doConfig
	 */
	private void doConfigs(){
		Log.e(TAG, "doConfigs");
		// Default result, so any failure before a reply is parsed ends as a network timeout.
		error = R.string.ERROR_NETWORK_TIMEOUT;
		if (Umengdate == null)
			Umengdate = new ConfigEventDate();
		try {
			createSocket();
			if(socket != null){
				createPacketBeginConfig();
				try {
					DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
					// length-prefixed request: one length byte, then the payload bytes
					byte[] payload = beginConfigParams.getBytes();
					// The device reads the length as one unsigned byte, so a request of more than
					// 255 bytes cannot be framed; it is not sent, and the catch below keeps error.
					if (payload.length > 255) {
						error = R.string.ERR_REQUEST_INVALID_PARAM;
						throw new IOException("request too long: " + payload.length + " bytes");
					}
					dos.writeByte(payload.length);
					dos.write(payload, 0, payload.length);
					dos.flush();			
					InputStream stream = socket.getInputStream();
					byte[] data = null;
					// The first reply byte is the payload length, 0–255; at end of stream read()
					// returns -1, and new byte[-1] throws, which the catch below absorbs.
					int count = stream.read();	
					data = new byte[count];
					// readFully blocks until all count bytes arrive or the stream ends.
					new DataInputStream(stream).readFully(data);
					String str = new String(data, "UTF-8");
					Log.e(TAG, "doConfigs: configs result is "+str);
					error = parserResult(str);
				} catch (Exception e1) {
					e1.printStackTrace();
				}finally {
					// The socket is closed whatever the exchange's outcome; an IOException from
					// close reaches the outer catch and skips the event posting below.
					socket.close();
				}
				// error is 0 only when the reply parsed with uri /beginConfigReply and err 0.
				if (error == 0) {
					Log.e(TAG, "doConfigs: error is 0 ,local reply is success");
					// The server wait may change error, but the events below report only the
					// device reply, which succeeded.
					httpWaitDeviceConnect2Server();
					String reason;
					if (isInSmartConfig) {
						Umengdate.SmcLocalReply(true);
						reason = "smc:local-reply-success";
						postSmartConfigSuccessEvent(reason, startTime);
					} else {
						Umengdate.ApnLocalReply(true);
						reason = "apn:local-no-reply-success";
						postAPNConfigSuccessEvent(reason, startTime);
					}

				} else {
					Log.e(TAG, "doConfigs: error is 0 ,local reply is failed");
					String reason;
					if (isInSmartConfig) {
						reason = "smc:local-reply-failed";
						// Replaces the reason with the mode prefix, a space and the localized
						// message for error.
						reason = analyzeErrorCode(reason, error);
						postSmartConfigFailedEvent(reason, startTime);
						Umengdate.SmcLocalReply(false);
					} else {
						reason = "apn:local-no-reply-failed";
						reason = analyzeErrorCode(reason, error);
						postAPNConfigFailedEvent(reason, startTime);
						Umengdate.ApnLocalReply(false);
					}
				
				}
			}else {
				Log.e(TAG, "doConfigs: socket is null");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private String analyzeErrorCode(String configMode, int error) {
		// Turns a resource id back into report text; ids outside the listed cases, such as
		// ERROR_NETWORK_TIMEOUT, fall to ERR_UNKNOWN text, e.g. "apn:local-no-reply-failed " plus
		// that message.
		String reason = "";
		switch (error) {
		case 0:
			break;
		case R.string.ERR_DEVICE_IS_BUSY_NOW:
			reason = configMode + " " + context.getString(R.string.ERR_DEVICE_IS_BUSY_NOW);
			break;
		case R.string.ERR_MISSING_PARAMETER:
			reason = configMode + " " + context.getString(R.string.ERR_MISSING_PARAMETER);
			break;
		case R.string.ERR_NO_SSID_FOUND:
			reason = configMode + " " + context.getString(R.string.ERR_NO_SSID_FOUND);
			break;
		case R.string.ERROR_SSID_PASSWORD_WRONG:
			reason = configMode + " " + context.getString(R.string.ERROR_SSID_PASSWORD_WRONG);
			break;
		case R.string.ERR_CAN_NOT_CONNECT_TO_AP:
			reason = configMode + " " + context.getString(R.string.ERR_CAN_NOT_CONNECT_TO_AP);
			break;
		case R.string.ERR_DEVICE_NO_INTERNET_ACCESS:
			reason = configMode + " " + context.getString(R.string.ERR_DEVICE_NO_INTERNET_ACCESS);
			break;
		case R.string.ERR_DEVICE_DNS_FAILED:
			reason = configMode + " " + context.getString(R.string.ERR_DEVICE_DNS_FAILED);
			break;
		case R.string.ERR_DEVICE_CAN_NOT_CONNECT_TO_SERVER:
			reason = configMode + " " + context.getString(R.string.ERR_DEVICE_CAN_NOT_CONNECT_TO_SERVER);
			break;
		case R.string.ERR_CONTROLLER_LOGIN_ACCOUNT_NOT_MATCH:
			reason = configMode + " " + context.getString(R.string.ERR_CONTROLLER_LOGIN_ACCOUNT_NOT_MATCH);
			break;
		default:
			reason = configMode + " " + context.getString(R.string.ERR_UNKNOWN);
			break;
		}
		Log.e(TAG, "analyzeErrorCode: " + reason);
		return reason;
	}
	
	/**
	 *  wait for the device to register with the server
	 */
	private void httpWaitDeviceConnect2Server(){
		Log.e(TAG, "waitDeviceConnect ,try to connect...");
		// Every saved network whose SSID contains "ESP_" is disabled before polling begins.
		List<WifiConfiguration> lc = params.wifiManager.getConfiguredNetworks();	
		for (WifiConfiguration wc: lc) {
			if (wc.SSID != null && wc.SSID.contains("ESP_")) {
				params.wifiManager.disableNetwork(wc.networkId);
				Log.e(TAG, "httpWaitDeviceConnect2Server: Cut off the ESP_ network success");
			}	
		}
					
		HttpResponse resp;
		MainActivity activity = (MainActivity)context;
		String token = activity.getToken();			
		String uniqueId = activity.getUniqueId();		
		// One request object serves every poll; setHeader replaces the id and tk headers instead
		// of adding duplicates.
		HttpPost request = new HttpPost(CosyLinApp.getHttpServerUrl() + "/waitDevRegister");
		int n = 0;		
		do{
			boolean isSuccess = false;
			Log.e(TAG, "httpWaitDeviceConnect2Server: while");
			// Cancellation is checked only at the start of each round; a round already under way
			// runs to its end.
			if(configTask.isCancelled()){
				Log.e(TAG, "httpWaitDeviceConnect2Server : isCancelled");
				break;			
			}
			// A new client is made each round and closed in the finally block, so no connection
			// outlives a poll.
			if(configTask != null && configTask.client == null){
				Log.e(TAG, "httpWaitDeviceConnect2Server: client == null");
				configTask.client = AndroidHttpClient.newInstance("Android");
			}			
			try {
				JSONObject jsonObject = new JSONObject(); 
				jsonObject.put("account", params.getAccount());
				jsonObject.put("key", key);
				jsonObject.put("id", uniqueId);
				jsonObject.put("tk", token);
				String body = jsonObject.toString();
				Log.e(TAG, "httpWaitDeviceConnect2Server: params created");
				StringEntity strEntity = new StringEntity(body);
				strEntity.setContentType("text/json");
				strEntity.setContentEncoding("UTF-8");
				request.setHeader("id", uniqueId);
				request.setHeader("tk", token);
				request.setEntity(strEntity);
				resp = configTask.client.execute(request);
				if(resp == null){
					Log.e(TAG, "httpWaitDeviceConnect2Server: resp is null ");
				}
				// Any "error" header counts as not yet registered; without one the poll succeeds
				// and the body is only logged.
				Header header = resp.getFirstHeader("error");
				Log.e(TAG, "httpWaitDeviceConnect2Server: header get error is " + header);
				if(header != null){
					error = R.string.ERROR_NETWORK_IS_NOT_CONNECTION;
					isSuccess = false;
					
				}else{
					Log.e(TAG, "httpWaitDeviceConnect2Server: device touch server is success");
					HttpEntity entity = resp.getEntity();
					if (entity == null) {
						Log.e(TAG, "httpWaitDeviceConnect2Server http response entity is null");
					}
					Log.e(TAG, "httpWaitDeviceConnect2Server resp: " + EntityUtils.toString(entity, "UTF-8"));
					Log.e(TAG, "httpWaitDeviceConnect2Server: configTask.isCancelled() : "+configTask.isCancelled());
					error = 0;
					isSuccess = true;
				}
				
			} catch (IOException e2) {
				Log.e(TAG, "httpWaitDeviceConnect2Server: IOException is "+ e2.toString());
				e2.printStackTrace();
				error = R.string.ERROR_NETWORK_IS_NOT_CONNECTION;
				isSuccess = false;
			} catch (JSONException e) {
				Log.e(TAG, "httpWaitDeviceConnect2Server: JSONException is "+ e.toString());
				e.printStackTrace();
				error = R.string.ERROR_NETWORK_IS_NOT_CONNECTION;
				isSuccess = false;
			}finally
			{
				Log.e(TAG, "httpWaitDeviceConnect2Server: in finally ");			
				// The client is closed and nulled on every path, which is why the next round must
				// create it again.
				if(configTask != null && configTask.client != null){
					configTask.client.close();
					Log.e(TAG, "httpWaitDeviceConnect2Server: onfigTask.client is close");
					configTask.client = null;
				}			
			}
			
			// isSuccess is set only on the no-error-header branch, so a success needs that branch
			// and error 0 together.
			if(error == 0 && isSuccess){
				Log.e(TAG, "httpWaitDeviceConnect2Server: success");
				break;
			}
				
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			n++;
			// n rises after each failed round, so the ninth failure makes n 9 and ends the wait:
			// up to nine polls and 45 s of sleep.
			if(n > 8 ){
				error = R.string.ERROR_NETWORK_IS_NOT_CONNECTION;
				Log.e(TAG, "n > 8");
				break;
			}
		}while(true);
	}
	

	/**
	 * translate result
	 * @param result
	 * @return
	 */
    private int parserResult(String result){
    	// Returns the translated err only for a /beginConfigReply uri; any other uri or bad JSON
    	// gives ERROR_NETWORK_TIMEOUT. For example {"uri":"/beginConfigReply","err":0} yields 0.
    	Log.e(TAG,"parserResult result is: "+result);
    	try {
			JSONObject jsonObject = new JSONObject(result);
			String uri = jsonObject.getString("uri");
			if("/beginConfigReply".equalsIgnoreCase(uri)){
					int errCode = jsonObject.getInt("err");
					return  translateDeviceError(errCode);
				}
		} catch (JSONException e1) {		
			e1.printStackTrace();
		}	
    	return R.string.ERROR_NETWORK_TIMEOUT;
    }
    
	/**
     * Background tasks; we don't want to run this on the UI thread
     *
     */
	
	public class ConfigTask extends AsyncTask<Void, Void, Boolean> {
	
		/**
		 * Shared with the outer class: the polling loop creates and closes it, and onCancelNotify
		 * may close it from another thread.
		 */
		AndroidHttpClient client;
		@Override
		protected Boolean doInBackground(Void... params) {
			// Always returns true; the outcome travels through the outer error field, not through
			// this value.
			doConfigs();
			Log.e(TAG, "doInBackground: ");
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			Log.e(TAG, "onPostExecute: ");
			// Runs on the UI thread whatever the result; the listener is expected to read getError
			// for the outcome.
			listener.onConfigCompleted(ConfigMethodBasic.this,isInSmartConfig,Umengdate,startTime);
		}

		/**
		 * After a cancel, onPostExecute does not run, so the listener gets no completion callback.
		 */
		@Override
		protected void onCancelled() {
			Log.e(TAG, "onCancelled: ");
	
		}
	}
	
	
	@Override
	public void onCancelNotify(Boolean notify) {
		if(configTask != null){
			Log.e(TAG, "onCancelNotify: start cancel async task...");
			Boolean bCancel = configTask.cancel(true);
			Log.e(TAG, "onCancelNotify: is cancel success : " + bCancel);
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}finally
				{
					socket = null;
				}
			}
			if(configTask != null && configTask.client != null){
				configTask.client.close();
				configTask.client = null;
			}	
							
		}		
	}	
	
}
