/*
 * Keeps the device list parsed from a JSON object's devices array and answers lookups by id and by
 * position. createFromJSONObject and refreshFromJSONObject rebuild the whole list, dropping
 * entries that Device cannot parse, and then sort it. updateDeviceInfo swaps in one device by id
 * and sorts again, and deleteDevice removes one. The list is null until the first refresh, and the
 * lookup methods treat null as empty.
 */
package com.ellavo.cosylin.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//此类中主要有设备类集合
public class Main {
    /**
     * getDevices hands out this same list object, so callers see every later change to it.
     */
    private ArrayList<Device> devices;

    /**
     * Private, so instances come only from createFromJSONObject.
     */
    private Main() {

    }

    public static Main createFromJSONObject(JSONObject jsonObject) {
        Main tmpMain = new Main();
        if (!tmpMain.refreshFromJSONObject(jsonObject)) {
            tmpMain = null;
        }
        return tmpMain;
    }

    //解析key为devices的JsonArray，设备集合为空时新建一个
    public boolean refreshFromJSONObject(JSONObject jsonObject) {
        boolean ret = true;
        try {
            if (devices == null) {
                devices = new ArrayList<Device>();
            } else {
                // The list is cleared before parsing, so a failed refresh leaves it empty or
                // holding only the devices read before the error.
                devices.clear();
            }
            JSONArray jfa = jsonObject.getJSONArray("devices");
            for (int i = 0; i < jfa.length(); i++) {
                JSONObject jd = jfa.getJSONObject(i);
                Device d = Device.createFromJSONObject(jd);
                //如果解析出来，则将其放入arraylist集合中
                if (d != null) {
                    devices.add(d);
                }
            }
            sortDevices();
        } catch (JSONException je) {
            je.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public Device getDevice(String devId) {
        if (devices != null) {//设备集合不为空的情况下
            for (Device device : devices) {
                if (device.getId().equals(devId)) {//找到此相应的设备
                    return device;
                }
            }
        }
        //如果此集合为空或者没有相应的设备，则返回null
        return null;
    }


    public int getDeviceCount() {
        return devices == null ? 0 : devices.size();
    }

    public Device getDeviceByPos(int pos) {
        if (devices != null && pos >= 0 && pos < devices.size()) {
            return devices.get(pos);
        }
        return null;
    }

    public void deleteDevice(String devId) {
        if (devices != null) {
            for (Device d : devices) {
                if (d.getId().equals(devId)) {
                    // Only one element is removed, and the break stops the iteration at once, so
                    // the loop never continues over a list it has changed.
                    devices.remove(d);
                    break;
                }
            }
        }
    }

    /**
     * Drops the entry with the same id, appends the new device and sorts again, so positions can
     * change; does nothing while the list is null.
     */
    public void updateDeviceInfo(Device device) {
        if (devices != null) {
            String deviceId = device.getId();
            for (Device d : devices) {
                if (d.getId().equals(deviceId)) {
                    devices.remove(d);
                    break;
                }
            }
            devices.add(device);
            sortDevices();
        }
    }


    public void sortDevices() {
        if (devices.size() > 0)
            Collections.sort(devices, new DevicesSort());
    }

    //按网络状态倒序排列
    public class DevicesSort implements Comparator<Device> {

        @Override
        public int compare(Device d1, Device d2) {
            // Comparing d2 to d1 gives descending string order, so "online" sorts before "offline"
            // because 'n' comes after 'f'; Collections.sort is stable, so devices with equal
            // status keep their order.
            return d2.getNetStatus().compareTo(d1.getNetStatus());
        }
    }

    public void clean() {
        if (devices != null) {
            devices.clear();
        }
    }


    public ArrayList<Device> getDevices() {
        return devices;
    }

}
