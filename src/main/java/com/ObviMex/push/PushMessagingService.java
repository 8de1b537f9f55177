/*
 * Receives Firebase Cloud Messaging tokens and messages and passes each to one of two push
 * backends: RInfraPush when RappManager.mUseRinfra is set, DvrPush otherwise. Every entry point
 * first makes sure the app package is set, because the service can run in a process that never
 * showed IntroActivity. Incoming message data goes on together with an Intent aimed at
 * IntroActivity.
 */
package com.ObviMex.push;

import android.content.Context;
import android.content.Intent;

import com.ObviMex.IntroActivity;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraPush;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		appPackage(getApplicationContext());
		setPushToken(getApplicationContext(), token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Context context = getApplicationContext();
		appPackage(context);
		Intent intent = new Intent(context, IntroActivity.class);
		if (RappManager.mUseRinfra)
			RInfraPush.getInstance(context).pushRecvData(context, remoteMessage.getData(), intent);
		else
			DvrPush.getInstance(context).pushRecvData(context, remoteMessage.getData(), intent);
	}

	public static void setPushToken(Context context, String token) {
		if (RappManager.mUseRinfra)
			RInfraPush.getInstance(context).setPushToken(token);
		else
			DvrPush.getInstance(context).setPushToken(token);
	}

	// a process the delivery service starts has not been through IntroActivity: set the package as it does
	private static void appPackage(Context context) {
		// -1 means no package has been chosen in this process yet. Once a package is set, the
		// stored settings are not read again here.
		if (RappManager.mPackage == -1)
			IntroActivity.setPackage(context);
	}
}
