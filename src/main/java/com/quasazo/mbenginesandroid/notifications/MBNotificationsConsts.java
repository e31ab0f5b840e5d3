package com.quasazo.mbenginesandroid.notifications;

/**
 * Holds keys for various data passing.
 */
public class MBNotificationsConsts {

    //Constants for cancelling all notifications & corresponding alarms
    public static final String LN_IS_CANCEL_ALL = "ln_is_cancel_all";
    public static final String LN_TOTAL_COUNT = "ln_total_count";

    //constants for Alarm manager which schedules notifications
    public static final String LN_TIME_DELAY = "ln_time_delay";
    /**
     * The receiver and the cancel loop both depend on this exact action string matching.
     */
    public static final String LN_ALARM_ACTION = "com.quasazo.mbenginesandroid.LN_ALARM_ACTION";
    public static final String LN_TITLE = "ln_title";
    public static final String LN_CONTENT = "ln_content";
    public static final String LN_CLASS = "ln_class";
    /**
     * Carries a single int id despite the plural name.
     */
    public static final String LN_REQUEST_IDS = "ln_request_ids";
    public static final String LN_IS_RTL = "ln_is_rtl";
    /**
     * Name passed to IntentService, used for its worker thread.
     */
    public static final String LN_Service_Name = "BBBearIntentService";
}
