/*
 * Runnable that hands the sms_trigger_payload string extra of its intent to handleTriggerPayload;
 * a missing extra arrives there as null.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

class SmsTriggerTask
  implements Runnable
{
  final Z7Service service;
  final Intent intent;

  SmsTriggerTask(Z7Service service, Intent intent)
  {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public void run()
  {
    this.service.handleTriggerPayload(this.intent.getStringExtra("sms_trigger_payload"));
  }
}
