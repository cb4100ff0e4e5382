/*
 * Drives the plug's delay-task, schedule, power-trigger and event screens through the running app
 * and checks both what each screen shows and the plan or message records the test cloud holds
 * afterwards. Every test logs in as the seeded account, opens a screen for the one seeded plug,
 * acts through taps, pickers and dialogs, then waits for lists or cloud records to settle. Most
 * expectations turn on converting local times to UTC, so seed fixes the default zone and restore
 * puts the saved one back. Plans are stored as minutes after UTC midnight plus a UTC year, month
 * and day, and weekdays as colon-separated numbers where 1 is Monday and 7 is Sunday.
 */
package com.ellavo.cosylin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import standin.CloudServer;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delay tasks, schedules, the power trigger and the plug's events, opened as the device screen opens them. */
public class ScheduleTest extends AppTestBase {
    /**
     * The account seed creates and loggedIn signs in with; PLUG is the only plug it owns, and
     * every plan, message and screen here targets it unless another plug is named.
     */
    private static final String ANN = "plan-ann@example.com";
    private static final String PW = "secret12";
    private static final String PLUG = "plug-1";
    /**
     * Exact texts the app shows: PASSED as a toast when a delay task's time has gone by, TOMORROW
     * as the whole or the end of a dialog message when a one-time schedule's start has passed
     * today.
     */
    private static final String PASSED = "The time must be later than now";
    private static final String TOMORROW = "This time has passed today; the task will run tomorrow.";

    /**
     * The JVM default zone before the test, kept so restore can put it back, since zone() changes
     * it for the whole process.
     */
    private TimeZone savedZone;
    /**
     * The activity of the latest loggedIn call, kept so rowSwitch can lay it out without being
     * handed it.
     */
    private MainActivity main;

    @Before
    public void seed() {
        savedZone = TimeZone.getDefault();
        // At UTC+8 every conversion in the worked examples shifts by eight hours, and this
        // fixed-offset zone has no daylight saving.
        zone("GMT+08:00");
        // Each message the cloud pushes is wrapped by pushed and handed to the push library's
        // delivery entry point, so the app sees it as a real push; the evtimer and event tests
        // depend on this path.
        CloudServer.setPush((account, json) -> PushAgent.deliver(RuntimeEnvironment.getApplication(), pushed(json)));
        // Sets the system clock format to 24-hour, which the expected texts such as 23:00 and
        // 07:30 are written for.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
        // The account and plug exist in the cloud before any screen is opened; tests add plans and
        // messages on top of them.
        cloud.addAccount(ANN, PW);
        cloud.addPlug(ANN, PLUG, "Lamp");
    }

    @After
    public void restore() {
        // Drops the push callback so it cannot reach an app from a later test.
        CloudServer.setPush(null);
        TimeZone.setDefault(savedZone);
    }

    // ------------------------------------------------------------------ delay tasks

    @Test
    public void delayTasksListOnlyTimersNewestFirstAtTheirLocalDayAndTime() throws Exception {
        // 1410 minutes after midnight is 23:30 UTC; start_action 1 appears as "On", and a timer
        // without a remark appears as "Delay task".
        cloud.addPlan(PLUG, "type", "timer", "start_time", 1410L, "year", 2030L, "month", 1L, "day", 31L,
                "start_action", 1L, "remark", "Heater", "utc", "1900000000");
        cloud.addPlan(PLUG, "type", "timer", "start_time", 60L, "year", 2030L, "month", 12L, "day", 31L,
                "utc", "1900000500");
        // This plan has a duration and a weekly string but no "type" of "timer", so the delay-task
        // list leaves it out.
        cloud.addPlan(PLUG, "start_time", 60L, "duration", 30L, "weekly", "1");
        // Two rows, not three, and the plan with the larger "utc" value comes first even though it
        // was added second.
        ListView list = openDelayTasks(loggedIn(), 1 + 1);
        // 01:00 UTC on 31 Dec is 09:00 local the same day; 23:30 UTC on 31 Jan is 07:30 on 1 Feb.
        assertRow(list, 0, "31/12/2030  09:00", "Delay task", "Off");
        assertRow(list, 1, "01/02/2030  07:30", "Heater", "On");
    }

    @Test
    public void addingADelayTaskSendsItsUtcDayAndMinute() throws Exception {
        MainActivity main = loggedIn();
        openDelayTasks(main, 0);
        click(main, R.id.frag_delay_task_btn_add);
        Fragment form = shown(main, DelayTaskEditFragment.class);
        assertEquals("Add delay task", text(form.getView(), R.id.textView3));
        // Date pickers count months from 0, so 0 is January; the cloud's "month" field counts from
        // 1.
        fillDelayTask(form, 2030, 0, 1, 7, 0);
        type(main, R.id.frag_add_delay_task_event_mark, "Heater");
        // Tapping the switch sets the action to On, which arrives as start_action 1.
        tap(form, R.id.frag_add_delay_task_switch);
        tap(form, R.id.frag_add_delay_task_confirm);
        // A confirmation dialog stands between the form and the cloud; nothing is sent until ok()
        // presses its positive button.
        assertEquals("Confirm task", shadowOf(dialog()).getTitle().toString());
        ok();
        ListView list = waitForDelayTasks(main, 1);
        // 07:00 local on 1 Jan 2030 at UTC+8 is 23:00 UTC on 31 Dec 2029.
        Map<String, Object> plan = onlyPlan();
        // 1380 is 23 × 60, the minute of 23:00 UTC.
        assertPlan(plan, 2029, 12, 31, 1380);
        assertEquals("timer", plan.get("type"));
        // A delay task has no end, so its duration goes as 0.
        assertEquals(0L, plan.get("duration"));
        assertEquals(1L, plan.get("start_action"));
        assertEquals("Heater", plan.get("remark"));
        assertRow(list, 0, "01/01/2030  07:00", "Heater", "On");
    }

