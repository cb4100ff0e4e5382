/*
 * Models one networked device. updateBasicInfo loads identity and firmware data from a JSON
 * object, and updateRuntimeInfo merges live readings into the same instance. createFromJSONObject
 * builds a Device and returns null when a required basic key is missing or has the wrong type.
 * Power and voltage arrive as two hex words joined by a colon, and each becomes a pair of
 * two-decimal strings: power/powerI and voltage/voltageI. Relay state checks and the image name
 * are derived from the stored strings.
 */
package com.ellavo.cosylin.data;

import android.text.TextUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//每一个device类,其中包含很多相关属性
public class Device {

    /**
     * Fields initialised to "" start empty rather than null, so their getters and isRelayOpen work
     * before any JSON arrives; account, powerI, voltageI, imgName, ctlFlags and latestFirmVersion
     * start null.
     */
    private String id = "";
    private String type = "";
    private String appType = "";
    private String deviceName = "";
    private String deviceVersion = "";
    private int deviceVersionCode;
    private String firmName = "";
    private String firmVersion = "";
    private int firmVersionCode;
    private String account;
    private String netStatus = "";
    private String relay = "";
    private String power = "";
    private String voltage = "";
    private String current = "";
    private String powerI;
    private String voltageI;
    private String alias = "";
    private String description = "";
    private int regularTasksSize;
    private int delayTasksSize;
    private String messageNotify = "";
    private String imgName;
    private String ctlFlags;
    private String latestFirmVersion;
    private int latestFirmVersionCode;
    /**
     * These four ints stay 0 unless updateBasicInfo finds their optional keys.
     */
    private int isBindTimer;//是否绑定timer
    private int bindTimerDuration;//绑定的timer
    private int notifyDuration;//notify属性
    private int enableNotify;//notify的开关

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCtlFlags() {
        return ctlFlags;
    }

