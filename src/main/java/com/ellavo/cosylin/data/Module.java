/*
 * Parses a JSON array of module records into a static list shared by the whole app; each record
 * has a name, an id and two minimum version numbers. saveMinSupportDate clears that list and
 * passes each array element to createFromJSONObject, which adds a Module only when createModule
 * reads all four keys. getModule returns one static instance, and getModules returns the shared
 * list itself.
 */
package com.ellavo.cosylin.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//模块类
public class Module {
    private static final String TAG = "Module";
    private int moduleId;
    private String moduleName;
    private int androidMinVersion;
    private int firmWareMinVersion;
    private static Module mModule = new Module();
    private static ArrayList<Module> modules = new ArrayList<Module>();

    public Module() {

    }

    public static Module getModule() {
        return mModule;
    }

    public static ArrayList<Module> getModules() {
        return modules;
    }

    public void setModules(ArrayList<Module> modules) {
        // Although this is an instance method, it replaces the static list that every caller of
        // getModules shares.
        Module.modules = modules;
    }

    public static void saveMinSupportDate(String minSupportDate) {
        //清理
        if (modules != null) {
            modules.clear();
        }
        // If the string is not a JSON array, the list stays empty; an error on a later element
        // keeps the modules added before it.
        try {
            JSONArray jsonArray = new JSONArray(minSupportDate);
            //解析传入的json
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                createFromJSONObject(obj);
            }
            Log.e(TAG, "saveMinSupportDate: modules.size() " + modules.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void createFromJSONObject(JSONObject jsonObject) {
        Module mod = new Module();
        // A record missing any of the four keys is dropped without notice.
        if (mod.createModule(jsonObject)) {
            if (modules == null) {
                modules = new ArrayList<Module>();
            }
            modules.add(mod);
        }
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setAndroidMinVersion(int androidMinVersion) {
        this.androidMinVersion = androidMinVersion;
    }

    public void setFirmWareMinVersion(int firmWareMinVersion) {
        this.firmWareMinVersion = firmWareMinVersion;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getAndroidMinVersion() {
        return androidMinVersion;
    }

    public int getFirmWareMinVersion() {
        return firmWareMinVersion;
    }

    public boolean createModule(JSONObject jsonObject) {
        // The keys are snake_case, such as android_min_version; on failure, fields read before the
        // bad key keep their new values.
        boolean ret = true;
        try {
            moduleName = jsonObject.getString("module_name");
            moduleId = jsonObject.getInt("module_id");
            androidMinVersion = jsonObject.getInt("android_min_version");
            firmWareMinVersion = jsonObject.getInt("firmware_min_version");
        } catch (JSONException je) {
            je.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
