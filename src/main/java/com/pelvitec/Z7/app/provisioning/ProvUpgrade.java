/*
 * Drives a client upgrade through two managed dialogs: a yes/no query (32) and a horizontal
 * progress dialog (33). Creating the progress dialog compares the upgrade file on disk with the
 * "active_upgrade_*" and "latest_upgrade_*" preferences. It then either resumes, installs the
 * downloaded package through the system installer, or clears the state and starts a fresh download
 * through AccountService. Dismissing or cancelling a dialog finishes the activity, and any
 * activity result brings the query dialog back.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

public class ProvUpgrade extends Z7AppBaseActivity implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/** The progress dialog for upgrade downloading, installation, etc. */
	ProgressDialog progressDialog = null;

	/** An instance of ErrorDialogHandler used to show error messages. */
	private ErrorDialogHandler installer = null;

	/**
	 * Receives callback 82, which onCreate registers once the service is connected.
	 */
	Handler handler9 = new UpgradeProgressHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBar((String)null, (Integer)null, 4);
		
		boolean service_connected = AccountService.isConnected();
		// Without a connected AccountService the activity finishes at once and shows no dialog.
		if (!service_connected) {
			finish();
		} else {
			installer = new ErrorDialogHandler(this);
			
			boolean prompt = getIntent().getBooleanExtra("prompt", false);
			// 32: upgrade query dialog, 33: upgrade progress dialog
			showDialog(prompt ? 32
					: 33);
			accountHelper.registerCallback(82, handler9);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, "ProvisioningUpgrade",
					"NEW INTENT: " + getIntent());
		super.onNewIntent(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 32:
			int type = getIntent().getIntExtra("upg_type", -1);
			return createUpgradeDialog(type);
			
		case 33:
			// When disconnected, the request is swapped for dialog id 9 and handed to the base
			// class.
			if (!AccountService.isConnected()) {
				id = 9;
				break;
			} else {
				return createProgressDialog();
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Both listener methods end the activity. The progress dialog registers both; the query dialog
	 * registers only the cancel listener.
	 */
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/**
	 * Creates an upgrade dialog.
	 * 
	 * @param type
	 *            The indicator of an upgrade type.
	 * @return An AlertDialog.
	 */
	Dialog createUpgradeDialog(int type) {
		int msgRes;
		// Type 0 selects the forced-upgrade message, and types 1 and 2 the optional one. Any other
		// value, including the -1 used when "upg_type" is missing, throws.
		switch (type) {
		case 0:
			msgRes = R.string.user_messages_forced_upgrade;
			break;
		case 1:
		case 2:
			msgRes = R.string.user_messages_optional_upgrade;
			break;
		default:
			throw new IllegalArgumentException("bad type " + type
					+ " when creating upgrade query dialog");
		}
		return new AlertDialog.Builder(this)
				.setTitle(R.string.user_messages_upgrade_available_title)
				.setMessage(msgRes).setPositiveButton(R.string.button_yes,
						new UpgradeRetryCheckListener(this)).setNegativeButton(
						R.string.button_no, new UpgradeDismissListener(this))
				.setOnCancelListener(this).create();
	}

	final boolean isUpgradeDownloaded() {
		Prefs prefs = UnsharedCommon.getDefaultPrefs();
		int total = prefs.getInt("active_upgrade_size", -1);
		int downloaded = prefs
				.getInt("active_upgrade_downloaded_bytes", -1);
		// Example: size 1200 with 1200 downloaded bytes gives true. A size of -1 or 0, or 800 of
		// 1200 downloaded, gives false.
		return total > 0 && downloaded == total;
	}

	/**
	 * Creates a progress dialog depending on the status of the upgrade
	 * (downloading/installing).
	 * 
	 * @return A ProgressDialog object.
	 */
	Dialog createProgressDialog() {
		// showDialog creates a managed dialog only once per id, so the download or install below
		// starts the first time dialog 33 is built.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(getString(R.string.general_product_name));
		dialog.setMax(100);

		File upgradeFile;

		boolean newDownload = false;
		int total = -1;
		int downloaded = -1;
		int active_type = -1;

		Prefs prefs = UnsharedCommon.getDefaultPrefs();

		// If getUpgradeFile throws, upgradeFile is null and a new download is started.
		try {
			upgradeFile = UnsharedCommon.getUpgradeFile();
		} catch (FileNotFoundException e) {
			upgradeFile = null;
		}

		boolean downloadComplete = false;

		if (upgradeFile != null && upgradeFile.exists()) {
			downloadComplete = isUpgradeDownloaded();
			active_type = prefs.getInt("active_upgrade_type", 0);
			int latest_type = prefs.getInt("latest_upgrade_type", 0);
			String active_version = prefs.getString(
					"active_upgrade_version", "");
			String latest_version = prefs.getString(
					"latest_upgrade_version", "");
			// A file left from a different type or version than the latest offer is deleted, and
			// the download restarts.
			if (latest_type != active_type
					|| !active_version.equals(latest_version)) {
				upgradeFile.delete();
				newDownload = true;
			} else {
				total = prefs.getInt("active_upgrade_size", -1);
				downloaded = prefs.getInt(
						"active_upgrade_downloaded_bytes", -1);
				// A file whose length differs from the recorded byte count is also deleted, and
				// the download restarts.
				if (downloaded != upgradeFile.length()) {
					upgradeFile.delete();
					newDownload = true;
				}
			}
		} else {
			newDownload = true;
		}

		int dialogProgress = 0;

		// A new download resets downloadComplete, even if it was set from an older file above.
		if (newDownload) {
			UnsharedCommon.clearActiveUpgradePrefs();
			downloadComplete = false;
		} else {
			if (total > 0 && downloaded > 0) {
				// Progress is in percent, since the max is 100. Example: 300 of 1200 bytes gives
				// 25.
				dialogProgress = (downloaded * 100) / total;
			}
		}
		// A new download reports the latest offer's type, not a leftover active one.
		if (newDownload || active_type == -1)
			active_type = prefs.getInt("latest_upgrade_type", 0);

		int msgRes = R.string.user_messages_upgrade_downloading;

		// Type 0 selects the forced wording. Once the file is complete, the installing text
		// replaces the downloading text.
		if (active_type == 0)
			msgRes = R.string.user_messages_forced_upgrade_downloading;
		if (downloadComplete) {
			msgRes = R.string.user_messages_upgrade_installing;
			if (active_type == 0)
				msgRes = R.string.user_messages_forced_upgrade_installing;
		}

		progressDialog = dialog;
		dialog.setMessage(getString(msgRes));
		// The bar starts at 0, so incrementing by dialogProgress sets it straight to the resumed
		// percentage.
		if (dialogProgress > 0)
			dialog.incrementProgressBy(dialogProgress);

		if (downloadComplete) {
			installDownloadedUpgrade();
		} else {
			startUpgrade();
		}
		return dialog;
	}

	/**
	 * Starts the upgrade downloading.
	 */
	void startUpgrade() {
		boolean service_connected = AccountService.isConnected();
		if (!service_connected) {
			installer.showServiceNotBoundError();
		} else {
			Prefs prefs = UnsharedCommon.getDefaultPrefs();
			// Only when no active version is recorded are the latest version, rid and type copied
			// into the active keys, with the byte count set to 0. An existing active record is
			// kept as it is.
			if (!prefs.contains("active_upgrade_version")) {
				PrefsEditor editor = prefs.edit();
				editor.putString("active_upgrade_version", prefs.getString(
						"latest_upgrade_version", ""));
				editor.putLong("active_upgrade_rid", prefs.getLong(
						"latest_upgrade_rid", 0));
				editor.putInt("active_upgrade_type", prefs.getInt(
						"latest_upgrade_type", 0));
				editor.putInt("active_upgrade_downloaded_bytes", 0);
				editor.commit();
			}
			registerUpgradeCallback();
		}
	}

	/**
	 * Starts the installation of an already downloaded upgrade.
	 */
	void installDownloadedUpgrade() {
		boolean service_connected = AccountService.isConnected();
		if (!service_connected) {
			installer.showServiceNotBoundError();
		} else {
			try {
				File upgradeFile = UnsharedCommon.getUpgradeFile();

				Uri uri = Uri.parse("file://" + upgradeFile.getAbsolutePath());

				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "ProvisioningUpgrade",
							"installing from " + uri);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// IpcUtils.retryCount is saved as "upgrade_from" before the installer is launched.
				UnsharedCommon
						.getDefaultPrefs()
						.edit()
						.putInt("upgrade_from", IpcUtils.retryCount)
						.commit();
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The package is handed to ACTION_VIEW with the APK MIME type and read permission.
				// deleteOnExit only removes the file when the process's VM exits normally.
				startActivityForResult(intent, 1);
				upgradeFile.deleteOnExit();
			} catch (FileNotFoundException e) {
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.logThrown(Level.WARNING, "ProvisioningUpgrade",
							"No upgrade file found for installation", e);
			}
		}
	}

	/**
	 * Any result, whatever the request code, shows the query dialog again. createUpgradeDialog
	 * then needs an "upg_type" of 0 to 2 in the intent.
	 */
	@Override
	protected void onActivityResult(final int arg0, int arg1, Intent arg2) {
		showDialog(32);
	}

	private void registerUpgradeCallback() {
		UpgradeCompletionCallback callback = new UpgradeCompletionCallback(this);
		// The request goes through the inherited handler, not handler9.
		AccountService.sendRequest(handler, callback);
	}

}