    @Test
    public void theAddFormRefusesAPassedTimeAlsoWhenReusedAfterAnAdd() throws Exception {
        MainActivity main = loggedIn();
        openDelayTasks(main, 0);
        click(main, R.id.frag_delay_task_btn_add);
        Fragment form = shown(main, DelayTaskEditFragment.class);
        // Yesterday at 23:59 has passed whatever the time of day now is.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        fillDelayTask(form, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH), 23, 59);
        tap(form, R.id.frag_add_delay_task_confirm);
        assertEquals(PASSED, ShadowToast.getTextOfLatestToast());

        // 1 June 2030, later than now, so this one is accepted and sent.
        fillDelayTask(form, 2030, 5, 1, 12, 0);
        tap(form, R.id.frag_add_delay_task_confirm);
        ok();
        waitForDelayTasks(main, 1);

        // The form shows today 00:00 again, and that is what it sends.
        ShadowToast.reset();
        click(main, R.id.frag_delay_task_btn_add);
        // After an add, the reused form is reset to today at 00:00 rather than keeping 1 June
        // 12:00.
        assertEquals("00:00", text(form.getView(), R.id.frag_add_delay_task_time_calender));
        tap(form, R.id.frag_add_delay_task_confirm);
        assertEquals(PASSED, ShadowToast.getTextOfLatestToast());
        // The second refusal left the cloud holding only the 1 June task.
        assertEquals(1, cloud.plans(PLUG).size());
    }

