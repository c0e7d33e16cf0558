/*
 * Keeps alarms and alarm instances as JSON objects inside an "alarmClock" object of the shared
 * Options JSON. Each is stored under its numeric id written as a decimal string key. The ids come
 * from the counters "nextAlarmId" and "nextAlarmInstanceId". Every public method wraps its work in
 * a ResultTask and hands it to runBlocking. The task runs on the caller's thread once the
 * migration task reports ready; before that it runs on the migration task while the caller waits.
 * Writes flag the writable Options as changed through invalidate(), and reads leave it alone.
 */
package yo.host.settings;

import android.os.ConditionVariable;

import app.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import yo.lib.model.repository.Options;

import yo.host.App;

public class AlarmStore {
    /**
     * Allocates the next alarm id, stores the given JSON under it and returns the id. With no
     * counter stored, the id is 1: the alarm goes under key "1" and the counter becomes 2.
     */
    public static long addAlarm(JSONObject alarmJson) {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                // The counter is read, used and advanced inside one task. Two concurrent callers
                // on the ready path are not serialised by anything shown here.
                long alarmId = JsonUtil.getLong(getAlarmClockJson(true), "nextAlarmId", 1L);
                JSONObject alarms = JsonUtil.getOrCreateObject(getAlarmClockJson(true), "alarms", true);
                JsonUtil.putJsonObject(alarms, Long.toString(alarmId), alarmJson);
                // Advancing after the put means a later call never reuses this key. Without this
                // step, the next add would overwrite the alarm just stored.
                JsonUtil.putLong(getAlarmClockJson(true), "nextAlarmId", alarmId + 1);
                Options.getWrite().invalidate();
                result = alarmId;
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    /**
     * Same allocation scheme as addAlarm, but it uses the separate "nextAlarmInstanceId" counter
     * and the "alarm_instances" map. Alarm ids and instance ids therefore count independently and
     * can overlap.
     */
    public static long addAlarmInstance(JSONObject alarmInstanceJson) {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                JSONObject alarmClock = getAlarmClockJson(true);
                long alarmInstanceId = JsonUtil.getLong(alarmClock, "nextAlarmInstanceId", 1L);
                JSONObject alarmInstances = JsonUtil.getOrCreateObject(alarmClock, "alarm_instances", true);
                JsonUtil.putJsonObject(alarmInstances, Long.toString(alarmInstanceId), alarmInstanceJson);
                JsonUtil.putLong(alarmClock, "nextAlarmInstanceId", alarmInstanceId + 1);
                Options.getWrite().invalidate();
                result = alarmInstanceId;
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    /**
     * Returns 1 whether or not the id was present. Callers cannot use the return value to learn if
     * anything was removed.
     */
    public static int removeAlarm(long alarmId) {
        runBlocking(new ResultTask<Void>() {
            @Override
            public void run() {
                JSONObject alarms = JsonUtil.getOrCreateObject(getAlarmClockJson(true), "alarms", true);
                JsonUtil.remove(alarms, Long.toString(alarmId));
                Options.getWrite().invalidate();
            }
        });
        return 1;
    }

    public static int removeAlarmInstance(long alarmInstanceId) {
        runBlocking(new ResultTask<Void>() {
            @Override
            public void run() {
                JSONObject alarmInstances = JsonUtil.getOrCreateObject(getAlarmClockJson(true), "alarm_instances", true);
                JsonUtil.remove(alarmInstances, Long.toString(alarmInstanceId));
                Options.getWrite().invalidate();
            }
        });
        return 1;
    }

    /**
     * Carries a value out of run() to the thread that called runBlocking. The result is written
     * inside run() and read through getResult() only after runBlocking returns. On the waiting
     * path, ConditionVariable's open/block pair orders that write before the read.
     */
    private abstract static class ResultTask<T> implements Runnable {
        protected T result;

        public T getResult() {
            return result;
        }
    }

    // Runs the task at once when allowed, otherwise on the migration task, blocking until it has run.
    private static void runBlocking(ResultTask<?> task) {
        if (isStoreReady()) {
            task.run();
        } else {
            ConditionVariable conditionVariable = new ConditionVariable();
            // The lambda returns null because post expects a function with a result. The
            // ConditionVariable is opened only after the task has finished, so the caller never
            // sees a half-built result.
            App.getInstance().migrationTask.post(() -> {
                task.run();
                conditionVariable.open();
                return null;
            });
            conditionVariable.block();
        }
    }

    /**
     * Looks up the path "alarms/<id>" without creating anything and casts the found value to
     * JSONObject. The alarmClock object is fetched with create=false.
     */
    public static JSONObject getAlarm(long alarmId) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                result = (JSONObject) JsonUtil.getValue(getAlarmClockJson(false), "alarms/" + Long.toString(alarmId));
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    public static JSONObject getAlarmInstance(long alarmInstanceId) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                result = (JSONObject) JsonUtil.getValue(getAlarmClockJson(false), "alarm_instances/" + Long.toString(alarmInstanceId));
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    /**
     * Returns the key names of "alarm_instances", which are the stored instance ids as strings.
     * With create=true, the containers are made if absent and Options is flagged as changed.
     */
    public static JSONArray getAlarmInstances(boolean create) {
        ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
            @Override
            public void run() {
                result = JsonUtil.getKeys(getAlarmClockJson(create), "alarm_instances", create);
                if (create) {
                    Options.getWrite().invalidate();
                }
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    public static JSONArray getAlarms(boolean create) {
        ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
            @Override
            public void run() {
                result = JsonUtil.getKeys(getAlarmClockJson(create), "alarms", create);
                if (create) {
                    Options.getWrite().invalidate();
                }
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    /**
     * Only peeks at the counter; unlike addAlarm it does not advance it. It still passes
     * create=true, so it can create the "alarmClock" object.
     */
    public static long getNextAlarmId() {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLong(getAlarmClockJson(true), "nextAlarmId", 1L);
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    public static long getNextAlarmInstanceId() {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLong(getAlarmClockJson(true), "nextAlarmInstanceId", 1L);
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    /**
     * Used by the other tasks from inside their own run(). This call therefore goes through
     * runBlocking a second time while the outer task is running.
     */
    private static JSONObject getAlarmClockJson(boolean create) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                JSONObject alarmClockJson = JsonUtil.getOrCreateObject(Options.geti(create).getJson(), "alarmClock", create);
                result = alarmClockJson;
                if (create) {
                    Options.getWrite().invalidate();
                }
            }
        };
        runBlocking(task);
        return task.getResult();
    }

    private static boolean isStoreReady() {
        return App.getInstance().migrationTask.isReady();
    }

    /**
     * Overwrites, or inserts, the alarm under the given id without touching nextAlarmId. It always
     * returns 1.
     */
    public static int updateAlarm(long alarmId, JSONObject alarmJson) {
        runBlocking(new ResultTask<JSONObject>() {
            @Override
            public void run() {
                JSONObject alarms = JsonUtil.getOrCreateObject(getAlarmClockJson(true), "alarms", true);
                JsonUtil.putJsonObject(alarms, Long.toString(alarmId), alarmJson);
                Options.getWrite().invalidate();
            }
        });
        return 1;
    }

    public static int updateAlarmInstance(long alarmInstanceId, JSONObject alarmInstanceJson) {
        runBlocking(new ResultTask<Void>() {
            @Override
            public void run() {
                JSONObject alarmInstances = JsonUtil.getOrCreateObject(getAlarmClockJson(true), "alarm_instances", true);
                JsonUtil.putJsonObject(alarmInstances, Long.toString(alarmInstanceId), alarmInstanceJson);
                Options.getWrite().invalidate();
            }
        });
        return 1;
    }
}
