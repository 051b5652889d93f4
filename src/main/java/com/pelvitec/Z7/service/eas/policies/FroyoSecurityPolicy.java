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
     * Every password limit can be enforced through the device administrator.
     */
    @Override
    public boolean isAllowed(PasswordPolicy limits, EasAccount account) {
        return limits == null || limits.getPasswordMode() == 0 || limits.getPasswordMode() == 32
                || limits.getPasswordMode() == 64;
    }

    @Override
    public void apply(EasAccount account) {
        getLimits(account);
        enforce();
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
     * Sets the strictest limits of all accounts on the device; mode 32 asks for any password and
     * 64 for an alphanumeric one, a lock time in seconds; a remote wipe wipes the device.
     */
    @Override
    public void enforce() {
        DevicePolicyManager dpm = getManager();
        ComponentName admin = getAdmin();
        if (!dpm.isAdminActive(admin)) {
            return;
        }
        PasswordPolicy limits = getLimits(null);
        int quality = limits.getPasswordMode() == 64 ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                : limits.getPasswordMode() == 32 ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        dpm.setPasswordQuality(admin, quality);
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
