package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;

public final class FirebaseTokenListener
    implements R.e_2
{

	public final Context context;
	public final com.google.firebase.e_2 firebaseApp;
	public final boolean updateServer;

	public FirebaseTokenListener(boolean updateServer, Context context, com.google.firebase.e_2 firebaseApp)
	{
		this.updateServer = updateServer;
		this.context = context;
		this.firebaseApp = firebaseApp;
	}

	/**
	 * On success the token is stored in StringUtils.initialized and every app is logged, the one
	 * matching firebaseApp marked with '*'.
	 */
	@Override
	public final void onComplete(Task task)
	{
		String token;
		if (task.i())
		{
			token = (String)task.g();
			StringUtils.initialized = token;
			Log.d("o", (new StringBuilder()).append("fetchFirebaseToken success, updateServer:").append(updateServer).toString());
			com.google.firebase.e_2 app1;
			for (Iterator<com.google.firebase.e_2> iterator = ((ArrayList<com.google.firebase.e_2>) com.google.firebase.e_2.d()).iterator(); iterator.hasNext(); )
			{
				app1 = iterator.next();
				StringBuilder builder = new StringBuilder("fetchFirebaseToken app");
				firebaseApp.a();
				app1.a();
				builder.append(firebaseApp.b.equals(app1.b) ? "*:" : ":");
				app1.a();
				Log.d("o", builder.append(app1.b).toString());
			}

			// The server update runs on its own thread, and only after a successful fetch with
			// updateServer set.
			if (updateServer)
				(new Thread(new GCMUtils$4(context))).start();
		} else
		{
			Log.e("o", "fetchFirebaseToken get token failed");
		}
	}

}
