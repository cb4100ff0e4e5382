package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the cloud server stand-in: the device list, relay commands and readings, sharing,
 * device settings, firmware, power history and the wait for a newly configured plug.
 */
class DevicePaths implements CloudServer.Handler {

    private final CloudServer s;

    private DevicePaths(CloudServer s) {
        this.s = s;
    }

    static void register(CloudServer s) {
        s.route(new DevicePaths(s), "/loadMain", "/loadDevice", "/devRequest", "/delDevice", "/shareDevice",
                "/editDev", "/setCtlFlags", "/setLeftOnTime", "/bindCloseTime", "/loadFirmVCode", "/upgradeFirm",
                "/loadStat", "/waitDevRegister");
    }

    @Override
    public Object handle(CloudServer.Call c) {
        CloudServer.Plug p;
        switch (c.path) {
            case "/loadMain": {
                // tk -> {"devices":[device, ...]}
                CloudServer.Account a = c.account();
                List<Object> devices = new ArrayList<Object>();
                for (CloudServer.Plug each : s.plugs.values()) {
                    if (s.sees(a, each)) {
                        devices.add(s.deviceJson(each));
                    }
                }
                return Json.obj("devices", devices);
            }
            case "/loadDevice":
                // header cid -> {"status"}
                p = c.plug(c.header("cid"));
                return Json.obj("status", p.online ? "online" : "offline");
            case "/devRequest":
                // {"cid","uri":"/relay","action":"open"|"break"} switches the relay, {"cid","uri":"/runtimeInfo"}
                // only reads it -> {relay, power, voltage, current}
                p = c.onlinePlug(c.str("cid"));
                if (c.str("uri").equals("/relay")) {
                    s.setRelay(p, c.str("action").equals("open"), true);
                } else if (!c.str("uri").equals("/runtimeInfo")) {
                    throw new CloudServer.Fail(10);
                }
                return Json.obj("relay", CloudServer.relayText(p), "power", reading(p.watts),
                        "voltage", reading(p.volts), "current", String.format(Locale.US, "%.3f", p.amps));
            case "/delDevice": {
                // {"cid","account"} -> {"id"}: the owner deletes it, a shared account drops it
                CloudServer.Account a = c.account();
                p = c.plug(c.str("cid"));
                if (p.owner.equals(a.name)) {
                    s.plugs.remove(p.cid);
                } else {
                    p.sharedWith.remove(a.name);
                }
                return Json.obj("id", p.cid);
            }
            case "/shareDevice": {
                // {"cid","account"}: 24 visitor, 22 not the owner, 21 no such account, 23 already
                CloudServer.Account a = c.account();
                if (a.visitor) {
                    throw new CloudServer.Fail(24);
                }
                p = c.plug(c.str("cid"));
                String to = c.str("account");
                if (!p.owner.equals(a.name)) {
                    throw new CloudServer.Fail(22);
                }
                if (!s.accounts.containsKey(to)) {
                    throw new CloudServer.Fail(21);
                }
                if (p.owner.equals(to) || p.sharedWith.contains(to)) {
                    throw new CloudServer.Fail(23);
                }
                p.sharedWith.add(to);
                return "";
            }
            case "/editDev":
                // {"deviceId","deviceName","remark","messageNotify","imgName"} -> device
                p = c.plug(c.str("deviceId"));
                p.name = c.str("deviceName");
                p.remark = c.str("remark");
                p.messageNotify = c.str("messageNotify");
                p.imgName = c.str("imgName");
                return s.deviceJson(p);
            case "/setCtlFlags": {
                // {"cid","flag":"0","set":0|1}: bit flag of ctlFlags (bit 0 set = light off)
                p = c.onlinePlug(c.str("cid"));
                int bit = 1 << c.num("flag");
                p.ctlFlags = c.num("set") == 1 ? p.ctlFlags | bit : p.ctlFlags & ~bit;
                return Json.obj("ctlFlags", String.valueOf(p.ctlFlags));
            }
            case "/setLeftOnTime":
                // {"cid","leftOnTime","leftOnEnable"} -> the same two
                p = c.plug(c.str("cid"));
                p.leftOnTime = c.num("leftOnTime");
                p.leftOnEnable = c.num("leftOnEnable");
                return Json.obj("leftOnTime", (long) p.leftOnTime, "leftOnEnable", (long) p.leftOnEnable);
            case "/bindCloseTime":
                // {"cid","isBindCloseTime","closeTime"} -> device
                p = c.onlinePlug(c.str("cid"));
                p.isBindCloseTime = c.num("isBindCloseTime");
                p.closeTime = c.num("closeTime");
                return s.deviceJson(p);
            case "/loadFirmVCode":
                // header cid -> {currentVersion, latestVersion}; 12 when it is the latest
                p = c.onlinePlug(c.header("cid"));
                if (p.firmVersionCode >= CloudServer.LATEST_FIRM_CODE) {
                    throw new CloudServer.Fail(12);
                }
                return Json.obj("currentVersion", p.firmVersion, "latestVersion", CloudServer.LATEST_FIRM);
            case "/upgradeFirm":
                // {"cid","uri":"/upgrade"} -> {firmVersion, firmVersionCode}
                p = c.onlinePlug(c.str("cid"));
                if (p.firmVersionCode >= CloudServer.LATEST_FIRM_CODE) {
                    throw new CloudServer.Fail(12);
                }
                p.firmVersion = CloudServer.LATEST_FIRM;
                p.firmVersionCode = CloudServer.LATEST_FIRM_CODE;
                return Json.obj("firmVersion", p.firmVersion, "firmVersionCode", (long) p.firmVersionCode);
            case "/loadStat":
                s.meter(c.plug(c.str("cid")));
                return stat(c.plug(c.str("cid")), c.str("type"), c.str("date"), c.num("zoneOffset"));
            default: {
                // "/waitDevRegister": {"account","key"} answers once a plug registered with them
                c.account();
                String cid = s.registrations.get(c.str("account") + "/" + c.str("key"));
                if (cid == null) {
                    throw new CloudServer.Fail(19);
                }
                return Json.obj("id", cid);
            }
        }
    }

