/*
 * Counts calls with two boolean flags in the private "check" preferences file, so the count
 * survives app restarts until app data is cleared.
 */
package com.dravatia;

import android.content.Context;
import android.widget.Toast;

public class LaunchChecker {

    // The first two calls only set flags; every later call shows the toast.
    public static void runLaunchCheck(Context context) {
        if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_and", false)) {
            // "checked_ram" is checked only after "checked_and" is set, so the flags always get
            // set in that order.
            if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_ram", false)) {
                Toast.makeText(context,
                        "Скачано с www.downloads.example.",
                        Toast.LENGTH_LONG).show();
            } else {
                // apply() saves in the background, but a call right after already sees the new
                // value.
                context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).apply();
            }
        } else {
            context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).apply();
        }
    }
}
