/*
 * Handles the SMS Retriever broadcasts that MainActivity registers it for and checks their status;
 * on success it only logs that a message arrived and never reads the message text.
 */
package com.app.cellc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Received SMS onReceive");
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            System.out.println("Received Bundle Extra : " + bundle);

            // The status extra is cast to Status; SUCCESS is the only case, so other codes, such
            // as a timeout, fall through the switch and nothing happens.
            Status status = (Status) bundle.get(SmsRetriever.EXTRA_STATUS);
            System.out.println("Received Bundle Status : " + status);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:

                    // The SMS text carries a one-time code, so it is not written to the log
                    System.out.println("Received OnSuccess ");
                    break;
            }
        }
    }

    public void printMsg()
    {
        System.out.println("Received printMsg ");
    }
}
