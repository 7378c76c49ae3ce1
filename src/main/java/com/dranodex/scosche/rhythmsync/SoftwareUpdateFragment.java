/*
 * Reads the connected monitor's revisions from BluetoothHelper, picks the firmware package bundled
 * for its model as a raw resource, and compares the version in that resource's name with the
 * monitor's. The DFU progress listener is registered when the view is created and unregistered
 * when it is destroyed. Its callbacks drive the status text and progress bar until completion
 * swaps in SoftwareUpdateStatusFragment. startUpdate needs a connected device whose model has a
 * package; otherwise nothing is sent.
 */
package com.dranodex.scosche.rhythmsync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Shows the connected monitor's firmware and software versions and whether the package bundled
 * for its model is newer; Update sends that package with Nordic's DFU service. With the argument
 * START_UPDATE (a monitor found in DFU mode) the update starts at once.
 */
public class SoftwareUpdateFragment extends Fragment {

    /**
     * Boolean argument key; when true, onCreateView starts the update right after the versions are
     * shown.
     */
    static final String START_UPDATE = "startUpdate";

    private View view;
    private BluetoothHelper bluetoothHelper;

    /**
     * Every callback except completion goes to showStatus; completion replaces this fragment in
     * flContent.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            showStatus(getString(R.string.startingFirmwareUpdate_label), 0);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            showStatus(getString(R.string.update_label) + " " + percent + "%", percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.flContent, new SoftwareUpdateStatusFragment()).commit();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // The library's message is appended to the failure label, and the bar returns to zero.
            showStatus(getString(R.string.firmwareUpdateFailed_label) + " " + message, 0);
        }
    };

    public SoftwareUpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_software_update, container, false);
        bluetoothHelper = ((ScanActivity) getActivity()).getBluetoothHelper();
        // Paired with the unregister in onDestroyView, so a recreated view does not leave a second
        // listener updating an old layout.
        DfuServiceListenerHelper.registerProgressListener(getContext(), progressListener);
        view.findViewById(R.id.updateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
        showVersions();
        // Runs after showVersions, so the labels are already filled when the status text starts
        // changing.
        if (getArguments() != null && getArguments().getBoolean(START_UPDATE)) {
            startUpdate();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), progressListener);
    }

    /** The package bundled for a model (its DFU-mode model alike), or 0 when there is none. */
    static int packageFor(BluetoothHelper.DeviceModel model) {
        // A DFU-mode model gets the same package as its normal model, so a monitor found in DFU
        // mode can still be sent the matching package.
        switch (model) {
            case RHYTHM_24:
            case RHYTHM_24_DFU:
                return R.raw.scosche_application_app_boot_pkg_v416;
            case RHYTHM_19:
            case RHYTHM_19_DFU:
                return R.raw.rhythm_plus_340;
            case RHYTHM_E:
            case RHYTHM_E_DFU:
                return R.raw.rhythme_application_app_boot_pkg_v123;
            default:
                return 0;
        }
    }

    /** The version a bundled package carries in its name: ..._v416 is 4.16, ..._340 is 3.40. */
    static String packageVersion(String resourceName) {
        // The greedy .* strips everything up to the last non-digit and keeps the trailing digits.
        // rhythme_application_app_boot_pkg_v123 gives 123, and the first digit becomes the major
        // version, so 1.23.
        String digits = resourceName.replaceAll(".*\\D", "");
        return digits.substring(0, 1) + "." + digits.substring(1);
    }

    /** Whether version a is newer than b, comparing their dot-separated numbers. */
    static boolean isNewer(String a, String b) {
        String[] as = a.trim().split("\\."), bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // Letters are dropped within each part, and a missing part counts as 0. 4.16 against
            // 4.9 compares 16 with 9 and returns true, while 4.1 against 4.1.0 finds no difference
            // and returns false.
            int x = i < as.length ? Integer.parseInt(as[i].replaceAll("\\D", "")) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].replaceAll("\\D", "")) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    void showVersions() {
        BluetoothContent.BluetoothItem device = bluetoothHelper.getConnectedDevice();
        String firmware = bluetoothHelper.getFirmwareRevision();
        String software = bluetoothHelper.getSoftwareRevision();
        ((TextView) view.findViewById(R.id.firmwareVersion)).setText(firmware == null ? "" : firmware);
        ((TextView) view.findViewById(R.id.softwareVersion)).setText(software == null ? "" : software);
        int bundled = device == null ? 0 : packageFor(device.deviceModel);
        // a Rhythm+ reports only its firmware revision
        String current = device != null && device.deviceModel == BluetoothHelper.DeviceModel.RHYTHM_19 ? firmware : software;
        String bundledVersion = bundled == 0 ? null : packageVersion(getResources().getResourceEntryName(bundled));
        // With no package for the model or no reported version, no newer version is offered.
        boolean newer = bundledVersion != null && current != null && isNewer(bundledVersion, current);
        TextView newVersion = view.findViewById(R.id.newVersionAvailable);
        newVersion.setText(newer ? getString(R.string.updateSoftware_label) + " " + bundledVersion : "");
        // The button is also enabled for a monitor in DFU mode, whatever the version comparison
        // says.
        view.findViewById(R.id.updateButton).setEnabled(newer || bluetoothHelper.isDfuDevice());
    }

    private void startUpdate() {
        BluetoothContent.BluetoothItem device = bluetoothHelper.getConnectedDevice();
        int bundled = packageFor(device.deviceModel);
        // A model with no bundled package leaves the screen unchanged: no status is shown and the
        // DFU service is not started.
        if (bundled == 0) {
            return;
        }
        showStatus(getString(R.string.startingFirmwareUpdate_label), 0);
        // The target is addressed by its Bluetooth address, setKeepBond(false) tells the DFU
        // library not to keep the bond, and the zip is passed as the raw resource id.
        new DfuServiceInitiator(device.device.getAddress())
                .setDeviceName(device.device.getName())
                .setKeepBond(false)
                .setZip(bundled)
                .start(getContext(), DfuService.class);
    }

    private void showStatus(String status, int percent) {
        // Status updates that come while no layout is inflated are dropped.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.statusText)).setText(status);
        ((ProgressBar) view.findViewById(R.id.firmwareUpdateProgressBar)).setProgress(percent);
    }
}
