/*
 * Restarts Sincronizzazione whenever a broadcast reaches this receiver.
 */
package it.bravalor.fit_sicim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

// Receives the service's "YouWillNeverKillMe" and starts Sincronizzazione again.
public class RiavvioSincronizzazione extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // From Android 8 onward a service started this way must call startForeground soon after it
        // starts. On older versions ContextCompat falls back to a plain startService.
        ContextCompat.startForegroundService(context, new Intent(context, Sincronizzazione.class));
    }
}
