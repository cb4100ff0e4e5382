package standin;

import java.util.ArrayList;
import java.util.Map;

/**
 * Part of the cloud server stand-in: a plug's plans (delay tasks have type "timer" and duration 0,
 * schedules a duration) and its power trigger.
 */
class PlanPaths implements CloudServer.Handler {

    private final CloudServer s;

    private PlanPaths(CloudServer s) {
        this.s = s;
    }

    static void register(CloudServer s) {
        s.route(new PlanPaths(s), "/loadPlan", "/createPlan", "/updatePlan", "/updatePlan2", "/deletePlan",
                "/startOrStopPlan", "/loadTrigger", "/setTrigger", "/deleteTrigger");
    }

    @Override
    public Object handle(CloudServer.Call c) {
        CloudServer.Plug p;
        Map<String, Object> plan;
        switch (c.path) {
            case "/loadPlan":
                // header cid -> [plan, ...]
                return new ArrayList<Object>(c.plug(c.header("cid")).plans.values());
            case "/createPlan":
                // {"cid","planId":0,"start_time",...} -> the plan
                return update(c, newPlan(s, c.plug(c.str("cid"))));
            case "/updatePlan2":
                // the same keys with an existing planId -> the plan
                return update(c, plan(c, c.str("cid"), c.num("planId")));
            case "/updatePlan":
                // the same keys -> {planId, status}
                plan = update(c, plan(c, c.str("cid"), c.num("planId")));
                return Json.obj("planId", plan.get("planId"), "status", plan.get("status"));
            case "/deletePlan":
                // headers cid, planId -> the bare planId
                plan = plan(c, c.header("cid"), Integer.parseInt(c.header("planId")));
                c.plug(c.header("cid")).plans.remove(((Long) plan.get("planId")).intValue());
                return String.valueOf(plan.get("planId"));
            case "/startOrStopPlan":
                // {"cid","planId","status":"true"|"false"} -> {planId, status}
                plan = plan(c, c.str("cid"), c.num("planId"));
                plan.put("status", c.str("status"));
                return Json.obj("planId", plan.get("planId"), "status", plan.get("status"));
            case "/loadTrigger":
                // {"cid"} -> "" or the trigger
                return trigger(c.plug(c.str("cid")).trigger);
            case "/setTrigger": {
                // {"cid","above","below","isClosePlug","isSendMail","isPushNotify","aboveAction","belowAction"}
                p = c.plug(c.str("cid"));
                CloudServer.Trigger t = p.trigger == null ? new CloudServer.Trigger() : p.trigger;
                t.above = c.dbl("above");
                t.below = c.dbl("below");
                t.isClosePlug = c.bool("isClosePlug");
                t.isSendMail = c.bool("isSendMail");
                t.isPushNotify = c.bool("isPushNotify");
                t.aboveAction = c.bool("aboveAction");
                t.belowAction = c.bool("belowAction");
                p.trigger = t;
                return trigger(t);
            }
            default:
                // "/deleteTrigger": {"cid"} -> empty
                c.plug(c.str("cid")).trigger = null;
                return "";
        }
    }

    /**
     * A new plan of the plug under an id of the cloud's own, with every key both lists read: a
     * delay task keeps duration 0, a schedule (sent without a type) keeps type "plan".
     */
    static Map<String, Object> newPlan(CloudServer s, CloudServer.Plug p) {
        Map<String, Object> plan = Json.obj("planId", (long) s.nextId++, "type", "plan", "start_time", 0L,
                "duration", 0L, "start_action", 0L, "end_action", 0L, "weekly", "", "status", "true", "utc", "",
                "year", 0L, "month", 0L, "day", 0L, "remark", "");
        p.plans.put(((Long) plan.get("planId")).intValue(), plan);
        return plan;
    }

    /** A plan of the plug; error 1 when there is none. */
    private Map<String, Object> plan(CloudServer.Call c, String cid, int planId) {
        Map<String, Object> plan = c.plug(cid).plans.get(planId);
        if (plan == null) {
            throw new CloudServer.Fail(1);
        }
        return plan;
    }

    /** Takes the plan keys the body carries; utc becomes the time of this setting. */
    private Map<String, Object> update(CloudServer.Call c, Map<String, Object> plan) {
        for (String key : new String[]{"start_time", "duration", "start_action", "end_action", "year", "month",
                "day"}) {
            if (c.has(key)) {
                plan.put(key, (long) c.num(key));
            }
        }
        for (String key : new String[]{"type", "weekly", "status", "remark"}) {
            if (c.has(key)) {
                plan.put(key, c.str(key));
            }
        }
        plan.put("utc", String.valueOf(System.currentTimeMillis() / 1000));
        return plan;
    }

    private static Object trigger(CloudServer.Trigger t) {
        if (t == null) {
            return "";
        }
        return Json.obj("above", t.above, "below", t.below, "aboveTriggerCount", String.valueOf(t.aboveCount),
                "belowTriggerCount", String.valueOf(t.belowCount), "isClosePlug", t.isClosePlug,
                "isSendMail", t.isSendMail, "isPushNotify", t.isPushNotify, "aboveAction", t.aboveAction,
                "belowAction", t.belowAction);
    }
}
