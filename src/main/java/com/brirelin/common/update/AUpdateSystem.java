/*
 * Schedules update checks with AlarmManager and posts notifications, while subclasses supply the
 * app-specific values: hours, periods, ids, classes and the REST command. onCreate, onReceiveBoot
 * and onReceiveNetwork each pick a time, move it into the allowed hour window with
 * snooseTimeFromNight, and arm one alarm through restartNotify. onReceiveAlarm re-arms the next
 * alarm first, then sends the REST check when the network is up. The check's callback either tries
 * the next server or hands the response to doReceiveUpdateData. State is shared through the
 * update_prefs SharedPreferences and through a JSON file in a shared external folder, which lets
 * several apps avoid notifying about the same package twice.
 */
package com.brirelin.common.update;

import org.apache.commons.io.FileUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.brirelin.common.network.NetworkUtil;
import com.brirelin.common.rest.RestCallback;
import com.brirelin.common.rest.RestProvider;
import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.update.persistance.ShUp;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public abstract class AUpdateSystem {

    //<editor-fold desc="Log">
    protected String logPrefix = "varr uh:";
    //</editor-fold>

    //<editor-fold desc="Constants">
    /**
     * Минимальное смещение alarm от текущего времени, мс
     */
    public static final long MIN_TIME_OFFSET = 5500;
    /**
     * Общая папка на внешнем хранилище
     */
    public static final String SHARED_FOLDER = "shup";

    public static final String REST_CMD_UPDATE_CHECK       = "check";
    /**
     * Extra keys put on the activity Intent by callNotification and callNotificationNV: the icon
     * type comes from getIconType, and the start type comes from the values below.
     */
    public static final String INTENT_EXTRA_PARAM_ICON_TYPE = "iep_icon_type";;
    public static final String INTENT_EXTRA_PARAM_AC_START_TYPE = "iep_ac_start_type";

    /**
     * Start-type values. callNotification sets 101 (NOTIFICATION) and callNotificationNV sets 102
     * (NOTIFICATION_NV).
     */
    public static final int INTENT_EXTRA_VALUE_AC_START_TYPE_USUAL = 100;
    public static final int INTENT_EXTRA_VALUE_AC_START_TYPE_NOTIFICATION = 101;
    public static final int INTENT_EXTRA_VALUE_AC_START_TYPE_NOTIFICATION_NV = 102;
    //</editor-fold>

    //<editor-fold desc="Constants Prefrences">
    public static final String PREF_NAME = "update_prefs";

    //Служебное состояние
    public static final String KEY_ONTIME     = "ontime";

    /**
     * Absent until onCreate first runs, so isFirstLoad reads its default of true. cancelFirstLoad
     * then writes false.
     */
    public static final String KEY_FIRST_LOAD = "f_load";

    /**
     * Joined with a package id to form one key per package marked by saveAppAsNotified. The stored
     * value is the marking time in milliseconds, as a string.
     */
    public static final String KEY_PREFIX_NOTIFIED_APP = "n_app_";

    //Некоторые параметры
    public static final String KEY_MISS_CHECK_ON_TIME = "miss_on_time";

    /**
     * Read by getIconType with a default of 0, and copied into both notification Intents.
     */
    public static final String KEY_ICON_TYPE = "icon_type";
    //</editor-fold>

    //<editor-fold desc="Variables">
    protected Random rnd = new Random(System.currentTimeMillis());
    //</editor-fold>

    //<editor-fold desc="Abstract Methods">
    /**
     * Сохранить некоторые значения перед применением новых игровых данных
     */
    public abstract void storeSomePreviousValuesBeforeNewGameDataApplied();

    /**
     * Нужно ли перезапустить обновление из-за новых значений игрового конфига
     * @return true, если нужно перезапустить обновление
     */
    public abstract boolean needRelaunchUpdateDueToNewGameConfigValues();

    /**
     * Перезапустить обновление с новыми значениями
     */
    public abstract void relaunchUpdateWithNewValues();

    public abstract void changeSpecificUpdateParams();

    /**
     * Нужно ли писать в лог
     */
    public abstract boolean doLog();

    /**
     * Used by the network and boot paths, while most other methods log with the logPrefix field.
     */
    protected String getLogPrefix() {
        return "varr AUpdateSystem:";
    }

    public abstract Context getContext();

    public abstract ServerChooser getServerChooser();

    /**
     * Сохранить специфические данные для конкретной игры
     * @param editor
     */
    public abstract void putSpecificUpdateParams(SharedPreferences.Editor editor);

    public abstract String getAppName();

    public abstract String ___getSpecificUpdateParam();

    /**
     * Receiver class that restartNotify targets with its broadcast PendingIntent.
     */
    protected abstract Class getNotificationClass();

    /**
     * Upper bound in milliseconds of the random delay added after a network change. Values below 1
     * are treated as 1, which gives a delay of 0.
     */
    public abstract int getNetworkDispersionRange();

    /**
     * Same bound for the boot path. There it also widens the sleep period either way when a check
     * has to be postponed.
     */
    public abstract int getBootDispersionRange();

    /**
     * Together with getUpdateMaxHour, this gives the inclusive hour-of-day window in which alarms
     * may fire.
     */
    public abstract int getUpdateMinHour();

    public abstract int getUpdateMaxHour();

    /**
     * Delay in milliseconds before the next check. It is added to the current time in onCreate,
     * onReceiveBoot and onReceiveAlarm.
     */
    public abstract long getUpdateSleepPeriod();

    /**
     * tryToNotifyNV posts a notification only when this returns false for the package.
     */
    protected abstract boolean isAppInstalled(String packageId);

    /**
     * Used both as the notification id and as the PendingIntent request code.
     */
    public abstract int getNotificationId();

    public abstract int getNotificationNVId();

    /**
     * Passed to RestProvider by checkUpdates, including every retry on another server.
     */
    public abstract String getRestCmd();

    /**
     * Written into the shared file as the first part of each entry's value.
     */
    public abstract String getThisAppPackageId();

    /**
     * Имя файла в SHARED_FOLDER с данными о нотифицированных приложениях (в формате ShUp)
     */
    protected abstract String getSharedUpdateFileName();

    /**
     * Activity opened when either notification is tapped.
     */
    protected abstract Class getActivityClass();

    /**
     * Called only with a non-null response from a check.
     */
    protected abstract void doReceiveUpdateData( String response );

    /**
     * Заполнить нотификацию об обновлении
     *
     * @param builder
     * @param intent
     */
    public abstract void fillNotification( NotificationCompat.Builder builder, Intent intent );

    /**
     * Заполнить NV-нотификацию
     *
     * @param builder
     * @param intent
     */
    public abstract void fillNotificationNV( NotificationCompat.Builder builder, Intent intent );
    //</editor-fold>

    //<editor-fold desc="Public/Protected Methods">
    /**
     * Вызывается при старте приложения
     */
    public void onCreate() {
        long sleepPeriod = getUpdateSleepPeriod();
        int minHour = getUpdateMinHour();
        int maxHour = getUpdateMaxHour();
        boolean firstLoad = isFirstLoad();

        if ( doLog() ) {
            Log.e(logPrefix, "onCreate isFirstLoad: "
                    + firstLoad
                    +" sleepPeriod:"+sleepPeriod
                    +" minHour:"+minHour
                    +" maxHour:"+maxHour
                    +" specParam:"+___getSpecificUpdateParam() );
        }


        // The specific params and the cleared first-load flag are written in one commit. The first
        // alarm is then placed one sleep period ahead and moved into the allowed hours.
        if( firstLoad ) {
            //сохранить значение что мы уже запустились после установки
            SharedPreferences.Editor editor = getPreferences().edit();
            putSpecificUpdateParams(editor);
            cancelFirstLoad(editor);
            editor.commit();

            if ( doLog() ) {
                Log.e( logPrefix, "onCreate isFirstLoad sleepPeriod:"+sleepPeriod+" minHour:"+minHour+" maxHour:"+maxHour );
            }

            //не спрашиваем сразу
            long onTime = snooseTimeFromNight(System.currentTimeMillis() + sleepPeriod, minHour, maxHour, rnd);

            // настроить alarm
            restartNotify(getNotificationClass(), onTime);
        } else {
            // On later starts, the alarm is re-armed only when the current millisecond count ends
            // in 0, which happens on roughly one start in ten. The new alarm goes 10 minutes ahead
            // and replaces the alarm restartNotify set earlier for the same class.
            long mSec =  System.currentTimeMillis() % 10;
            if ( mSec == 0 ) {
                if ( doLog() ) {
                    Log.e( logPrefix, "onCreate sleepPeriod 10min minHour:"+minHour+" maxHour:"+maxHour );
                }

                //не спрашиваем сразу

                long onTime = snooseTimeFromNight(System.currentTimeMillis() + 10*60*1000L, minHour, maxHour, rnd);

                // настроить alarm
                restartNotify(getNotificationClass(), onTime);
            }
        }

    }

    /**
     * Вызывается из AUpdateNetworkChangeHandler при изменении сети
     */
    public void onReceiveNetwork() {
        int minHour = getUpdateMinHour();
        int maxHour = getUpdateMaxHour();

        if ( doLog() ) {
            Log.e(getLogPrefix(), "AUpdateNetworkChangeHandler.onReceive status:"
                    + NetworkUtil.isNetworkOn(getContext())
                    +" needSnoose:"+needSnooseTimeFromNight(System.currentTimeMillis(), minHour, maxHour)
                    +" isCheckMissed:"+isCheckMissed()
                    +" specParam:"+___getSpecificUpdateParam()
            );
        }

        // Acts only when a check was missed, the network is up and the current hour lies inside
        // the window. The marker is cleared first, so later network changes do nothing until
        // another miss is recorded.
        if ( NetworkUtil.isNetworkOn(getContext())
                && !needSnooseTimeFromNight(System.currentTimeMillis(), minHour, maxHour)
                && isCheckMissed() ) {
            cancelCheckMissed();
            // Example: a range of 60000 gives disp in 0..59999, so the alarm fires 5.5 s to about
            // 65.5 s from now. The abs keeps a negative remainder from pulling the time earlier.
            long disp = Math.abs(rnd.nextInt()%Math.max( 1,getNetworkDispersionRange()));
            long onTime = System.currentTimeMillis() + MIN_TIME_OFFSET + disp;
            if ( doLog() ) {
                Log.e( getLogPrefix(), "restartNotify onTime:" + onTime+"disp:"+disp );
            }
            restartNotify(getNotificationClass(), onTime); //проверяем обновления сразу как сеть появилась
        }
    }

    protected int getIconType() {
        return getPreferences().getInt(KEY_ICON_TYPE, 0 );
    }

    /**
     * Вызывается из AUpdateBootHandler при загрузке телефона
     */
    public void onReceiveBoot() {
        int minHour = getUpdateMinHour();
        int maxHour = getUpdateMaxHour();

        if ( doLog() ) {
            Log.e(getLogPrefix(), "BootHandler.onReceive->restartNotify status:"
                    + NetworkUtil.isNetworkOn(getContext())
                    +" needSnoose:"+needSnooseTimeFromNight(System.currentTimeMillis(), minHour, maxHour)
                    +" isCheckMissed:"+isCheckMissed()
                    +" minHour:"+minHour
                    +" maxHour:"+maxHour
                    +" specParam:"+___getSpecificUpdateParam()
            );
        }
        // A fresh clock-seeded Random shadows the field for this call.
        Random rnd = new Random(System.currentTimeMillis());

        // The default of 0 makes a never-saved time count as past, so a device with no stored
        // alarm is scheduled anew.
        long onTime = loadOnTime(0);

        if ( onTime <= System.currentTimeMillis() ) { //если alarm уже в прошлом - планируем заново, иначе следуем ему
            if ( doLog() ) {
                Log.e( getLogPrefix(), "BootHandler !use prevOnTime" );
            }

            //если сеть есть
            if ( NetworkUtil.isNetworkOn(getContext() )
                    //и сейчас не ночное время
                    && !needSnooseTimeFromNight(System.currentTimeMillis(), minHour, maxHour)
                    ) {
                // The marker is cleared because the near-term alarm armed below takes the place of
                // the missed check.
                if ( isCheckMissed() ) {
                    cancelCheckMissed();
                }
                //то начинаем проверку обновлений с учётом смещения
                long disp = Math.abs(rnd.nextInt()%Math.max( 1,getBootDispersionRange()));
                onTime = System.currentTimeMillis() + MIN_TIME_OFFSET + disp;
                if ( doLog() ) {
                    Log.e(getLogPrefix(), "BootHandler restartNotify onTime:" + onTime+"disp:"+disp);
                }
            } else { //нет сети или ночное время
                // Only the first miss is recorded, so the stored time keeps the earliest missed
                // check.
                if ( !isCheckMissed() ) { //отмечаем пропущенную проверку
                    setCheckMissedOnTime(System.currentTimeMillis());
                }
                // The signed remainder shifts the delay either way. If that drives the delay to
                // zero or below, it is redrawn with a non-negative remainder. Example: a sleep
                // period of 3600000, a range of 7200000 and a remainder of -5000000 give -1400000,
                // so the delay is redrawn as 3600000 plus 0..7199999.
                long deltaByHours = getUpdateSleepPeriod() + (rnd.nextInt() % Math.max( 1, getBootDispersionRange()));
                if ( deltaByHours <= 0 ) {
                    deltaByHours = getUpdateSleepPeriod() + Math.abs(rnd.nextInt()%Math.max( 1,getBootDispersionRange()));
                }
                onTime = System.currentTimeMillis() + deltaByHours;
                onTime = snooseTimeFromNight(onTime, minHour, maxHour, rnd);
            }
        } else {

            // The stored future time goes to restartNotify unchanged, so the schedule set before
            // the reboot is kept.
            if ( doLog() ) {
                Log.e( getLogPrefix(), "BootHandler use prevOnTime" );
            }
        }

        //следовательно настроить опять alarm
        restartNotify(getNotificationClass(), onTime);
    }

    /**
     * Если onTime раньше, чем текущее время + MIN_TIME_OFFSET,
     * возвращает текущее время + MIN_TIME_OFFSET
     *
     * @param onTime
     */
    private long checkTimeForAlreadyPassed(long onTime) {
        long latestOnTime = System.currentTimeMillis() + MIN_TIME_OFFSET;
        // Example: a time two seconds from now is raised to 5.5 s from now. So restartNotify and
        // callAlarmAfter never arm a time earlier than now plus MIN_TIME_OFFSET.
        if ( onTime < latestOnTime ) {
            if ( doLog() ) {
                Log.e( "varr aubh:", "checkTimeForAlreadyPassed c:" + System.currentTimeMillis()
                        + " onTime:" + onTime
                        + "->snoose"
                );
            }
            onTime = latestOnTime;
        }
        return onTime;
    }

    /**
     * Clamps the time, stores it under KEY_ONTIME for onReceiveBoot, and then replaces any alarm
     * for a broadcast to cls.
     */
    public void restartNotify(Class cls, long onTime) {
        onTime = checkTimeForAlreadyPassed(onTime);

        if ( doLog() ) {
            Log.e( "varr aubh:", "restartNotify onTime:" + onTime
                    + " over: "+ ((-System.currentTimeMillis()+onTime)/1000)+"sec ("+((-System.currentTimeMillis()+onTime)/(60*1000))+"min)"
            );
        }

        // Saved before arming, so loadOnTime sees the clamped value.
        saveOnTime(onTime);

        // Acquire a reference to the system Alarm Manager
        AlarmManager  alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getContext(), cls );
        // Request code 0 and FLAG_CANCEL_CURRENT replace a matching existing PendingIntent.
        // callAlarmAfter uses the same request code, so both methods address the same alarm when
        // their Intents match.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        alarmMgr.cancel(alarmIntent);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, onTime, alarmIntent);

    }

    /**
     * Чек нужно ли сдвинуть alarm - если он вне часов [minHour, maxHour]
     *
     * @param curTime
     * @param minHour
     * @param maxHour
     */
    public static boolean needSnooseTimeFromNight( long curTime, int minHour, int maxHour ) {
        // Calendar.getInstance uses the default time zone. Both bounds are inclusive: with 9..21,
        // 21:59 is allowed, but 22:00 and 08:59 are not.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(curTime);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        return hour < minHour || hour > maxHour;
    }

    public long snooseTimeFromNight(long onTime, int minHour, int maxHour, Random rnd) {

        if ( doLog() ) {
            Log.e( "varr aubh:", "snooseTimeFromNight onTime:" + onTime+" minHour: " +minHour+" maxHour:" +maxHour);
        }

        // случайно выбираем кол-во часов с minHour  до maxHour
        int rangeHours = (maxHour - minHour) + 1;

        int deltaHours = 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(onTime);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Before the window, the time moves up to minHour plus 0..rangeHours-1 hours. Example: at
        // 03:40 with 9..21, it moves 6 hours plus 0..12, landing between 09:40 and 21:40 the same
        // day.
        if (hour < minHour) {
            deltaHours = minHour - hour;
            deltaHours += (Math.abs(rnd.nextInt()) % rangeHours);
        } else if (hour > maxHour) {
            deltaHours = maxHour - hour + 24;
            deltaHours -= (Math.abs(rnd.nextInt()) % rangeHours);
        }
        if ( doLog() ) {
            Log.e("varr aubh:", "snooseTimeFromNight by deltaHours:" + deltaHours + " onTime: " + (onTime + deltaHours * 60L * 60L * 1000L));
        }
        // Only whole hours are added, so the minutes and seconds of onTime are kept. A time
        // already inside the window is returned unchanged.
        onTime = onTime + (deltaHours) * 60L * 60L * 1000L;
        return onTime;
    }

    /**
     * Вызывается при срабатывании alarm
     *
     * @param intent
     */
    public void onReceiveAlarm(Intent intent) {
        if ( doLog() ) {
            Log.e(logPrefix, "onReceiveAlarm isNetworkOn;" + NetworkUtil.isNetworkOn(getContext())
                    + " isCheckMissed;" + isCheckMissed()
                    +" specParam:"+___getSpecificUpdateParam()
            );
        }
        Random rnd = new Random(System.currentTimeMillis());

        int minHour = getUpdateMinHour();
        int maxHour = getUpdateMaxHour();
        // The next alarm is armed before any network work, so the cycle continues when the check
        // fails or there is no network.
        long sleepPeriod = getUpdateSleepPeriod();

        // Запланировать alarm для следующего запуска
        callAlarmAfter(intent, snooseTimeFromNight(System.currentTimeMillis() + sleepPeriod, minHour, maxHour, rnd));

        // With no network, the miss time is overwritten on every alarm. onReceiveNetwork later
        // uses the marker to pull the check forward.
        if ( NetworkUtil.isNetworkOn(getContext()) ) {
            //если была пропущенная проверка
            if ( isCheckMissed() ) {
                cancelCheckMissed();
            }
            checkUpdates();

        } else {
            setCheckMissedOnTime(System.currentTimeMillis());
            if ( doLog() ) {
                Log.e(logPrefix, "no network");
            }
        }

    }

    /**
     * Пропущена ли проверка из-за отсутствия сети
     */
    public boolean isCheckMissed() {
        // The presence of the key is the flag, and the stored time is not read back in this class.
        return getPreferences().contains(KEY_MISS_CHECK_ON_TIME);
    }

    /**
     * Отметить, что проверка пропущена
     * @param onTime
     */
    public void setCheckMissedOnTime(long onTime) {
        // commit writes synchronously, so the marker is on disk before the caller goes on.
        getPreferences().edit().putLong(KEY_MISS_CHECK_ON_TIME, onTime).commit();
    }

    /**
     * Снять отметку о пропущенной проверке
     */
    public void cancelCheckMissed() {
        getPreferences().edit().remove( KEY_MISS_CHECK_ON_TIME).commit();
    }

    /**
     * Первый ли это запуск после установки
     */
    public boolean isFirstLoad() {
        // Defaults to true until cancelFirstLoad's value has been committed.
        return getPreferences().getBoolean(KEY_FIRST_LOAD, true);
    }

    /**
     * Отметить, что первый запуск уже был
     * см isFirstLoad()
     *
     * @param editor
     */
    public void cancelFirstLoad(SharedPreferences.Editor editor) {
        // Only stages the value: the caller must commit the editor, as onCreate does.
        editor.putBoolean(KEY_FIRST_LOAD, false);
    }

    public SharedPreferences getPreferences() {
        // Looked up on each call. All keys of this class live in this one private file.
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Запланировать alarm на определенное время - следующий запуск на себя
     *
     * @param intent
     * @param alarmTime
     */
    public void callAlarmAfter(Intent intent, long alarmTime) {

        // Uses the same clamp as restartNotify, but arms the given Intent without cancelling
        // first. It relies on FLAG_CANCEL_CURRENT and on set replacing a matching alarm.
        alarmTime = checkTimeForAlreadyPassed(alarmTime);

        if ( doLog() ) {
            Log.e( logPrefix, "callAlarmAfter onTime:" + alarmTime
                    +" over: " + ((-System.currentTimeMillis()+alarmTime)/1000)+"sec ("+((-System.currentTimeMillis()+alarmTime)/(60*1000))+"min)"
            );
        }

        // Сохраняем следующий запуск, чтобы восстановить после перезагрузки
        getPreferences().edit().putLong(KEY_ONTIME, alarmTime).commit();

        // Запланировать alarm для следующего запуска
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // The system Alarm service will call this when the alarm fires
        PendingIntent pending = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
    }

    /**
     * Сохранить время, на которое запланирован alarm
     *
     * @param onTime
     */
    public void saveOnTime(long onTime) {
        getPreferences().edit().putLong(KEY_ONTIME, onTime).commit();
    }

    /**
     * Загрузить время, на которое запланирован alarm
     */
    public long loadOnTime(long defaultTime) {
        // onReceiveBoot passes 0 as the default, so a missing value counts as a time in the past.
        return getPreferences().getLong(KEY_ONTIME, defaultTime);
    }

    private void checkUpdates() {
        if ( doLog() ) {
            Log.e(logPrefix, "checkUpdates");
        }
        // The callback may call this method again, so a single alarm can issue one request per
        // server tried.
        RestProvider.getInstance().callRestRequest(getRestCmd(), getCheckUpdateCallback());
    }

    /**
     * Колбэк проверки обновлений: при ошибке переключается на следующий сервер,
     * иначе передаёт ответ в doReceiveUpdateData
     */
    public RestCallback getCheckUpdateCallback(){
        return new RestCallback(){
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute( String response ) {
                if ( doLog() ) {
                    Log.e( logPrefix, "postExecute response:" + response );
                }
                // A null response counts as failure: the current server is marked down and the
                // next one is tried. When no next server is chosen, clearUnavailableServers is
                // called and this round ends without data.
                if ( response == null ) { //ошибка
                    ServerChooser sc = getServerChooser();
                    sc.markCurrentServerAsUnavailable();
                    if ( sc.choseNextServer() ) { //если можно перейти на следующий сервер
                        checkUpdates();
                    } else {
                        sc.clearUnavailableServers( true );
                    }
                } else {
                    doReceiveUpdateData( response );
                }
            }

            @Override
            public String inExecute() {
                return null;
            }

            @Override
            public void cancelExecute() {
            }
        };
    }

    /**
     * Было ли приложение уже нотифицировано этим приложением (по настройкам)
     * или другим (по общему файлу в SHARED_FOLDER)
     */
    public boolean isAppAlreadyNotifiedByThisOrAnotherApp(String packageId) {
        boolean result = false;
        SharedPreferences pref = getPreferences();

        // A local preference entry alone answers true, without touching external storage.
        if ( pref.getString(KEY_PREFIX_NOTIFIED_APP + packageId, null) != null ) {
            result = true;
        } else {
            try {
                File dir = new File(Environment.getExternalStorageDirectory(), SHARED_FOLDER);
                File file = new File(dir, getSharedUpdateFileName());
                // A missing shared file means that no app has recorded the package.
                if (!file.exists()) {
                    result = false;
                } else {
                    String upContent = null;
                    try {
                        upContent = FileUtils.readFileToString(file);
                        if (doLog()) {
                            Log.e(logPrefix, "aanbtoaa upContent:" + upContent);
                        }
                        ShUp shUp = new Gson().fromJson(upContent, ShUp.class);
                        if (doLog()) {
                            Log.e(logPrefix, "aanbtoaa shUp:" + shUp);
                        }
                        // True when the package is a key in the ShUp map, whichever app wrote it.
                        result = shUp.getUp().containsKey(packageId);
                    } catch (Exception e) {
                        Log.e(logPrefix, "cannot check2 is aanbtoaa e:" + e);
                        // Unreadable or malformed content, or a null map, answers false, which
                        // lets a notification go ahead.
                        result = false;
                    }
                }
            } catch (Exception e) {
                Log.e(logPrefix, "cannot check is aanbtoaa e:" + e);
                // A failure outside the file read, such as resolving the external directory,
                // answers true, so no notification is attempted.
                result = true;
            }
        }
        return result;
    }

    private void saveAppAsNotified(String packageId){
        SharedPreferences.Editor editor = getPreferences().edit();

        // The value is the current time in milliseconds, stored as a string. Only the key's
        // presence is checked later.
        editor.putString( KEY_PREFIX_NOTIFIED_APP + packageId, ""+System.currentTimeMillis());

        editor.commit();
    }

    public boolean markAppAsNotified(String packageId){
        boolean result = false;
        File dir = new File(Environment.getExternalStorageDirectory(), AUpdateSystem.SHARED_FOLDER);

        try {
            Gson gson = new Gson();
            //tworzu jezeli go jescze net (naprimer pri pervom razu)
            dir.mkdirs();
            File file = new File( dir, getSharedUpdateFileName() );
            boolean created = false;
            // A new file is seeded with an empty ShUp so that the read below can parse it. A
            // failed create returns false at once.
            if ( !file.exists() ) {
                if (doLog()) {
                    Log.e(logPrefix, "maan !file.exists()->create and fill");
                }
                created = file.createNewFile();
                if (!created) {
                    return false;
                } else {
                    FileUtils.writeStringToFile( file, gson.toJson( new ShUp () ) );
                }
            }
            // Read-modify-write. The entry's value is this app's package id, an underscore, and
            // the current time in milliseconds. Existing entries from other apps are kept.
            ShUp shUp = gson.fromJson( FileUtils.readFileToString(file), ShUp.class );
            shUp.getUp().put( packageId, getThisAppPackageId() +"_" +System.currentTimeMillis());
            FileUtils.writeStringToFile( file, gson.toJson(shUp) );
            // Reached only after the file has been written. Any IO or parse failure leaves the
            // result false.
            result = true;
        } catch ( Exception e ) {
            Log.e( logPrefix, "cannot maan e:"+e );
        }
        return result;
    }

    public boolean tryToNotifyNV( String packageId ) {
        boolean result = false;

        // Both the local and the shared record block a repeat, so the check runs before anything
        // is written.
        if ( isAppAlreadyNotifiedByThisOrAnotherApp( packageId ) ) {
            if( doLog() ) {
                Log.e( logPrefix, "tryToNotifyNV isAppAlreadyNotifiedByThisOrAnotherApp packageId:"+ packageId);
            }
        } else {
            // The local mark is saved before the install check, so each package is handled once
            // per app, even when it is installed or the shared write fails.
            saveAppAsNotified(packageId);
            // Notifies only for packages that are not installed, and only after the shared file
            // records the package. The method returns true only when the notification was posted.
            if ( !isAppInstalled(packageId) ) {
                if( !markAppAsNotified( packageId ) ) {
                    if ( doLog() ) {
                        Log.e( logPrefix, "tryToNotifyNV !markAppAsNotified packageId:"+ packageId);
                    }
                    //тоесть если неудалось маркнуть как нотифицированное
                } else {
                    callNotificationNV();
                    result = true;
                }
            }
        }

        return result;
    }

    public void callNotification() {
        Intent intent = new Intent( getContext(), getActivityClass());
        intent.putExtra(INTENT_EXTRA_PARAM_AC_START_TYPE, INTENT_EXTRA_VALUE_AC_START_TYPE_NOTIFICATION);
        intent.putExtra(INTENT_EXTRA_PARAM_ICON_TYPE, getIconType());

        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

        // The subclass fills the content first. The content intent is attached afterwards, so it
        // replaces any content intent set in fillNotification.
        fillNotification(builder, intent);

        // The notification id doubles as the request code. FLAG_CANCEL_CURRENT replaces the extras
        // of an earlier PendingIntent with the same id.
        PendingIntent pi = PendingIntent.getActivity( getContext(), getNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT );
        builder.setContentIntent(pi);

        // Build notification
        Notification noti = builder.getNotification();
        // hide the notification after it's selected
        noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        // Reusing the id replaces this notification if it is still shown. FLAG_INSISTENT repeats
        // its sound until the user responds.
        mNotificationManager.notify(getNotificationId(), noti);
    }

    public void callNotificationNV() {
        Intent intent = new Intent( getContext(), getActivityClass());
        // Same steps as callNotification, but with start type 102, fillNotificationNV and the NV
        // id. When the two ids differ, both notifications can be shown together.
        intent.putExtra(INTENT_EXTRA_PARAM_AC_START_TYPE, INTENT_EXTRA_VALUE_AC_START_TYPE_NOTIFICATION_NV);
        intent.putExtra(INTENT_EXTRA_PARAM_ICON_TYPE, getIconType());

        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

        fillNotificationNV(builder, intent);

        PendingIntent pi = PendingIntent.getActivity( getContext(), getNotificationNVId(), intent, PendingIntent.FLAG_CANCEL_CURRENT );
        builder.setContentIntent(pi);

        // Build notification
        Notification noti = builder.getNotification();
        // hide the notification after it's selected
        noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        // Reusing the NV id replaces an earlier NV notification if it is still shown.
        mNotificationManager.notify(getNotificationNVId(), noti);
    }
    //</editor-fold>

}
