package com.briridor.virtuososdk.service;

import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * This helper runnable handles all the preliminary work upon a request for a device wipe.
 */
class DeviceWipeRunnable implements Runnable {

    final private VirtuosoService service;
    final private Bundle extras;

    DeviceWipeRunnable(VirtuosoService service, Bundle extras) {
        this.service = service;
        this.extras = extras;
    }

    /**
     * On a failed unregistration nothing is wiped. Otherwise assets are deleted first, then both
     * settings stores and the cell quota are reset, and clients are told only after all of that.
     */
    @Override
    public void run() {

        // Selects whose settings are reset. Bundle.getString gives null when the extra is absent.
        final String packageName = extras.getString("com.briridor.virtuososdk.client.pckg");
        // determine if this is a remote kill message or not
        final boolean isBackplaneKill = extras.getBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote");

        // did we fail during an unregistration?
        if(extras.getBoolean("did_fail", false)) {
            // unregistration failed on the server so broadcast this back to clients, unless it was a remote kill
            if(!isBackplaneKill) {
                // The received extras are forwarded, so clients get did_fail set to true.
                final String unregisterBroadcastIntent = service.authority+"."+ "virtuoso.intent.action.DEVICE_UNREGISTRATION";
                CommonUtil.Broadcasts.sendBroadcast(unregisterBroadcastIntent, extras, VirtuosoContentBox.ClientMessageReceiver.class);
            }
            // Returns with assets and settings untouched. A failed remote kill sends no broadcast
            // at all.
            return;
        }

        service.assets.deleteAll();

        // Reset Backplane settings and set the auth status depending on whether it was a remote kill
        final BackplaneSettings bsettings = BackplaneSettings.getInstance(service.getApplicationContext(), packageName);
        ((BackplaneSettings) bsettings.reset()).setAuthenticationStatus(isBackplaneKill ? -1 : -2).save();

        // reset the general settings
        final Settings settings = Settings.getInstance(service.getApplicationContext(), packageName);
        settings.reset();

        // and cellular quota usage
        new RegistryInstance(service.contentResolver, packageName).set("cell_quota_used", "0");

        // fire messages depending on whether its a backplane kill or not
        if(isBackplaneKill) {
            // Unlike the unregistration broadcast, the remote kill carries no extras.
            String remoteKillIntent = service.authority+"."+ "virtuoso.intent.action.REMOTE_KILL";
            CommonUtil.Broadcasts.sendBroadcast(remoteKillIntent, VirtuosoContentBox.ClientMessageReceiver.class);
        } else {
            final String unregisterBroadcastIntent = service.authority+"."+ "virtuoso.intent.action.DEVICE_UNREGISTRATION";
            CommonUtil.Broadcasts.sendBroadcast(unregisterBroadcastIntent, extras, VirtuosoContentBox.ClientMessageReceiver.class);
        }
    }
}
