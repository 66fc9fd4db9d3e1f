package com.melvitra.ovchip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvitra.ovchip.UpdateService;

/**
 * Receives the background update alarm that OnRegisterReceiver arms, and starts the update.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UpdateService.class));
    }
}
