/*
 * Shows a support dialog with three choices: call support, email support, or close. The email
 * option builds a message body with the phone model, Android SDK level and app version, and it
 * adds the heart-rate device's name and serial from the arguments bundle when a Bluetooth device
 * is currently connected. The chooser is launched from the activity passed in, while the dialer is
 * started from the dialog's own context.
 */
package com.dranodex.scosche.rhythmsync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ContactUsDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Bundle arguments;

    /**
     * When BluetoothHelper reports a connected device, arguments must be non-null and should hold
     * "deviceName" and "serialNumber"; otherwise those lines read "null".
     */
    public ContactUsDialog(Context context, Activity activity, Bundle arguments) {
        super(context);
        this.activity = activity;
        this.arguments = arguments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_dialog_layout);

        TextView phoneSupportButton = findViewById(R.id.phoneSupportButton);
        phoneSupportButton.setOnClickListener(this);

        TextView emailSupportButton = findViewById(R.id.emailSupportButton);
        emailSupportButton.setOnClickListener(this);

        TextView cancelButton = findViewById(R.id.contactUsCancelButton);
        cancelButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.phoneSupportButton): {

                // ACTION_DIAL only fills in the number in the dialer; the user still has to place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:1-800-555-0100"));
                getContext().startActivity(intent);
            }
            break;
            case (R.id.emailSupportButton): {

                // The sendto intent gets a mailto URI below, so the chooser is limited to apps
                // that handle mailto links.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("plain/text");
                int sdkVersion = Build.VERSION.SDK_INT;
                System.out.println("sdk version: " + sdkVersion);
                String manufacturer = Build.MANUFACTURER;
                System.out.println("manufacturer: " + manufacturer);
                String model = Build.MODEL;
                System.out.println("model: " + model);
                String baseOS = Build.VERSION.BASE_OS;
                System.out.println("base os: " + baseOS);
                // If the package lookup fails, the App Version line in the email is left without a
                // value.
                String versionName = "";
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    versionName = pInfo.versionName;
                    System.out.println("version is: " + versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The body opens with blank lines and a separator, leaving room for the user's
                // message above the device details; lines end with CRLF.
                String emailBody = "\r\n\r\n-----\r\nDevice: " + Build.MODEL + "\r\nOS: " + Build.VERSION.SDK_INT + "\r\nApp Version: " + versionName + "\r\n";

                System.out.println("current connected device: " + BluetoothHelper.getCurrentConnectedDevice());
                // The device section depends only on BluetoothHelper's connection state; the name
                // and serial come from the bundle, not from the connected device.
                if (BluetoothHelper.getCurrentConnectedDevice() != null) {

                    emailBody += "\r\nDevice Information:\r\n";
                    emailBody += "Name: " + arguments.getString("deviceName") + "\r\n";
                    emailBody += "Serial: " + arguments.getString("serialNumber");
                }

                // Subject and body are URI-encoded so spaces and line breaks survive inside the
                // mailto query.
                Uri uri = Uri.parse("mailto:support@vendor.example?subject=" + Uri.encode("Help with my Heart Rate Monitor") + "&body=" + Uri.encode(emailBody));
                intent.setData(uri);
                // The chooser lets the user pick an email app, and it is started from the stored
                // activity.
                activity.startActivity(Intent.createChooser(intent, "Send email"));
            }
            break;
            case (R.id.contactUsCancelButton): {
                dismiss();
            }
            break;

        }
    }
}
