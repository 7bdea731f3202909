/*
 * Application class that turns on crash reporting when the process starts.
 */
package com.brisaria.kelloggs.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are posted as form data to the configured server with the listed fields. A toast
 * with crash_toast_text is shown first, and the force-close dialog is dismissed after the toast.
 */
@ReportsCrashes(formUri = "https://app-server.example/appserver/index?action=sendCrashInfo"
        , mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        reportType = HttpSender.Type.FORM,
        httpMethod = HttpSender.Method.POST, formKey = "", forceCloseDialogAfterToast = true,
        customReportContent = {ReportField.BRAND, ReportField.PHONE_MODEL, ReportField.APP_VERSION_NAME,ReportField.ANDROID_VERSION, ReportField.PACKAGE_NAME,
                ReportField.REPORT_ID, ReportField.BUILD, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.DEVICE_FEATURES, ReportField.USER_CRASH_DATE,
                ReportField.DEVICE_ID, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.CUSTOM_DATA})

public class ApplicateApp extends Application {

    @Override
    public void onCreate() {
        // Initialising before super.onCreate installs the reporter before the rest of startup
        // runs.
        ACRA.init(this);
        super.onCreate();
    }

}
