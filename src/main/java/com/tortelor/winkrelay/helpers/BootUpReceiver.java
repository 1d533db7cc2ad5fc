/*
 * On any broadcast it receives, logs the boot and starts each app service that is not already
 * running through Utilities.startServices.
 */
package com.tortelor.winkrelay.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i("Device has booted up. Starting services...");
        Utilities utilities = new Utilities(context);
        utilities.startServices();
    }
}
