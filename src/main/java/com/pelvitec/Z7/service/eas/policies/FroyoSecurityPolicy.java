package com.pelvitec.Z7.service.eas.policies;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.policy.PasswordPolicy;

/**
 * The security policy backed by the device administration API (Android 2.2 and later).
 *
 * FroyoSecurityPolicy
 */
public class FroyoSecurityPolicy extends BasePolicy {

    /**
     * The device administrator component that holds the password policies.
     */
    public static class AdminReceiver extends DeviceAdminReceiver {

        @Override
        public void onDisabled(Context context, Intent intent) {
            PolicyFactory.getInstance().reset();
        }
    }

    private Context getContext() {
        return Z7App.getInstance();
    }

    private DevicePolicyManager getManager() {
        return (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName getAdmin() {
        return new ComponentName(getContext(), AdminReceiver.class);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isActive() {
        return getManager().isAdminActive(getAdmin());
    }

    /**
     * Whether the limits (with null, those of the accounts, the given one counted) are in force on
     * the device and its current password meets them; without a password mode there is nothing to
     * meet.
     */
    @Override
    public boolean isAllowed(PasswordPolicy limits, EasAccount account) {
        if (limits == null) {
            limits = getLimits(account);
        }
        if (limits.getPasswordMode() == 0) {
            return true;
        }
        DevicePolicyManager dpm = getManager();
        ComponentName admin = getAdmin();
        return dpm.isAdminActive(admin) && dpm.getPasswordQuality(admin) >= getQuality(limits)
                && dpm.getPasswordMinimumLength(admin) >= limits.getMinPasswordLength()
                && isWithin(dpm.getMaximumFailedPasswordsForWipe(admin), limits.getMaxPasswordFails())
                && isWithin(dpm.getMaximumTimeToLock(admin), limits.getMaxScreenLockTime() * 1000L)
                && dpm.isActivePasswordSufficient();
    }

    /**
     * Whether a limit set on the device (0: none) is at least as strict as the one asked for (0:
     * none).
     */
    private static boolean isWithin(long set, long asked) {
        return asked <= 0 || (set > 0 && set <= asked);
    }

    /**
     * The device's password quality for a password mode: 32 asks for any password and 64 for an
     * alphanumeric one.
     */
    private static int getQuality(PasswordPolicy limits) {
        return limits.getPasswordMode() == 64 ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                : limits.getPasswordMode() == 32 ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    @Override
    public void apply(EasAccount account) {
        enforce(getLimits(account));
    }

    /**
     * Clears the limits and gives up the administrator rights.
     */
    @Override
    public void reset() {
        invalidateCache(0);
        DevicePolicyManager dpm = getManager();
        if (dpm.isAdminActive(getAdmin())) {
            dpm.removeActiveAdmin(getAdmin());
        }
    }

    /**
     * Sets the strictest limits of all accounts, as their policies stand now, on the device.
     */
    @Override
    public void enforce() {
        invalidateCache(0);
        enforce(getLimits(null));
    }

    /**
     * Sets the limits on the device (a lock time in seconds); a remote wipe wipes the device.
     */
    private void enforce(PasswordPolicy limits) {
        DevicePolicyManager dpm = getManager();
        ComponentName admin = getAdmin();
        if (!dpm.isAdminActive(admin)) {
            return;
        }
        dpm.setPasswordQuality(admin, getQuality(limits));
        dpm.setPasswordMinimumLength(admin, limits.getMinPasswordLength());
        dpm.setMaximumFailedPasswordsForWipe(admin, limits.getMaxPasswordFails());
        dpm.setMaximumTimeToLock(admin, limits.getMaxScreenLockTime() * 1000L);
        // the server's remote wipe (acknowledged before this runs)
        if (limits.isRequireRemoteWipe()) {
            dpm.wipeData(0);
        }
    }

    @Override
    public Intent getAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdmin());
        return intent;
    }

    /**
     * Opens the screen that sets a new device password when the current one is too weak.
     */
    @Override
    public Intent getSetupIntent() {
        if (isActive() && getManager().isActivePasswordSufficient()) {
            return null;
        }
        return new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    }
}
