package com.dranodex.scosche.rhythmsync;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DFU service from the Nordic library. This subclass only turns on verbose logging and sets which
 * activity the progress notification opens.
 */
public class DfuService extends DfuBaseService
{


    @Override
    protected boolean isDebug()
    {
        // Here return true if you want the service to print more logs
        return true;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        System.out.println("1111getNotificationTarget");
        // Activity opened when the DFU notification is tapped
        return NotificationActivity.class;
    }
}
