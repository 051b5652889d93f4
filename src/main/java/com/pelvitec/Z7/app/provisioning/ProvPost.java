/*
 * Shows the connector name in the congratulations text. It hides the settings instructions for IM
 * accounts, or when a resource flag is zero. The device-password reminder appears only for non-IM
 * MSN accounts. Back is swallowed, so leaving requires Next, whose listener can return RESULT_OK
 * along with the launching intent through finishWithResult.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;

/*
 * Congratulations screen shown after an account has been provisioned.
 */

public class ProvPost extends ProvBaseScreen
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prov_congratulations);

        // The "{0}" placeholder is replaced with session.connectorName.
        String txt = getText(R.string.congrats_page_lb_text).
                toString().replace("{0}", session.connectorName);

        ((TextView)findViewById(R.id.text)).setText(txt);

        if (getIntent().getBooleanExtra("is_im", false) ||
            getResources().getInteger(
                    R.integer.client_show_post_provision_settings)== 0)
            ((TextView)findViewById(R.id.instructions)).setVisibility(View.GONE);

        // Display device password reminder message
        boolean bIsMsn = !getIntent().getBooleanExtra("is_im", false) && getIntent().getBooleanExtra("msn", false);

        // The reminder view is null-checked because the layout may not contain it. Its text is
        // replaced only when the prefixed string exists; otherwise the layout's text stays.
        if(bIsMsn)
        {
            TextView tv = (TextView)findViewById(R.id.msn_isp_save_password_on_device_instructions_text);
            if (null != tv)
            {
                tv.setVisibility(View.VISIBLE);
                String instruction_text = 
                    UnsharedCommon.getPrefixedString("congrats_page_password_info", "msn");

                if(null != instruction_text)
                {
                    tv.setText(instruction_text);
                }
            }
        }
        else
        {
            TextView tv = (TextView)findViewById(R.id.msn_isp_save_password_on_device_instructions_text);
            if(null != tv)
                tv.setVisibility(View.GONE);
        }

        Button nextButton = 
            (Button)findViewById(R.id.next_button);
        
        nextButton.setOnClickListener(new PostDoneClickListener(this));
    }

    /**
     * super is not called, so the back key has no effect on this screen.
     */
    @Override
    public void onBackPressed()
    {
        // Disable back key
        return;
    }

    final void finishWithResult()
    {
        // The caller gets its own launching intent back as result data.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
