package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.app.email.EmailFront;

/**
 * Entry of the account set-up (extras: filter 1 email or 2 IM, isFirst, prov_go_to_inbox). It
 * starts a new ProvSession and the phone number screen, which leads on to the connectors; the
 * new account comes back as the result (account_id).
 */
public class Provisioning extends Z7AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ProvSession session = ProvSession.getInstance();
            session.reset();
            session.filter = getIntent().getIntExtra("filter", 1);
            Intent intent = new Intent(this, ProvPhone.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            intent.putExtra("isFirst", true);
            startActivityForResult(intent, 102);
        }
    }

    /**
     * The new account (ProvPost's intent: account_id, nickname, msn, is_im...).
     */
    private Intent account;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == RESULT_OK) {
            account = data != null ? data : new Intent();
            if (!account.getBooleanExtra("is_im", false)) {
                // Nickname and download settings, then the services to sync.
                Intent nickname = new Intent(this, ProvNickname.class);
                nickname.putExtras(account);
                startActivityForResult(nickname, 103);
                return;
            }
        } else if (requestCode != 103 && requestCode != 104) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 102) {
                setResult(resultCode);
                finish();
            }
            return;
        }
        if (requestCode != 104 && AppLock.isAccountLockPending(this)) {
            startActivityForResult(new Intent(this, ProvAppLock.class), 104);
            return;
        }
        finishWithAccount();
    }

    private void finishWithAccount() {
        if (getCallingActivity() == null) {
            int accountId = account.getIntExtra("account_id", 0);
            Intent next;
            if (getIntent().getBooleanExtra("prov_go_to_inbox", false)) {
                // Nobody waits for the result: the email front opens on the new account.
                next = new Intent(this, EmailFront.class);
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // Started by the editor for want of an account: the message is written now.
                next = new Intent(getIntent());
                next.setClass(this, EmailEditor.class);
            }
            next.putExtra("account_id", accountId);
            startActivity(next);
        }
        setResult(RESULT_OK, account);
        finish();
    }
}
