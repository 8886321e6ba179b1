/*
 * Supplies the widget list's row factory. Each time the system asks for one, it also starts
 * DorteNexService for the first saved stop (index 0), in the foreground on Android O and later.
 */
package com.pelrera.dortenex.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@SuppressWarnings("CatchMayIgnoreException")
public class WidgetService extends RemoteViewsService {
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intent intentService = new Intent(this, DorteNexService.class);
        intentService.putExtra("index_mb", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the foreground start throws, the error is printed and the factory is still
            // returned.
            try{
                startForegroundService(intentService);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            startService(intentService);
        }
        return new DorteNexRemoteViewsFactory(this);
    }
}