    /** A reading as the app decodes it: hex of (whole part << 12 | thousandths), "stat:imm". */
    static String reading(double v) {
        long milli = Math.round(v * 1000);
        String hex = Long.toHexString((milli / 1000) << 12 | (milli % 1000)).toUpperCase();
        return hex + ":" + hex;
    }

    /**
     * Energy in kW*s: "day" 24 hours, "month" its days, "year" 12 months, all in the phone's whole
     * hour offset; "extDay" today's, the last 7 and last 30 days' totals.
     */
    private Object stat(CloudServer.Plug p, String type, String date, int zoneOffset) {
        int y = Integer.parseInt(date.substring(0, 4));
        List<Object> out = new ArrayList<Object>();
        if (type.equals("year")) {
            for (int m = 1; m <= 12; m++) {
                out.add(Math.round(days(p, y, m, 1, daysIn(y, m), zoneOffset)));
            }
            return out;
        }
        int m = Integer.parseInt(date.substring(4, 6));
        if (type.equals("month")) {
            for (int d = 1; d <= daysIn(y, m); d++) {
                out.add(Math.round(days(p, y, m, d, 1, zoneOffset)));
            }
            return out;
        }
        int d = Integer.parseInt(date.substring(6, 8));
        if (type.equals("day")) {
            long hour = midnight(y, m, d, zoneOffset) / 3600000L;
            for (int h = 0; h < 24; h++) {
                Double v = p.energy.get(hour + h);
                out.add(Math.round(v == null ? 0 : v));
            }
            return out;
        }
        Map<String, Object> ext = Json.obj("cuurentDay", Math.round(days(p, y, m, d, 1, zoneOffset)));
        ext.put("sevenDay", Math.round(days(p, y, m, d - 6, 7, zoneOffset)));
        ext.put("thirtyDay", Math.round(days(p, y, m, d - 29, 30, zoneOffset)));
        return ext;
    }

    /** The energy of count local days from y-m-d (d may run outside the month). */
    private static double days(CloudServer.Plug p, int y, int m, int d, int count, int zoneOffset) {
        long from = midnight(y, m, d, zoneOffset) / 3600000L;
        double sum = 0;
        for (Double v : p.energy.subMap(from, from + 24L * count).values()) {
            sum += v;
        }
        return sum;
    }

    private static long midnight(int y, int m, int d, int zoneOffset) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(y, m - 1, d);
        return cal.getTimeInMillis() - zoneOffset * 3600000L;
    }

    private static int daysIn(int y, int m) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(y, m - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
