package com.pelvitec.Z7.app.provisioning;

import android.view.View;

/**
 * Saves the nickname and the chosen download settings, then goes on to the services; an empty
 * or taken nickname keeps the page (validateNickname shows why).
 */
class NicknameNextListener implements View.OnClickListener {
    final ProvNickname activity;

    NicknameNextListener(ProvNickname activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (activity.nicknameHelper.validateNickname()) {
            activity.postTruncationSettings(activity.nicknameHelper.getFullNickname(),
                    activity.sizeValues[activity.truncateSpinner.getSelectedItemPosition()],
                    activity.daysValues[activity.pastSpinner.getSelectedItemPosition()]);
            activity.proceedToServices();
        }
    }
}