    @Test
    public void editingADelayTaskKeepsItsDayAndTimeUnlessRepicked() throws Exception {
        // Stored as 23:00 UTC on 31 Dec 2029, which is 07:00 local on 1 Jan 2030.
        int id = cloud.addPlan(PLUG, "type", "timer", "start_time", 1380L, "year", 2029L, "month", 12L, "day", 31L,
                "start_action", 1L, "remark", "Heater");
        MainActivity main = loggedIn();
        ListView list = openDelayTasks(main, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle();
        Fragment form = shown(main, DelayTaskEditFragment.class);
        assertEquals("Edit delay task", text(form.getView(), R.id.textView3));
        // The form writes date and time without leading zeros, unlike the list's dd/MM/yyyy HH:mm.
        assertEquals("1/1/2030", text(form.getView(), R.id.frag_add_delay_task_date_calender));
        assertEquals("7:00", text(form.getView(), R.id.frag_add_delay_task_time_calender));
        type(main, R.id.frag_add_delay_task_event_mark, "Kettle");
        tap(form, R.id.frag_add_delay_task_confirm);
        assertEquals("Edit task", shadowOf(dialog()).getTitle().toString());
        ok();
        // The edit sends to the same plan id, so only its remark changes.
        waitFor(() -> "Kettle".equals(cloud.plans(PLUG).get(id).get("remark")));
        // Without a new pick the stored UTC day and minute go back unchanged.
        assertPlan(onlyPlan(), 2029, 12, 31, 1380);

        // A new pick is sent instead: 08:15 local on 2 Jan is 00:15 UTC the same day.
        list = waitForDelayTasks(main, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle();
        // Month 0 again means January.
        fillDelayTask(form, 2030, 0, 2, 8, 15);
        tap(form, R.id.frag_add_delay_task_confirm);
        ok();
        // Long.valueOf because the cloud keeps numbers as Long, and Integer 15 would not be equal.
        waitFor(() -> Long.valueOf(15).equals(cloud.plans(PLUG).get(id).get("start_time")));
        assertPlan(onlyPlan(), 2030, 1, 2, 15);
    }

    @Test
    public void longPressDeletesADelayTask() throws Exception {
        cloud.addPlan(PLUG, "type", "timer", "start_time", 60L, "year", 2030L, "month", 1L, "day", 1L);
        MainActivity main = loggedIn();
        ListView list = openDelayTasks(main, 1);
        // The confirmation dialog opens before anything is deleted.
        longPress(list, 0);
        assertEquals("Delete this task?", shadowOf(dialog()).getMessage().toString());
        ok();
        // The list empties only after the cloud delete completes and the list reloads.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(cloud.plans(PLUG).isEmpty());
    }

    @Test
    public void anEvtimerMessageReloadsTheOpenTaskLists() throws Exception {
        MainActivity main = loggedIn();
        ListView delays = openDelayTasks(main, 0);
        // The new plan exists only in the cloud; the open list still shows 0 rows until something
        // makes it reload.
        cloud.addPlan(PLUG, "type", "timer", "start_time", 60L, "year", 2030L, "month", 1L, "day", 1L);
        // An evtimer push for this plug is what makes the open delay-task list fetch again and
        // pick up the plan.
        cloud.pushMessage(ANN, "evtimer", PLUG, "timer", "Lamp:open", "Delay task ran");
        waitFor(() -> delays.getAdapter().getCount() == 1);

        ListView schedules = openSchedules(main, 0);
        cloud.addPlan(PLUG, "start_time", 60L, "duration", 30L, "weekly", "1");
        // The same kind of push reloads the schedule list when that is the open screen.
        cloud.pushMessage(ANN, "evtimer", PLUG, "timer", "Lamp:open", "Schedule ran");
        waitFor(() -> schedules.getAdapter().getCount() == 1);
    }

    // ------------------------------------------------------------------ schedules

    @Test
    public void schedulesListPlansWithADurationInLocalTimesAndWeekdays() throws Exception {
        // 16:40 UTC on Monday and Wednesday is 00:40 local on Tuesday and Thursday.
        cloud.addPlan(PLUG, "start_time", 1000L, "duration", 120L, "start_action", 1L, "end_action", 0L,
                "weekly", "1:3", "year", 2030L, "month", 1L, "day", 7L, "utc", "1900000000");
        // 15:00 UTC is 23:00 local; two hours on it ends at 01:00.
        cloud.addPlan(PLUG, "start_time", 900L, "duration", 120L, "start_action", 0L, "end_action", 1L,
                "weekly", "", "year", 2030L, "month", 1L, "day", 7L, "utc", "1900000500");
        // A timer plan with no duration is left out of the schedule list, so two rows are
        // expected.
        cloud.addPlan(PLUG, "type", "timer", "start_time", 60L, "year", 2030L, "month", 1L, "day", 1L);
        ListView list = openSchedules(loggedIn(), 2);
        // Row 0 is the plan with the larger "utc" value. An empty weekly string shows as "Once"
        // with no days; start_action 0 and end_action 1 show as Off then On.
        assertSchedule(list, 0, "23:00", "Off", "01:00", "On", "Once", "");
        // 1000 minutes is 16:40 UTC; 120 minutes on 00:40 ends at 02:40.
        assertSchedule(list, 1, "00:40", "On", "02:40", "Off", "Repeat", "Tue. Thu");
    }

    @Test
    public void weekdaysMoveBackWestOfUtc() throws Exception {
        // Five hours west of UTC, local times fall on the day before the UTC day.
        zone("GMT-05:00");
        // 02:00 UTC on Monday and Sunday is 21:00 local on Sunday and Saturday.
        cloud.addPlan(PLUG, "start_time", 120L, "duration", 60L, "start_action", 1L, "weekly", "1:7");
        ListView list = openSchedules(loggedIn(), 1);
        // 120 minutes is 02:00 UTC; the one-hour duration gives 22:00 as the end time.
        assertSchedule(list, 0, "21:00", "On", "22:00", "Off", "Repeat", "Sun. Sat");
    }

    @Test
    public void addingAWeeklyScheduleSendsUtcMinutesAndWeekdays() throws Exception {
        MainActivity main = loggedIn();
        openSchedules(main, 0);
        click(main, R.id.frag_regular_task_btn_add);
        Fragment form = shown(main, RegularTaskEditFragment.class);
        // Defaults of a new schedule: start 00:00, end 12:00.
        assertEquals("00:00", text(form.getView(), R.id.time_a));
        assertEquals("12:00", text(form.getView(), R.id.time_b));
        fillSchedule(form, 7, 0, 8, 0);
        // The start action becomes On; the end action stays Off.
        tap(form, R.id.time_a_action);
        tap(form, R.id.weekly_mon);
        tap(form, R.id.weekly_wed);
        tap(form, R.id.frag_regular_task_add_confirm);
        // The message lists the local weekdays as ticked, not the UTC ones that get sent.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Repeat:  Mon,Wed"));
        ok();
        ListView list = waitForSchedules(main, 1);
        // 07:00 local on Monday and Wednesday is 23:00 UTC on Sunday and Tuesday.
        Map<String, Object> plan = onlyPlan();
        // 1380 minutes is 23:00 UTC.
        assertEquals(1380L, plan.get("start_time"));
        assertEquals(60L, plan.get("duration"));
        // Monday and Wednesday moved back one day by the eight-hour offset become Sunday (7) and
        // Tuesday (2), in that order.
        assertEquals("7:2", plan.get("weekly"));
        assertEquals(1L, plan.get("start_action"));
        assertEquals(0L, plan.get("end_action"));
        // Schedules go with type "plan", delay tasks with "timer".
        assertEquals("plan", plan.get("type"));
        assertSchedule(list, 0, "07:00", "On", "08:00", "Off", "Repeat", "Mon. Wed");
    }

    @Test
    public void theScheduleFormRefusesSameTimesSameActionsAndPresetsOnlyInUsZones() throws Exception {
        MainActivity main = loggedIn();
        openSchedules(main, 0);
        click(main, R.id.frag_regular_task_btn_add);
        Fragment form = shown(main, RegularTaskEditFragment.class);
        // Equal start and end times are refused before the actions are looked at.
        fillSchedule(form, 8, 0, 8, 0);
        tap(form, R.id.frag_regular_task_add_confirm);
        assertEquals("Start and end time must be different", ShadowToast.getTextOfLatestToast());
        // Both actions are still Off from the defaults.
        fillSchedule(form, 22, 0, 6, 0);
        tap(form, R.id.frag_regular_task_add_confirm);
        assertEquals("One action must be On and the other Off", ShadowToast.getTextOfLatestToast());
        // Both actions are now On, which is refused in the same way.
        tap(form, R.id.time_a_action);
        tap(form, R.id.time_b_action);
        // The expected prompt repeats the previous one, so the toast record is cleared to prove a
        // new toast was shown.
        ShadowToast.reset();
        tap(form, R.id.frag_regular_task_add_confirm);
        assertEquals("One action must be On and the other Off", ShadowToast.getTextOfLatestToast());
        zone("Asia/Shanghai");  // UTC+8 too; its short name is CST, as US Central's
        // The preset is refused and leaves the form unchanged, as the unticked Monday shows.
        tap(form, R.id.frag_regular_task_sunrise_sunset);
        assertEquals("Sunrise/sunset presets are only available for US time zones",
                ShadowToast.getTextOfLatestToast());
        assertFalse(form.getView().findViewById(R.id.weekly_mon).isSelected());
        // No refused attempt reached the cloud.
        assertTrue(cloud.plans(PLUG).isEmpty());

        // Over midnight: 22:00 to 06:00 lasts 480 minutes.
        tap(form, R.id.time_a_action);
        // The start action tapped again is Off while the end stays On, so the actions now differ.
        // 22:00 Friday local is 14:00 Friday UTC, which is 840 minutes with weekday 5.
        tap(form, R.id.weekly_fri);
        tap(form, R.id.frag_regular_task_add_confirm);
        ok();
        waitForSchedules(main, 1);
        // 22:00 to 06:00 crosses midnight: 2 hours before it plus 6 after it.
        assertEquals(480L, onlyPlan().get("duration"));
        assertEquals(840L, onlyPlan().get("start_time"));
        assertEquals("5", onlyPlan().get("weekly"));

        // A US zone, so the sunrise/sunset preset is allowed.
        zone("America/New_York");
        click(main, R.id.frag_regular_task_btn_add);
        // Tapping the add button again reuses the form, and the preset then fills it in.
        tap(form, R.id.frag_regular_task_sunrise_sunset);
        for (int day : new int[]{R.id.weekly_mon, R.id.weekly_tue, R.id.weekly_wed, R.id.weekly_thu,
                R.id.weekly_fri, R.id.weekly_sat, R.id.weekly_sun}) {
            assertTrue(form.getView().findViewById(day).isSelected());
        }
        assertFalse(((CompoundButton) form.getView().findViewById(R.id.time_a_action)).isChecked());
        assertTrue(((CompoundButton) form.getView().findViewById(R.id.time_b_action)).isChecked());
        // The preset sets its own start time instead of the 00:00 default.
        assertFalse("00:00".equals(text(form.getView(), R.id.time_a)));
        tap(form, R.id.frag_regular_task_add_confirm);
        ok();
        waitForSchedules(main, 2);
        assertEquals(2, cloud.plans(PLUG).size());
        // The preset's plan repeats on all seven days, so the weekly string splits into seven
        // parts.
        assertEquals(7, String.valueOf(cloud.plans(PLUG).get(lastPlanId()).get("weekly")).split(":").length);
    }

    @Test
    public void oneTimeSchedulesRunTodayOrTomorrowAndWeeklyOnesOnTheNextChosenDay() throws Exception {
        // Local time is now about noon, so 08:00 has passed today and 20:00 has not.
        midday();
        MainActivity main = loggedIn();
        openSchedules(main, 0);
        // Pairs of start hour and days ahead: 20:00 runs today, 08:00 runs tomorrow.
        int[] cases = {20, 0, 8, 1};  // start hour, days ahead of today
        for (int i = 0; i < cases.length; i += 2) {
            addOneHourSchedule(main, cases[i], cases[i + 1] == 1, false);
            // Taking each new plan out of the cloud keeps lastPlanId and addOneHourSchedule's
            // count working for the next round.
            Map<String, Object> plan = cloud.plans(PLUG).remove(lastPlanId());
            assertEquals("", plan.get("weekly"));
            // The UTC date must match the local run day; for example, 08:00 tomorrow at UTC+9 is
            // 23:00 UTC today.
            assertPlanAt(plan, localAt(cases[i + 1], cases[i]));
        }
        // Weekly on today's weekday: tonight's run is today, this morning's is a week ahead.
        addOneHourSchedule(main, 20, false, true);
        // Weekly on today's weekday at 20:00 still runs today, and no TOMORROW note is shown.
        assertPlanAt(cloud.plans(PLUG).remove(lastPlanId()), localAt(0, 20));
        addOneHourSchedule(main, 8, false, true);
        // 08:00 has passed, so the next run on this weekday is seven days ahead, again without the
        // note.
        assertPlanAt(cloud.plans(PLUG).remove(lastPlanId()), localAt(7, 8));
    }

    @Test
    public void editingAScheduleUpdatesTheSamePlan() throws Exception {
        // Minute 0 UTC on Monday is 08:00 local on Monday, so the form shows 08:00, 09:00 and only
        // Monday ticked.
        int id = cloud.addPlan(PLUG, "start_time", 0L, "duration", 60L, "start_action", 1L, "weekly", "1");
        MainActivity main = loggedIn();
        ListView list = openSchedules(main, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle();
        Fragment form = shown(main, RegularTaskEditFragment.class);
        assertEquals("08:00", text(form.getView(), R.id.time_a));
        assertEquals("09:00", text(form.getView(), R.id.time_b));
        assertTrue(form.getView().findViewById(R.id.weekly_mon).isSelected());
        assertFalse(form.getView().findViewById(R.id.weekly_tue).isSelected());
        // Only the end time changes, from 09:00 to 10:00.
        fillSchedule(form, 8, 0, 10, 0);
        tap(form, R.id.frag_regular_task_add_confirm);
        assertEquals("Edit task", shadowOf(dialog()).getTitle().toString());
        ok();
        waitForSchedules(main, 1);
        Map<String, Object> plan = cloud.plans(PLUG).get(id);
        // The longer duration is sent to the same plan id while start minute and weekday stay as
        // stored, and no second plan is created.
        assertEquals(120L, plan.get("duration"));
        assertEquals(0L, plan.get("start_time"));
        assertEquals("1", plan.get("weekly"));
        assertEquals(1, cloud.plans(PLUG).size());
    }

    @Test
    public void switchingAScheduleOffAndOnAndBackWhenTheCloudRefuses() throws Exception {
        // A repeating plan, so turning it on involves no date check.
        int id = cloud.addPlan(PLUG, "start_time", 0L, "duration", 60L, "start_action", 1L, "weekly", "1:3:5");
        MainActivity main = loggedIn();
        ListView list = openSchedules(main, 1);
        assertTrue(rowSwitch(list).isChecked());
        rowSwitch(list).performClick();
        waitForSchedules(main, 1);
        // The cloud keeps the switch state as the strings "true" and "false".
        assertEquals("false", cloud.plans(PLUG).get(id).get("status"));
        assertFalse(rowSwitch(list).isChecked());
        rowSwitch(list).performClick();
        waitForSchedules(main, 1);
        assertEquals("true", cloud.plans(PLUG).get(id).get("status"));

        // Error 1 (no such plan): the switch goes back on.
        cloud.plans(PLUG).remove(id);
        // The plan no longer exists in the cloud, so this switch request fails.
        rowSwitch(list).performClick();
        waitForSchedules(main, 1);
        // After the failure the switch shows its earlier state again.
        assertTrue(rowSwitch(list).isChecked());
    }

    @Test
    public void switchingOnAPassedOneTimeScheduleAsksThenMovesItToTomorrow() throws Exception {
        midday();
        // A one-time plan at 08:00 today, already passed at midday, and switched off.
        int passed = cloud.addPlan(PLUG, plan(localAt(0, 8), "status", "false"));
        MainActivity main = loggedIn();
        ListView list = openSchedules(main, 1);
        rowSwitch(list).performClick();
        assertEquals(TOMORROW, shadowOf(dialog()).getMessage().toString());
        // Declining leaves the switch off.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(rowSwitch(list).isChecked());

        // Asked again and accepted this time.
        rowSwitch(list).performClick();
        ok();
        waitForSchedules(main, 1);
        assertEquals("true", cloud.plans(PLUG).get(passed).get("status"));
        // Accepting turns the plan on and moves its UTC date to tomorrow at the same local hour.
        assertPlanAt(cloud.plans(PLUG).get(passed), localAt(1, 8));
        assertTrue(rowSwitch(list).isChecked());
    }

    @Test
    public void switchingOnALaterOneTimeScheduleSetsItForTodayWithoutAsking() throws Exception {
        midday();
        // 20:00 today has not come yet.
        int later = cloud.addPlan(PLUG, plan(localAt(0, 20), "status", "false"));
        MainActivity main = loggedIn();
        ListView list = openSchedules(main, 1);
        // Shown dialogs are counted before the click so the test can prove none was added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        rowSwitch(list).performClick();
        waitFor(() -> "true".equals(cloud.plans(PLUG).get(later).get("status")));
        // No new dialog, and the plan keeps its date and time.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertPlanAt(cloud.plans(PLUG).get(later), localAt(0, 20));
    }

    @Test
    public void switchingOnAOneTimeScheduleOfAPassedDateAsks() throws Exception {
        midday();
        Calendar lastYear = localAt(0, 20);
        // A date a year back has passed even though 20:00 has not come today.
        lastYear.add(Calendar.YEAR, -1);
        cloud.addPlan(PLUG, plan(lastYear, "status", "false"));
        ListView list = openSchedules(loggedIn(), 1);
        rowSwitch(list).performClick();
        assertEquals(TOMORROW, shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void switchingOnAOneTimeScheduleOfALaterDateKeepsItsDateWithoutAsking() throws Exception {
        midday();
        // 08:00 has passed on today's clock, but the date is a month ahead, so the date counts,
        // not the hour.
        Calendar nextMonth = localAt(0, 8);
        nextMonth.add(Calendar.MONTH, 1);
        int later = cloud.addPlan(PLUG, plan(nextMonth, "status", "false"));
        ListView list = openSchedules(loggedIn(), 1);
        int dialogs = ShadowDialog.getShownDialogs().size();
        rowSwitch(list).performClick();
        waitFor(() -> "true".equals(cloud.plans(PLUG).get(later).get("status")));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The plan keeps next month's date rather than being moved.
        assertPlanAt(cloud.plans(PLUG).get(later), nextMonth);
    }

    @Test
    public void longPressDeletesASchedule() throws Exception {
        cloud.addPlan(PLUG, "start_time", 0L, "duration", 60L, "weekly", "1");
        MainActivity main = loggedIn();
        ListView list = openSchedules(main, 1);
        longPress(list, 0);
        ok();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(cloud.plans(PLUG).isEmpty());
    }

    // ------------------------------------------------------------------ power trigger

    @Test
    public void theTriggerScreenShowsNoneThenTheTriggerSet() throws Exception {
        MainActivity main = loggedIn();
        TriggerFragment screen = openTrigger(main);
        // With no trigger set, the button reads "Configure" and the details are hidden.
        assertEquals("Configure", text(screen.getView(), R.id.frag_trigger_btn_confirm));
        assertFalse(visible(screen.getView().findViewById(R.id.trigger_config_view)));
        // The same button opens the edit screen while no trigger exists.
        tap(screen, R.id.frag_trigger_btn_confirm);
        assertNotNull(shown(main, TriggerEditFragment.class));
        setTrigger(main, screen, "500", "20");
        assertTrue(visible(screen.getView().findViewById(R.id.trigger_config_view)));
        assertEquals("Delete", text(screen.getView(), R.id.frag_trigger_btn_confirm));
        // Limits come back with one decimal and a W suffix.
        assertEquals("500.0W", text(screen.getView(), R.id.frag_trigger_edit_max));
        assertEquals("20.0W", text(screen.getView(), R.id.frag_trigger_edit_min));
        assertEquals("0", text(screen.getView(), R.id.frag_trigger_counter_max));
        // setTrigger asks to turn the plug off and not to send mail, so only the first of these
        // shows.
        assertTrue(visible(screen.getView().findViewById(R.id.is_close_plug)));
        assertFalse(visible(screen.getView().findViewById(R.id.is_send_mail)));
    }

    @Test
    public void deletingTheTriggerAfterConfirming() throws Exception {
        MainActivity main = loggedIn();
        TriggerFragment screen = openTrigger(main);
        // An empty lower limit also turns its switch off, and the lower-limit row is then hidden.
        setTrigger(main, screen, "500", "");
        assertFalse(visible(screen.getView().findViewById(R.id.layout_min_power)));
        // With a trigger set, the same button now means Delete.
        tap(screen, R.id.frag_trigger_btn_confirm);
        assertEquals("Delete this trigger?", shadowOf(dialog()).getMessage().toString());
        ok();
        waitFor(() -> "Configure".equals(text(screen.getView(), R.id.frag_trigger_btn_confirm)));
        assertFalse(visible(screen.getView().findViewById(R.id.trigger_config_view)));
        // Opening the screen again reloads from the cloud, and the deleted trigger does not come
        // back.
        openTrigger(main);
        assertFalse(visible(screen.getView().findViewById(R.id.trigger_config_view)));
    }

    @Test
    public void theTriggerFormChecksLimitsSwitchesAndActionsInTurn() throws Exception {
        MainActivity main = loggedIn();
        tap(openTrigger(main), R.id.frag_trigger_add);
        Fragment form = shown(main, TriggerEditFragment.class);
        // The rows are ordered the way the form checks: upper field against its switch, then
        // lower, then the actions, then the limit values.
        String[][] steps = {
                // max text, max switch, min text, min switch, close plug, mail, expected prompt
                {"", "on", "", "off", "on", "off", "Enter an upper limit and enable it, or clear it and disable it"},
                {"500", "off", "", "off", "on", "off", "Enter an upper limit and enable it, or clear it and disable it"},
                {"500", "on", "", "on", "on", "off", "Enter a lower limit and enable it, or clear it and disable it"},
                {"500", "on", "", "off", "off", "off", "Choose at least one action"},
                {"", "off", "", "off", "off", "on", "Invalid limits: set at least one, and the upper limit must be above the lower"},
                {"100", "on", "200", "on", "off", "on", "Invalid limits: set at least one, and the upper limit must be above the lower"},
                {"100", "on", "100", "on", "off", "on", "Invalid limits: set at least one, and the upper limit must be above the lower"},
                {"2.5", "on", "", "off", "off", "on", "Invalid limits: set at least one, and the upper limit must be above the lower"},
        };
        // Each row is a full form state, filled over the previous one.
        for (String[] s : steps) {
            fillTrigger(form, s);
            // Several prompts repeat, so the toast record is cleared before each tap.
            ShadowToast.reset();
            tap(form, R.id.frag_trigger_edit_btn_confirm);
            assertEquals(s[6], ShadowToast.getTextOfLatestToast());
        }
        // Only the lower limit: the upper one goes as 0.
        fillTrigger(form, new String[]{"", "off", "20", "on", "off", "on"});
        // A lower limit alone passes every check.
        tap(form, R.id.frag_trigger_edit_btn_confirm);
        // Saving ends in a dialog titled "Trigger saved", which must be confirmed before the
        // trigger screen shows again.
        waitFor(() -> dialog() != null && "Trigger saved".equals(shadowOf(dialog()).getTitle().toString()));
        ok();
        TriggerFragment screen = shown(main, TriggerFragment.class);
        waitFor(() -> visible(screen.getView().findViewById(R.id.trigger_config_view)));
        // The upper limit is stored as 0, and its row is hidden because it is not enabled.
        assertEquals("0.0W", text(screen.getView(), R.id.frag_trigger_edit_max));
        assertFalse(visible(screen.getView().findViewById(R.id.layout_max_power)));
        assertTrue(visible(screen.getView().findViewById(R.id.is_send_mail)));
    }

    @Test
    public void theTriggerScreenTakesTheBackKeyAgainWhenShownAgain() throws Exception {
        MainActivity main = loggedIn();
        tap(openTrigger(main), R.id.frag_trigger_add);
        assertNotNull(shown(main, TriggerEditFragment.class));
        // With the cloud gone the trigger does not load again.
        CloudServer.stop();
        // The return button brings the trigger screen back, whose load now cannot reach the cloud.
        click(main, R.id.frag_trigger_edit_btn_return);
        TriggerFragment screen = shown(main, TriggerFragment.class);
        // Waits only for the progress view to hide, whether the load succeeded or not.
        waitFor(() -> !visible(screen.getView().findViewById(R.id.common_progress_form)));
        // The back key must be handled by the trigger screen again, leaving it for the device
        // screen.
        main.onBackPressed();
        Phone.idle();
        assertNull(shown(main, TriggerFragment.class));
        assertNotNull(shown(main, DeviceFragment.class));
    }

    // ------------------------------------------------------------------ device events

    @Test
    public void eventsListThePlugsMessagesAndMarkThemRead() throws Exception {
        // pushMessage returns the id the cloud gives the message, used below to tell rows apart.
        int on = cloud.pushMessage(ANN, "state", PLUG, "state", "relay open", "Lamp On");
        int trigger = cloud.pushMessage(ANN, "evtrigger", PLUG, "trigger", "Lamp:break", "Lamp went above 500 W");
        int other = cloud.pushMessage(ANN, "state", "plug-2", "state", "relay open", "Fan On");
        // A system message for this plug, which the events list does not show.
        int system = cloud.pushMessage(ANN, "evsystem", PLUG, "offline", "Lamp", "Lamp is offline");
        MainActivity main = loggedIn();
        // Waits until the app has stored both pushes for this plug before the screen opens.
        waitFor(() -> MsgManager.instance().loadMessages(null, PLUG).size() == 2);
        ListView list = openEvents(main);
        assertEquals(2, list.getAdapter().getCount());
        // Comparing the sums of ids checks that both messages are listed without relying on their
        // order.
        assertEquals(on + trigger, id(list, 0) + id(list, 1));
        // Opening the list marks its two messages read in the cloud; the other plug's message and
        // the system message stay unread.
        waitFor(() -> cloud.unreadMessages(ANN).size() == 2);
        assertTrue(cloud.unreadMessages(ANN).contains(other));
        assertTrue(cloud.unreadMessages(ANN).contains(system));
    }

    @Test
    public void deletingOneEventThenAll() throws Exception {
        cloud.pushMessage(ANN, "state", PLUG, "state", "relay open", "Lamp On");
        cloud.pushMessage(ANN, "state", PLUG, "state", "relay break", "Lamp Off");
        MainActivity main = loggedIn();
        waitFor(() -> MsgManager.instance().loadMessages(null, PLUG).size() == 2);
        ListView list = openEvents(main);
        // Row 1 stays after row 0 is deleted.
        int kept = id(list, 1);
        longPress(list, 0);
        assertEquals("Delete this message?", shadowOf(dialog()).getMessage().toString());
        ok();
        assertEquals(1, list.getAdapter().getCount());
        // The delete also reaches the app's stored messages, leaving only the kept one.
        assertEquals(kept, MsgManager.instance().loadMessages(null, PLUG).get(0).id());

        // Deleting all asks once more before clearing the list and the store.
        tap(shown(main, EventFragment.class), R.id.delete_all_message);
        assertEquals("Delete all messages?", shadowOf(dialog()).getMessage().toString());
        ok();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(MsgManager.instance().loadMessages(null, PLUG).isEmpty());
    }

    @Test
    public void aNewMessageOfThePlugShowsAtTheTop() throws Exception {
        cloud.pushMessage(ANN, "state", PLUG, "state", "relay open", "Lamp On");
        MainActivity main = loggedIn();
        waitFor(() -> MsgManager.instance().loadMessages(null, PLUG).size() == 1);
        ListView list = openEvents(main);
        // Arrives while the list is open; the next push is for another plug and must not be added.
        int fresh = cloud.pushMessage(ANN, "evtrigger", PLUG, "trigger", "Lamp:break", "Lamp went above 500 W");
        cloud.pushMessage(ANN, "state", "plug-2", "state", "relay open", "Fan On");
        Phone.idle();
        assertEquals(2, list.getAdapter().getCount());
        // The new message is placed above the older one.
        assertEquals(fresh, id(list, 0));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity loggedIn() throws Exception {
        // Each call launches a new activity and replaces the stored one.
        main = launch();
        logIn(main, ANN, PW);
        return main;
    }

    /** A fixed-offset zone in which it is now about noon, so "passed today" and "later today" are sure. */
    private static void midday() {
        // The current UTC hour, from 0 to 23.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // An offset of 12 minus that hour puts local time at 12:xx; at 03:40 UTC it gives
        // GMT+09:00 and 12:40 local. Offsets run from +12 down to -11, and %+03d writes the sign
        // with two digits.
        zone(String.format("GMT%+03d:00", 12 - hour));
    }

    /**
     * Changes the default for the whole JVM, which restore undoes.
     */
    private static void zone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
    }

    private ListView openDelayTasks(MainActivity main, int rows) throws Exception {
        // Opens the screen for this plug the way the device screen does, then lets pending UI work
        // run.
        main.showDelayTaskFragment(PLUG);
        Phone.idle();
        return waitForDelayTasks(main, rows);
    }

    private ListView waitForDelayTasks(MainActivity main, int rows) throws Exception {
        return waitForList(main, DelayTaskFragment.class, R.id.frag_delay_task_list, rows);
    }

    private ListView openSchedules(MainActivity main, int rows) throws Exception {
        main.showRegularTaskFragment(PLUG);
        Phone.idle();
        return waitForSchedules(main, rows);
    }

    private ListView waitForSchedules(MainActivity main, int rows) throws Exception {
        return waitForList(main, RegularTaskFragment.class, R.id.frag_regular_task_list, rows);
    }

    private ListView waitForList(MainActivity main, Class<? extends Fragment> cls, int id, int rows)
            throws Exception {
        // The fragment may appear only after pending work runs, so its presence is waited for
        // first.
        waitFor(() -> shown(main, cls) != null);
        View root = shown(main, cls).getView();
        ListView list = (ListView) root.findViewById(id);
        // Loading is over only when the progress view is hidden and the adapter holds the expected
        // number of rows, so a wrong count waits instead of failing at once.
        waitFor(() -> !visible(root.findViewById(R.id.common_progress_form)) && list.getAdapter().getCount() == rows);
        // Layout creates the row views, without which getChildAt returns null.
        layOut(main);
        return list;
    }

    private TriggerFragment openTrigger(MainActivity main) throws Exception {
        main.showTriggerFragment(PLUG);
        Phone.idle();
        TriggerFragment screen = shown(main, TriggerFragment.class);
        // The trigger load has finished once the progress view is hidden.
        waitFor(() -> !visible(screen.getView().findViewById(R.id.common_progress_form)));
        return screen;
    }

    private ListView openEvents(MainActivity main) {
        // The events list is read at once, without waiting for a progress view.
        main.showEventFragment(PLUG);
        Phone.idle();
        layOut(main);
        return (ListView) shown(main, EventFragment.class).getView().findViewById(R.id.frag_messages_list);
    }

    private static void tap(Fragment f, int id) {
        // Each tap runs pending UI work afterwards, so dialogs and toasts it causes can be checked
        // right away.
        f.getView().findViewById(id).performClick();
        Phone.idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast for its title, message and buttons; a date or time
        // picker at that moment would not cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // Presses the positive button of the latest dialog and runs what it starts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private static void longPress(ListView list, int pos) {
        // Calls the list's long-click listener directly, with the child view at pos and pos as
        // both position and id; the row views must be laid out first.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
        Phone.idle();
    }

    private static void fillDelayTask(Fragment form, int y, int m, int d, int hour, int minute) {
        tap(form, R.id.frag_add_delay_task_date_calender);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picked date on the dialog before confirming it; the month counts from 0.
        date.updateDate(y, m, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens after the date, from the form's time field.
        pickTime(form, R.id.frag_add_delay_task_time_calender, hour, minute);
    }

    private static void fillSchedule(Fragment form, int h1, int m1, int h2, int m2) {
        // Start time first, then end time, each through its own picker.
        pickTime(form, R.id.time_a, h1, m1);
        pickTime(form, R.id.time_b, h2, m2);
    }

    private static void pickTime(Fragment form, int button, int hour, int minute) {
        tap(form, button);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the picker and confirmed with its positive button.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    /** Adds a one-hour schedule starting at that local hour, once or on today's weekday only. */
    private void addOneHourSchedule(MainActivity main, int hour, boolean tomorrow, boolean weekly) throws Exception {
        // The cloud's count now, so the wait below expects one more row after the add.
        int before = cloud.plans(PLUG).size();
        click(main, R.id.frag_regular_task_btn_add);
        Fragment form = shown(main, RegularTaskEditFragment.class);
        // A start hour of 23 would give an end hour of 24; the callers use 8 and 20.
        fillSchedule(form, hour, 0, hour + 1, 0);
        tap(form, R.id.time_a_action);
        if (weekly) {
            // Ordered Sunday first so Calendar.DAY_OF_WEEK, which runs 1 for Sunday to 7 for
            // Saturday, minus 1 picks today's button.
            int[] days = {R.id.weekly_sun, R.id.weekly_mon, R.id.weekly_tue, R.id.weekly_wed, R.id.weekly_thu,
                    R.id.weekly_fri, R.id.weekly_sat};
            tap(form, days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        }
        tap(form, R.id.frag_regular_task_add_confirm);
        // Checks that the confirmation message ends with the TOMORROW note exactly when the caller
        // expects the run tomorrow.
        assertEquals(tomorrow, shadowOf(dialog()).getMessage().toString().endsWith(TOMORROW));
        ok();
        waitForSchedules(main, before + 1);
    }

    private static void fillTrigger(Fragment form, String[] s) {
        // Fields by index: upper text, upper switch, lower text, lower switch, turn plug off, send
        // mail; switches are "on" or anything else for off.
        View v = form.getView();
        ((TextView) v.findViewById(R.id.frag_trigger_edit_max)).setText(s[0]);
        ((CompoundButton) v.findViewById(R.id.frag_trigger_edit_switch_max)).setChecked(s[1].equals("on"));
        ((TextView) v.findViewById(R.id.frag_trigger_edit_min)).setText(s[2]);
        ((CompoundButton) v.findViewById(R.id.frag_trigger_edit_switch_min)).setChecked(s[3].equals("on"));
        ((CompoundButton) v.findViewById(R.id.frag_trigger_edit_is_close_plug)).setChecked(s[4].equals("on"));
        ((CompoundButton) v.findViewById(R.id.frag_trigger_edit_is_send_mail)).setChecked(s[5].equals("on"));
        // Lets the changes settle before the caller taps confirm.
        Phone.idle();
    }

    /** Sets a trigger through the edit screen (turn the plug off, no mail) and waits for the trigger screen. */
    private void setTrigger(MainActivity main, TriggerFragment screen, String max, String min) throws Exception {
        tap(screen, R.id.frag_trigger_add);
        Fragment form = shown(main, TriggerEditFragment.class);
        // A limit's switch is on exactly when its text is not empty, so setTrigger never trips the
        // first two checks.
        fillTrigger(form, new String[]{max, max.isEmpty() ? "off" : "on", min, min.isEmpty() ? "off" : "on",
                "on", "off"});
        tap(form, R.id.frag_trigger_edit_btn_confirm);
        waitFor(() -> dialog() != null && "Trigger saved".equals(shadowOf(dialog()).getTitle().toString()));
        ok();
        assertNotNull(shown(main, TriggerFragment.class));
        waitFor(() -> visible(screen.getView().findViewById(R.id.trigger_config_view)));
    }

    private CompoundButton rowSwitch(ListView list) {
        layOut(main);
        // Only the first row's switch is reached; every test using it lists a single plan.
        return (CompoundButton) list.getChildAt(0).findViewById(R.id.task_switch);
    }

    private static void assertRow(ListView list, int pos, String time, String mark, String action) {
        View row = list.getChildAt(pos);
        assertEquals(time, text(row, R.id.delay_task_setting_time));
        assertEquals(mark, text(row, R.id.delay_task_mark));
        assertEquals(action, text(row, R.id.delay_task_action));
    }

    private static void assertSchedule(ListView list, int pos, String start, String startAction, String end,
                                       String endAction, String repeat, String days) {
        View row = list.getChildAt(pos);
        assertEquals(start, text(row, R.id.open_time));
        assertEquals(startAction, text(row, R.id.time_a_action));
        assertEquals(end, text(row, R.id.close_time));
        assertEquals(endAction, text(row, R.id.time_b_action));
        assertEquals(repeat, text(row, R.id.weekly_repeat));
        assertEquals(days, text(row, R.id.weekly));
    }

    private Map<String, Object> onlyPlan() {
        // Fails unless the cloud holds exactly one plan for the plug.
        assertEquals(1, cloud.plans(PLUG).size());
        return cloud.plans(PLUG).values().iterator().next();
    }

    private int lastPlanId() {
        // The largest plan id, or 0 when there are no plans; used as the plan added last.
        int id = 0;
        for (int planId : cloud.plans(PLUG).keySet()) {
            id = Math.max(id, planId);
        }
        return id;
    }

    private static void assertPlan(Map<String, Object> plan, long y, long m, long d, long startTime) {
        // The four fields are joined into one string, so a mismatch shows all of them in one
        // failure.
        assertEquals(y + "-" + m + "-" + d + " " + startTime,
                plan.get("year") + "-" + plan.get("month") + "-" + plan.get("day") + " " + plan.get("start_time"));
    }

    /** The plan runs at that local time: its UTC date and minute. */
    private static void assertPlanAt(Map<String, Object> plan, Calendar local) {
        // plan() computes the expected UTC fields from the local time.
        Object[] utc = plan(local);
        // Indexes 1, 3, 5 and 7 of plan()'s array hold start_time, year, month and day.
        assertPlan(plan, (Long) utc[3], (Long) utc[5], (Long) utc[7], (Long) utc[1]);
    }

    /** Today's date (plus days) at that local hour. */
    private static Calendar localAt(int days, int hour) {
        // Starts from now in the default zone, so it follows the latest zone() call.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        // Seconds are left as they are now; only hour and minute reach the plan.
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    /** The keys of a one-hour one-time plan at that local time (UTC date and minute), then more. */
    private static Object[] plan(Calendar local, Object... more) {
        // The same instant read in UTC gives the stored day and minute.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.setTimeInMillis(local.getTimeInMillis());
        // Minutes after UTC midnight; Calendar months count from 0, so 1 is added. For 08:00 local
        // at GMT+09:00 this gives 1380 on the previous UTC day.
        Object[] keys = {"start_time", (long) (u.get(Calendar.HOUR_OF_DAY) * 60 + u.get(Calendar.MINUTE)),
                "year", (long) u.get(Calendar.YEAR), "month", (long) u.get(Calendar.MONTH) + 1,
                "day", (long) u.get(Calendar.DAY_OF_MONTH), "duration", 60L, "start_action", 1L, "weekly", ""};
        // Extra key and value pairs such as "status" go after the fixed ones.
        Object[] all = new Object[keys.length + more.length];
        System.arraycopy(keys, 0, all, 0, keys.length);
        System.arraycopy(more, 0, all, keys.length, more.length);
        return all;
    }

    private static int id(ListView list, int pos) {
        // Adapter items of the events list are MsgManager.Msg, whose id is the cloud message id.
        return ((MsgManager.Msg) list.getAdapter().getItem(pos)).id();
    }

    /** A message of the cloud as the push service hands it to the app. */
    private static UMessage pushed(String json) {
        try {
            // The cloud's JSON goes under "custom" with the fixed title, inside a body whose
            // display type is "custom".
            JSONObject body = new JSONObject().put("title", "FROM_LLWNAT_SERVER").put("custom", json);
            return new UMessage(new JSONObject().put("display_type", "custom").put("body", body));
        } catch (Exception e) {
            // JSONObject.put throws a checked exception, which the push callback in seed cannot
            // declare, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
