/*
 * Plugin subclass that sets its inherited logger's level, then runs the base initialization with
 * both contexts.
 */
package com.evtetec.mobilenetworks.plugins;

import android.app.Activity;
import android.app.Application;

import com.evtetec.mobilenetworks.utils.Plugin;

public class SamplePlugin extends Plugin {

    @Override
    public void init(Application context, Activity findByIdContext) {
        // Setting the level before calling super.init means it is already in effect while base
        // initialization runs.
        mLogger.setLogLevel(15);
        super.init(context, findByIdContext);
    }
}
