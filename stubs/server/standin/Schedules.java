package standin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the cloud server stand-in: the cloud's clock running the plugs' plans. A plan that is on
 * ("status" "true") starts at "start_time" (UTC minutes of the day) on its UTC date ("weekly" "")
 * or on its UTC weekdays ("weekly" "1:3:5", Monday 1 to Sunday 7), and a schedule ends "duration"
 * minutes later. Each run switches the plug and tells its owner with an "evtimer" message whose
 * abstract is "<name>:open" or "<name>:break".
 */
class Schedules {

    /** Runs the plans due at the minute of the time (epoch millis). */
    static void run(CloudServer s, long utcMillis) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(utcMillis);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (CloudServer.Plug p : s.plugs.values()) {
            for (Map<String, Object> plan : p.plans.values()) {
                if (!"true".equals(plan.get("status"))) {
                    continue;
                }
                int start = num(plan, "start_time");
                int duration = num(plan, "duration");
                if (start == minute && runsOn(plan, now)) {
                    fire(s, p, num(plan, "start_action") == 1);
                }
                if (duration > 0 && (start + duration) % 1440 == minute) {
                    Calendar began = (Calendar) now.clone();
                    began.add(Calendar.MINUTE, -duration);
                    if (runsOn(plan, began)) {
                        fire(s, p, num(plan, "end_action") == 1);
                    }
                }
            }
        }
    }

    private static boolean runsOn(Map<String, Object> plan, Calendar day) {
        String weekly = String.valueOf(plan.get("weekly"));
        if (weekly.isEmpty()) {
            return num(plan, "year") == day.get(Calendar.YEAR) && num(plan, "month") == day.get(Calendar.MONTH) + 1
                    && num(plan, "day") == day.get(Calendar.DAY_OF_MONTH);
        }
        int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return Arrays.asList(weekly.split(":")).contains(String.valueOf(weekday));
    }

    private static void fire(CloudServer s, CloudServer.Plug p, boolean on) {
        s.setRelay(p, on, true);
        s.message(p.owner, "evtimer", p.cid, "timer", p.name + ":" + CloudServer.relayText(p),
                p.name + (on ? " was switched on" : " was switched off") + " by its schedule");
    }

    private static int num(Map<String, Object> plan, String key) {
        return ((Number) plan.get(key)).intValue();
    }
}
