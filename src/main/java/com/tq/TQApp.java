/*
 * Sets up the app's data layer and market-data models at startup, hands them out through getters,
 * and watches activities starting and stopping to decide when to drop and restore the server
 * connection. onCreate starts the IData before giving it to each model. The lifecycle callbacks
 * count started activities. When the count reaches zero a background timer is armed. When the
 * first activity starts again after that timer has fired, or after more than maxDataCheckSeconds
 * without an update, a delayed task logs off through userStopAndLogoff, and a later return to the
 * foreground then calls iui.login(). It also converts strings between Big5 and GB encodings using
 * tables loaded at startup.
 */
package com.tq;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import data.IData;
import data.TQData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import misc.IApp;
import misc.IUI;
import misc.TQBig5ToGB;
import misc.TQGB2Big5;
import misc.TQMisc;

import model.AlertModel;
import model.ChartModel;
import model.ForexModel;
import model.FutureModel;
import model.IndexModel;
import model.MonitorModel;
import model.NewsModel;
import model.OptionModel;
import model.PortfolioModel;
import model.QuoteModel;
import model.RankModel;
import model.SearchModel;
import model.TeletextModel;

public class TQApp extends Application implements IApp {

    /**
     * log tag
     */
    public static String LOG_TAG = "TQApp";

    public static final String ACTION_LANG = "com.tq.lang";

    /**
     * IData
     */
    private IData idata;

    private TQBig5ToGB big5ToGB = null;
    private TQGB2Big5 gb2Big5 = null;

    /**
     * IUI
     */
    private IUI iui;


    /**
     * all models
     */
    TeletextModel teleModel;
    RankModel rankModel;
    FutureModel futureModel;
    IndexModel indexModel;
    ForexModel forexModel;
    MonitorModel monitorModel;
    PortfolioModel portModel;
    NewsModel newsModel;
    ChartModel chartModel;
    OptionModel optionModel;
    QuoteModel quoteModel;
    AlertModel alertModel;
    SearchModel searchModel;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored statically before anything else so that getContext and getMyPackageName work from
        // static callers.
        context = getApplicationContext();
        closeAndroidPDialog();
        TQMisc.setIApp(this);
        //add activity state watcher
        this.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        //data
        idata = new TQData(this, this);
        // The IData interface requires start() to be called in onCreate, and every model built
        // below keeps this started instance.
        idata.start();
        //model
        teleModel = new TeletextModel(idata);
        rankModel = new RankModel(idata);
        futureModel = new FutureModel(idata);
        indexModel = new IndexModel(idata);
        forexModel = new ForexModel(this, idata);
        monitorModel = new MonitorModel(this, idata);
        portModel = new PortfolioModel(this, idata);
        newsModel = new NewsModel(this, idata);
        chartModel = new ChartModel(idata, this);
        optionModel = new OptionModel(idata);
        quoteModel = new QuoteModel(this, idata);
        alertModel = new AlertModel(this, idata);
        searchModel = new SearchModel(this);

        /**
         * new TQBig5ToGB() is prepared to change Big5 encoding to GB encoding
         * parameters: context
         */
        big5ToGB = new TQBig5ToGB();
        // big5ToGB(byte[], int, int) relies on the table read here, so any conversion before
        // onCreate finishes would find it unloaded.
        big5ToGB.readConvertedTbl(this);
        gb2Big5 = TQGB2Big5.getInstance(this);

