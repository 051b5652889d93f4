package com.pelvitec.Z7.service.adapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator of the account types the app adds to the system (Account2.getAuthenticatorType).
 * The accounts are created by the app itself; adding one from the system settings opens the app,
 * where the user signs in. Each account type has its own service, declared in the manifest with
 * its authenticator XML.
 */
public class AccountAuthenticatorService extends Service {

	public static class Yahoo extends AccountAuthenticatorService {}
	public static class Msn extends AccountAuthenticatorService {}
	public static class Gmail extends AccountAuthenticatorService {}
	public static class Work extends AccountAuthenticatorService {}
	public static class Im extends AccountAuthenticatorService {}
	public static class Feed extends AccountAuthenticatorService {}
	public static class Ping extends AccountAuthenticatorService {}

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())
				? authenticator.getIBinder() : null;
	}

	static class Authenticator extends AbstractAccountAuthenticator {
		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
				Bundle options) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
				String[] features) throws NetworkErrorException {
			Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