    public void setCtlFlags(String ctlFlags) {
        this.ctlFlags = ctlFlags;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getDeviceVersionCode() {
        return deviceVersionCode;
    }

    public void setDeviceVersionCode(int deviceVersionCode) {
        this.deviceVersionCode = deviceVersionCode;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getFirmVersion() {
        return firmVersion;
    }

    public void setFirmVersion(String firmVersion) {
        this.firmVersion = firmVersion;
    }

    public int getFirmVersionCode() {
        return firmVersionCode;
    }

    public void setFirmVersionCode(int firmVersionCode) {
        this.firmVersionCode = firmVersionCode;
    }

    public String getNetStatus() {
        return netStatus;
    }

    /**
     * Fills imgName lazily from deviceVersionCode when none or an empty name was received: code 1
     * and code 3 each get their own name, and every other code gets a third. The chosen name is
     * stored, so later calls return it even if the version code changes.
     */
    public String getDeviceImage() {
        if (imgName == null || imgName.equals("")) {
            if (deviceVersionCode == 1) {
                imgName = "vesync_appliances_000";
            } else if (deviceVersionCode == 3) {
                imgName = "vesync_appliances_00";
            } else {
                imgName = "vesync_appliances_0";
            }
            Log.e("Device", "getDeviceImage: " + imgName);
        }
        return imgName;
    }

    public void setNetStatus(String netStatus) {
        this.netStatus = netStatus;
    }

    public String getRelay() {
        return relay;
    }

    public void setRelay(String relay) {
        this.relay = relay;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setRegularTasksSize(int taskSize) {
        this.regularTasksSize = taskSize;
    }

    public int getRegularTasksSize() {
        return regularTasksSize;
    }

    public void setDelayTasksSize(int delayTasksSize) {
        this.delayTasksSize = delayTasksSize;
    }

    public int getDelayTasksSize() {
        return delayTasksSize;
    }

    public Device() {

    }

    /**
     * Returns null rather than a half-filled Device when any required key fails to read.
     */
    public static Device createFromJSONObject(JSONObject jsonObject) {
        Device tmpDevice = new Device();
        if (!tmpDevice.updateBasicInfo(jsonObject)) {
            tmpDevice = null;
        }
        return tmpDevice;
    }

    /**
     * Merges a runtime JSON payload into this device. When a key is absent, relay and current are
     * left as they were, but power and voltage are cleared together with their second readings.
     */
    public void updateRuntimeInfo(JSONObject jsonObject) {
        try {
            // Receiving runtime data marks the device online, whatever the payload holds.
            this.netStatus = "online";
            if (jsonObject.has("relay")) {
                this.relay = jsonObject.getString("relay");
                if (this.relay == null) {
                    this.relay = "";
                }
            }

            // Locale.US keeps the decimal separator a dot on devices whose locale uses a comma.
            DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            double xp;
            if (jsonObject.has("power")) {
                String po = jsonObject.getString("power");
                Log.e("Device+++++", "power: " + po);
                // "Nan" in any letter case, or an empty string, blanks both power fields.
                if ("Nan".equalsIgnoreCase(po) || TextUtils.isEmpty(po)) {

                    this.power = "";
                    this.powerI = "";
                } else {
                    // Each half is a hex word; the "0x" prefix makes Long.decode read it as base
                    // 16.
                    String[] ss = po.split(":");
                    long p_stat = Long.decode("0x" + ss[0]);
                    long p_imm = Long.decode("0x" + ss[1]);

                    // The bits above the low 12 give the whole part, and the low 12 bits, read as
                    // thousandths, give the fraction. Example: "5064" is 0x5064 = 20580; 20580 >>
                    // 12 = 5, and 0x064 = 100 gives 0.1, so power becomes "5.10".
                    xp = p_stat >> 12;
                    xp = xp + (p_stat & 0x0fff) / 1000.0;
                    this.power = decimalFormat.format(xp);
                    Log.e("Device+++++", "power format: " + this.power);
                    xp = p_imm >> 12;
                    xp = xp + (p_imm & 0x0fff) / 1000.0;
                    this.powerI = decimalFormat.format(xp);
                }
            } else {
                this.power = "";
                this.powerI = "";
            }

            if (jsonObject.has("voltage")) {
                String vo = jsonObject.getString("voltage");
                Log.e("Device+++++", "voltage: " + vo);
                if ("Nan".equalsIgnoreCase(vo) || TextUtils.isEmpty(vo)) {

                    this.voltage = "";
                    this.voltageI = "";
                } else {
                    // Same two-part hex decoding as power, written to voltage and voltageI.
                    String[] ss = vo.split(":");
                    long v_stat = Long.decode("0x" + ss[0]);
                    long v_imm = Long.decode("0x" + ss[1]);

                    xp = v_stat >> 12;
                    xp = xp + (v_stat & 0x0fff) / 1000.0;
                    this.voltage = decimalFormat.format(xp);
                    xp = v_imm >> 12;
                    xp = xp + (v_imm & 0x0fff) / 1000.0;
                    this.voltageI = decimalFormat.format(xp);
                }
            } else {
                this.voltage = "";
                this.voltageI = "";
            }

            if (jsonObject.has("current")) {
                // current is kept as the raw string, with no decoding.
                this.current = jsonObject.getString("current");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessageNotify() {
        return messageNotify;
    }

    public void setMessageNotify(String msgNotify) {
        this.messageNotify = msgNotify;
    }

    /**
     * Exact, case-sensitive matches on relay; any other value, including empty, counts as neither
     * open nor break.
     */
    public boolean isRelayOpen() {
        return relay.equals("open");
    }

    public boolean isRelayBreak() {
        return relay.equals("break");
    }

    /**
     * Reads the ten keys from id through account with getString or getInt, so a missing or
     * mistyped key throws and the method returns false; fields read before that key keep their new
     * values. The remaining keys are optional and checked with has first. The key apptype fills
     * appType, status fills netStatus, remark fills description, and isBindCloseTime, closeTime,
     * leftOnTime and leftOnEnable fill isBindTimer, bindTimerDuration, notifyDuration and
     * enableNotify.
     */
    public boolean updateBasicInfo(JSONObject jsonObject) {
        boolean ret = true;
        try {
            id = jsonObject.getString("id");
            type = jsonObject.getString("type");
            appType = jsonObject.getString("apptype");
            deviceName = jsonObject.getString("deviceName");
            deviceVersion = jsonObject.getString("deviceVersion");
            deviceVersionCode = jsonObject.getInt("deviceVersionCode");
            firmName = jsonObject.getString("firmName");
            firmVersion = jsonObject.getString("firmVersion");
            firmVersionCode = jsonObject.getInt("firmVersionCode");
            account = jsonObject.getString("account");
            if (jsonObject.has("imgName")) {
                this.imgName = jsonObject.getString("imgName");
            }

            if (jsonObject.has("ctlFlags")) {
                this.ctlFlags = jsonObject.getString("ctlFlags");
                // A ctlFlags key that reads back as null becomes "0"; when the key is absent, the
                // field is left unchanged.
                if (this.ctlFlags == null) {
                    this.ctlFlags = "0";
                }
            }
            if (jsonObject.has("relay")) {
                this.relay = jsonObject.getString("relay");
                if (this.relay == null) {
                    this.relay = "";
                }
            }
            if (jsonObject.has("status")) {
                this.netStatus = jsonObject.getString("status");
            }
            if (jsonObject.has("alias")) {
                this.alias = jsonObject.getString("alias");
            }
            if (jsonObject.has("remark")) {
                this.description = jsonObject.getString("remark");
            }
            if (jsonObject.has("messageNotify")) {
                this.messageNotify = jsonObject.getString("messageNotify");
            }
            if (jsonObject.has("latestFirmVersion")) {
                this.latestFirmVersion = jsonObject.getString("latestFirmVersion");
            }
            if (jsonObject.has("latestFirmVersionCode")) {
                this.latestFirmVersionCode = jsonObject.getInt("latestFirmVersionCode");
                Log.e("Device", "latestFirmVersionCode is : " + latestFirmVersionCode);
            }
            if (jsonObject.has("isBindCloseTime")) {
                this.isBindTimer = jsonObject.getInt("isBindCloseTime");
            }
            if (jsonObject.has("closeTime")) {
                this.bindTimerDuration = jsonObject.getInt("closeTime");
            }
            if (jsonObject.has("leftOnTime")) {
                this.notifyDuration = jsonObject.getInt("leftOnTime");
            }
            if (jsonObject.has("leftOnEnable")) {
                this.enableNotify = jsonObject.getInt("leftOnEnable");
            }
        } catch (JSONException je) {
            je.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Second decoded reading from the colon-separated power value; null until updateRuntimeInfo
     * runs.
     */
    public String getPowerI() {
        return powerI;
    }

    public String getVoltageI() {
        return voltageI;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setLatestFirmVersion(String latestFirmVersion) {
        this.latestFirmVersion = latestFirmVersion;
    }

    public String getLatestFirmVersion() {
        return latestFirmVersion;
    }

    public int getLatestFirmVersionCode() {
        return latestFirmVersionCode;
    }

    public int getIsBindTimer() {
        return isBindTimer;
    }

    public int getBindTimerDuration() {
        return bindTimerDuration;
    }

    public int getNotifyDuration() {
        return notifyDuration;
    }

    public int getEnableNotify() {
        return enableNotify;
    }

    public void setNotifyDuration(int notifyDuration) {
        this.notifyDuration = notifyDuration;
    }

    public void setEnableNotify(int enableNotify) {
        this.enableNotify = enableNotify;
    }

}
