/*
 * Handles the result of a Firebase token fetch. On success it stores the token in
 * GCMUtils.firebaseToken, logs every registered Firebase app, and, when built with updateServer
 * true, asks GCMUtils to send the token to the server. A failed task is only logged.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;

public final class FirebaseTokenListener
    implements com.google.android.gms.tasks.OnCompleteListener
{

	public final Context context;
	public final com.google.firebase.FirebaseApp firebaseApp;
	public final boolean updateServer;

	public FirebaseTokenListener(boolean updateServer, Context context, com.google.firebase.FirebaseApp firebaseApp)
	{
		this.updateServer = updateServer;
		this.context = context;
		this.firebaseApp = firebaseApp;
	}

	@Override
	public final void onComplete(Task task)
	{
		String token;
		if (task.isSuccessful())
		{
			token = (String)task.getResult();
			// The token is stored in the shared field before any server update is requested.
			GCMUtils.firebaseToken = token;
			Log.d("o", (new StringBuilder()).append("fetchFirebaseToken success, updateServer:").append(updateServer).toString());
			com.google.firebase.FirebaseApp app1;
			for (Iterator<com.google.firebase.FirebaseApp> iterator = ((ArrayList<com.google.firebase.FirebaseApp>) com.google.firebase.FirebaseApp.getApps(context)).iterator(); iterator.hasNext(); )
			{
				app1 = iterator.next();
				StringBuilder builder = new StringBuilder("fetchFirebaseToken app");
				// Marks the app whose name matches firebaseApp with an asterisk, so the log line
				// reads "fetchFirebaseToken app*:" followed by the name.
				builder.append(firebaseApp.getName().equals(app1.getName()) ? "*:" : ":");
				Log.d("o", builder.append(app1.getName()).toString());
			}

			// With updateServer false, the token is cached locally but not reported.
			if (updateServer)
				GCMUtils.updateServerToken(context);
		} else
		{
			Log.e("o", "fetchFirebaseToken get token failed");
		}
	}

}
