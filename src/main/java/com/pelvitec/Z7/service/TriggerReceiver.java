/*
 * Handles incoming SMS broadcasts and looks for a push trigger among them. onReceive holds a
 * partial wake lock while checkSmsTrigger decodes the PDUs, builds the expected header from
 * resources and asks SmsTriggerFactory for a trigger for each message. The first trigger with
 * content is passed to Z7Service in a start intent. The broadcast is then marked handled and, when
 * ordered, stopped before it reaches later receivers.
 */
package com.pelvitec.Z7.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.SmsMessage;
import android.util.Log;

import com.pelvitec.Z7.R;

import java.util.ArrayList;

/**
 * BroadcastReceiver for incoming SMS messages; checks each message for a push trigger and
 * notifies the service when one is found.
 */
public class TriggerReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(final Context context, Intent intent) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      WakeLock smsWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "com.pelvitec.Z7.WakeLock.SmsTrigger");
      // The partial wake lock keeps the CPU running until checking ends; the finally block
      // releases it even if the check throws.
      smsWakeLock.acquire();

      try {
         checkSmsTrigger(context, intent);
      } finally {
         smsWakeLock.release();
      }
   }

   private void checkSmsTrigger(Context context, Intent intent) {
      Log.i("TriggerReceiver", "SMS received, checking if trigger");
      // The header is the push_trigger_header string, a colon, the push_trigger_port number and a
      // space; for example, header "H" and port 100 give "H:100 ".
      String header = buildTriggerHeader(context);
      SmsTriggerFactory smsTriggerFactory = new SmsTriggerFactory(header, intent.getAction());
      for (SmsMessage msg : extractSmsMessages(intent)) {
         // A null trigger, or one without content, means this message is not a trigger, and the
         // loop moves on to the next one.
         SmsTrigger trigger = smsTriggerFactory.createTrigger(msg);
         if (trigger != null && trigger.hasContent()) {
            // the client has identified a trigger
            Log.i("TriggerReceiver", " ...trigger valid");
            startServiceWithPayload(context, trigger.getContent());
            
            setResultCode(Activity.RESULT_OK);
            // abortBroadcast applies only to ordered broadcasts, so it is called only when the
            // broadcast is ordered.
            if (isOrderedBroadcast()) {
               abortBroadcast();
            }
            
            // Only the first matching message is acted on; later messages in the same intent are
            // not checked.
            return;
         }
      }
      Log.i("TriggerReceiver", " ...not valid");
   }

   private String buildTriggerHeader(Context context) {
      Resources resources = context.getResources();
      return resources.getString(R.string.push_trigger_header) + ":" +
            resources.getInteger(R.integer.push_trigger_port) + " ";
   }

   /**
    * Retrieve all SmsMessage objects embedded in the incoming Intent.
    * 
    * @return An array of SmsMessage objects
    */
   private SmsMessage[] extractSmsMessages(Intent in) {
      ArrayList<SmsMessage> msgList = new ArrayList<SmsMessage>();

      try {
         Bundle bundle = in.getExtras();

         if (bundle != null) {
            // "pdus" holds one raw byte array per message. A missing bundle or key leaves the list
            // empty, so the loop in checkSmsTrigger does nothing.
            Object pdus[] = (Object[]) bundle.get("pdus");

            if (pdus != null) {
               for (Object pdu : pdus) {
                  SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);

                  if (msg != null) {
                     msgList.add(msg);
                  }
               }
            }
         }
      } catch (Exception e) {
         // Any decoding failure is logged, and the messages gathered before it are still returned.
         Log.e("GetMessages", "fail", e);
      }

      return msgList.toArray(new SmsMessage[msgList.size()]);
   }
   
   private void startServiceWithPayload(Context context, String payload) {
      Log.i("TriggerReceiver", "Trigger received -> notifying service");
      Intent activityIntet = new Intent("com.pelvitec.action.SERVICE_AUTO_START", null, context,
            Z7Service.class);
      // Uses the same action and EXTRA_INTENT value as the boot-time start in Z7BroadcastReceiver,
      // plus the trigger payload under sms_trigger_payload.
      activityIntet.putExtra(Intent.EXTRA_INTENT, "com.pelvitec.action.SERVICE_AUTO_START");
      activityIntet.putExtra("sms_trigger_payload", payload);
      context.startService(activityIntet);
   }
}