        // Sets the baseline for the interval that onActivityStarted compares against
        // maxDataCheckSeconds.
        TQMisc.setLastUpdateTime();

    }

    /**
     * Looks up this app's own PackageInfo and returns its package name, falling back to the
     * literal "com.tq" when the lookup throws NameNotFoundException.
     */
    public static String getMyPackageName() {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null)
            return info.packageName;
        return "com.tq";
    }


    public static Context getContext() {
        return context;
    }


    /**
     * Uses reflection to fetch the current ActivityThread and set its mHiddenApiWarningShown field
     * to true; the first block only makes a PackageParser$Package constructor accessible. Each
     * block catches its own exception, so a failure in the first still lets the second run.
     */
    private static void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * check if the app is running backgound
     */
    private boolean isRunInBackground = true;

    /**
     * time limits for data and background checks
     */
    public static final long maxDataCheckSeconds = 60;
    /**
     * Works out to a 180000 ms delay for BackgroundCheckTask.
     */
    public static final long backCheckSeconds = 3 * 60;
    /**
     * Works out to a 500 ms delay for DelayLoginTask.
     */
    float delayLogoffSeconds = (float) 0.5;

    /**
     * isUserDisconnected blocks auto-login, isNoDataDisconnected is set only by userStopAndLogoff
     * and marks a logoff that may be undone, and backgroundTimerOut records that the app stayed in
     * the background for backCheckSeconds.
     */
    boolean isUserDisconnected = false, isNoDataDisconnected = false, backgroundTimerOut = false;
    Timer delayLogoffTimer, backgroundTimer;

    /**
     * user choice, setting IsUserDisconnected true or false
     *
     * @param isDisconnect
     */
    public void setIsUserDisconnected(boolean isDisconnect) {
        isUserDisconnected = isDisconnect;
    }

    /**
     * before authentication,  reset
     */

    public void setActivityLogining() {
        // Cancels any pending delayed logoff so that a login already under way is not torn down
        // 500 ms later.
        if (delayLogoffTimer != null)
            delayLogoffTimer.cancel();
    }

    /**
     * receive IOStarted, so  reset
     */
    public void setIOStart() {
        // Clearing the flag stops the next foreground start from calling login again, and
        // refreshing the update time resets the stale-data interval.
        isNoDataDisconnected = false;
        TQMisc.setLastUpdateTime();
        if (delayLogoffTimer != null)
            delayLogoffTimer.cancel();
    }

    /**
     * Moving between two activities keeps this at least 1, because the new activity starts before
     * the old one stops, so only a real return from the background brings it from 0 to 1.
     */
    private int activityCount = 0;//count of started activities

    //only care about the start and stop, the resume and pause not need care
    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;
            if (activityCount > 0) {
                // Milliseconds since the last recorded update; this check only matters on the
                // transition to one started activity.
                long activityInterval = (System.currentTimeMillis() - TQMisc.getLastUpdateTime());
                if (backgroundTimer != null)
                    backgroundTimer.cancel();

                // Example: the app returns to the foreground with the last update 90 s old, so
                // 90000 > 60000 and a logoff is scheduled, unless brokenType is still BROKEN_INIT.
                if (activityCount == 1 && (backgroundTimerOut || activityInterval > (maxDataCheckSeconds * 1000))) {
                    if (TQMisc.brokenType != TQMisc.BROKEN_INIT) {
                        //drop line, if broken because of didn't receive data
                        delayLogoffTimer = new Timer();
                        // Cleared so the login branch below cannot fire during this same start;
                        // the scheduled task sets it to true again once the logoff has happened.
                        isNoDataDisconnected = false;
                        delayLogoffTimer.schedule(new DelayLoginTask(), (long) (delayLogoffSeconds * 1000));
                    }
                }
                /**
                 * check auto login, calling iui.login()
                 */
                if (isRunInBackground && isNoDataDisconnected
                        && !isUserDisconnected) {
                    // Runs only on a return from the background after a no-data logoff that the
                    // user did not choose.
                    iui.login();
                    isNoDataDisconnected = false;
                }
                isRunInBackground = false;
            }
        }

        // Runs on the Timer's own thread and cancels that timer after logging off, so the thread
        // ends.
        class DelayLoginTask extends TimerTask {
            @Override
            public void run() {
                // time out, disconnect
                userStopAndLogoff();
                delayLogoffTimer.cancel();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When the last started activity stops, the app counts as backgrounded and the
            // 3-minute check is armed. It is cancelled again by the next onActivityStarted.
            activityCount--;
            if (0 == activityCount) {
                //in background
                isRunInBackground = true;
                backgroundTimer = new Timer();
                backgroundTimerOut = false;
                backgroundTimer.schedule(new BackgroundCheckTask(), backCheckSeconds * 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        // Only sets the flag; the logoff decision waits until the next onActivityStarted.
        class BackgroundCheckTask extends TimerTask {
            @Override
            public void run() {
                backgroundTimerOut = true;
                backgroundTimer.cancel();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private void userStopAndLogoff() {
        // Does nothing while a connection attempt is in progress. It keeps a BROKEN_USER_LOGOUT
        // reason rather than overwriting it with BROKEN_BACK_DISC, then resets the model flags and
        // logs off.
        if (TQMisc.getLogonFlag() != TQMisc.STATE_CONNECTING) {
            isNoDataDisconnected = true;
            if (TQMisc.brokenType != TQMisc.BROKEN_USER_LOGOUT)
                TQMisc.brokenType = TQMisc.BROKEN_BACK_DISC;
            TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
            stopAll();
            idata.logoff();
        }
    }

    /**
     * when local language changed, update these parameters
     */
    public void processLang() {
        // Only these three models are told about the language change.
        teleModel.updateLang();
        newsModel.updateLang();
        rankModel.updateLang();
    }

    /**
     * when phone's time zone changed, update these parameters
     */
    public void onTimeZoneChanged() {
        // Resets the chart model's requested flag and empties histAddedSymspanHash.
        chartModel.setRequested(false);
        chartModel.histAddedSymspanHash.clear();
    }

    /**
     * when disconnect, clear all service
     */
    public void stopAll() {
        // Only resets flags; unregistering listeners and clearing last values happen in
        // destroy().
        teleModel.setIsHSIRequested(false);
        teleModel.setSymRequested(false);
        futureModel.setIsRequested(false);
        chartModel.setRequested(false);
        indexModel.setIsRequested(false);
        forexModel.setIsRequested(false);
        monitorModel.setIsRequested(false);
        portModel.setIsRequested(false);
        optionModel.setIsRequested(false);
        newsModel.setRegisterNews(false);

    }

    /**
     * Unlike stopAll, this clears last values and unregisters listeners, and it stops news only
     * when news is currently registered.
     */
    public void destroy() {
        teleModel.clearLast(true);
        futureModel.clearLast();
        chartModel.clearLast();
        indexModel.unRegisterAll();
        forexModel.unRegisterAll();
        monitorModel.unRegisterAll();
        portModel.unRegisterAll();
        optionModel.unRegisterAll();

        if (newsModel.isRegisterNews()) {
            newsModel.stopNews();
        }
    }

    public byte[] big5ToGB(byte[] srcByte, int offset, int len) {
        return big5ToGB.big5ToGB(srcByte, offset, len);
    }

    /**
     * Encodes the string as Big5, converts the bytes through the loaded table and decodes them as
     * GB2312. Any exception is logged and the input is returned unchanged.
     */
    public String big5ToGB(String name) {
        try {
            byte[] tmpBuf = name.getBytes("Big5");
            tmpBuf = big5ToGB(tmpBuf, 0, tmpBuf.length);

            return new String(tmpBuf, "GB2312");
        } catch (Exception e) {
            TQMisc.debugEx("big5ToGB" + name + e.toString());
            return name;
        }
    }

    /**
     * On any exception this returns an empty string, unlike big5ToGB, which returns its input.
     */
    public String gbToBig5(String src) {
        try {
            byte[] tmpBuf = gb2Big5.gb2big5(src);

            return new String(tmpBuf, "Big5");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * get iData, set iUI
     */
    public IData getIData() {
        return idata;
    }

    /**
     * onActivityStarted calls iui.login() through this reference when it auto-logs-in.
     */
    public void setIUI(IUI iui) {
        this.iui = iui;
    }

    @Override
    public IUI getIUI() {
        return iui;
    }


    /**
     * get all models
     */


    public TeletextModel getTeleModel() {
        return teleModel;
    }

    public RankModel getRankModel() {
        return rankModel;
    }

    public FutureModel getFutureModel() {
        return futureModel;
    }

    public IndexModel getIndexModel() {
        return indexModel;
    }

    public ForexModel getForexModel() {
        return forexModel;
    }

    public MonitorModel getMonitorModel() {
        return monitorModel;
    }

    public PortfolioModel getPortfolioModel() {
        return portModel;
    }

    public NewsModel getNewsModel() {
        return newsModel;
    }

    public ChartModel getChartModel() {
        return chartModel;
    }

    public OptionModel getOptionModel() {
        return optionModel;
    }

    public QuoteModel getQuoteModel() {
        return quoteModel;
    }

    public AlertModel getAlertModel() {
        return alertModel;
    }

    public SearchModel getSearchModel() {
        return searchModel;
    }
}
