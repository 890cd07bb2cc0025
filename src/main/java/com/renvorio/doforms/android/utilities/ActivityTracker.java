/*
 * Tracks every activity of the application through the platform lifecycle callbacks, once register
 * has installed the single shared tracker. Creating an activity adds a weak reference to
 * activityRefs, and destroying it prunes that list, so findActivity and finishApp can walk the
 * live activities in creation order. Starts and stops keep a weakly keyed set of the visible
 * activities, and the activity most recently started or resumed is kept as the current one. When
 * that set goes from empty to non-empty, the app counts as back in the foreground. The next start
 * of a NavBarStyleMainActivity or FormEntryHSActivity then calls maybeStart.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import org.raltalor.collect.android.activities.FormEntryActivity;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set once by register and null until then, so the instance methods are reachable only after
     * register has run.
     */
    public static ActivityTracker instance;
    /**
     * Holds weak references in creation order; an entry whose activity has been collected stays
     * here until onActivityDestroyed or finishApp removes it.
     */
    public final ArrayList activityRefs = new ArrayList();
    public WeakReference currentActivityRef;
    /**
     * Backed by a WeakHashMap, so membership does not keep an activity alive; empty means no
     * activity is between onStart and onStop.
     */
    public final Set startedActivities = Collections.newSetFromMap(new WeakHashMap());
    /**
     * Raised when an activity starts while the started set is empty, and cleared only by a start
     * of one of the two screen types in onActivityStarted, so it can stay raised across starts of
     * other activities.
     */
    public boolean foregroundEntered = false;

    public static synchronized void register(Application application)
    {
        // Synchronized and guarded by the null check, so repeated calls register the callbacks at
        // most once, with the first Application passed in.
        if (instance == null)
        {
            instance = new ActivityTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public Activity findActivity(Class cls) 
    {
        Activity activity = null;
        ArrayList activityRefs = this.activityRefs;
        Iterator aiter = activityRefs.iterator();
        while (aiter.hasNext()) 
        {
            WeakReference ref = (WeakReference) aiter.next();
            activity = (Activity) ref.get();

            // Finishing activities are skipped, so an activity that is already closing is never
            // returned.
            if (activity != null && activity.isFinishing() == false)
            {
                try 
                {
                    // isInstance also matches subclasses; the first match in creation order wins,
                    // e.g. with two live matching activities the older one is returned.
                    if (cls.isInstance(activity)) 
                    {
                        break;
                    }
                } 
                catch (Exception e) 
                {
                }
            }
            
            // Reset on every entry that does not match, so running off the end of the list returns
            // null instead of the last activity examined.
            activity = null;
        }
         
        Log.i("c", "findActivity " + activity + ", " + activityRefs.size());
              
        return activity;
    }
    
    public FormEntryHSActivity findFormEntryHSActivity()
    {
        Activity activity = findActivity(FormEntryHSActivity.class);
        FormEntryHSActivity formEntryHSActivity =
                activity instanceof FormEntryHSActivity ? (FormEntryHSActivity) activity : null;
        Log.i("c", "findFormEntryHSActivity " + formEntryHSActivity);
        return formEntryHSActivity;
    }

    public void finishApp() 
    {
        ArrayList activityRefs = this.activityRefs;
        Iterator aiter = activityRefs.iterator();
        while (aiter.hasNext()) 
        {
            WeakReference ref = (WeakReference) aiter.next();
            Activity activity = (Activity) ref.get();
            
            if (activity != null && activity.isFinishing() == false)
            {
                // Each activity has its own try, so an exception from one cleanUp or finish does
                // not stop the remaining activities from being finished.
                try 
                {
                    Log.i("c", "finishApp " + activity.getClass().getSimpleName());
                    MigrateUtils.Log.i("c", "finishApp " + activity.getClass().getSimpleName());
                    // give this activity a chance to clean up before finishing
                    if (activity instanceof FormEntryActivity)
                    {
                        FormEntryActivity form = (FormEntryActivity)activity;
                        
                        form.cleanUp();
                    }
                    // give this activity a chance to clean up before finishing
                    if (activity instanceof NavBarStyleMainActivity)
                    {
                    	NavBarStyleMainActivity main = (NavBarStyleMainActivity)activity;
                    	
                    	main.cleanUp();
                    }

                    activity.finish();
                } 
                catch (Exception e) 
                {
                }
            }
        }
        // The list is cleared after the loop, not inside it, because changing the list while its
        // iterator walks it throws ConcurrentModificationException; AppUtils state is reset only
        // after every activity has been asked to finish.
        activityRefs.clear();
        AppUtils.instance.reset();
    }

    
    public Activity getCurrentActivity() 
    {
        // Returns null while no activity is started, even if a reference from an earlier resume is
        // still held, and also when that activity has been collected.
        return !startedActivities.isEmpty() && null != currentActivityRef
                ? (Activity) currentActivityRef.get() : null;
    }
    
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
    {
        ArrayList activityRefs = this.activityRefs;
        activityRefs.add(new WeakReference(activity));
    }

    public void onActivityDestroyed(Activity activity) 
    {
        startedActivities.remove(activity);
        
        ArrayList activityRefs = this.activityRefs;
        Log.i("c", "onActivityDestroyed " + activityRefs.size());
        Iterator aiter = activityRefs.iterator();
        while (aiter.hasNext()) 
        {
            WeakReference ref = (WeakReference) aiter.next();
            Activity a = (Activity) ref.get();
            // Removes the entry for the destroyed activity and also every entry whose activity has
            // already been collected (a is null); all other live entries are kept.
            if (a != null && a != activity)
            {
                continue;
            }
            
            Log.i("c", "onActivityDestroyed removed:" + a);
            aiter.remove();
        }
    }

    public void onActivityPaused(Activity activity) 
    {
    }

    public void onActivityResumed(Activity activity) 
    {
        currentActivityRef = new WeakReference(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outstate) 
    {
    }

    public void onActivityStarted(Activity activity) 
    {
        Set startedActivities = this.startedActivities;
        // Checked before the add: an empty set here means every activity had stopped, so this
        // start is a return to the foreground or the first launch.
        if (startedActivities.isEmpty())
        {
            foregroundEntered = true;
        }

        startedActivities.add(activity);
        currentActivityRef = new WeakReference(activity);
        Log.i("c", "onActivityStarted " + activity.getClass().getSimpleName() + " started:" + startedActivities.size() + " foregroundEntered:" + foregroundEntered);

         // Back in the foreground from the background: hand over to StripeStatusSyncActivity.
         if (foregroundEntered && (
                 activity instanceof NavBarStyleMainActivity
                         || activity instanceof FormEntryHSActivity)) {
             // Cleared before the call, so later starts of these screens stay quiet until the app
             // goes to the background again. E.g. the app is backgrounded and the user returns to
             // the main screen: the set is empty, the flag is raised, the activity matches, the
             // flag is cleared and maybeStart runs once.
             foregroundEntered = false;
             StripeStatusSyncActivity.maybeStart(activity);
         }
    }

    public void onActivityStopped(Activity activity) 
    {
        // Only the visible set changes here; currentActivityRef still points at the stopped
        // activity, which is why getCurrentActivity also checks the set.
        startedActivities.remove(activity);
    }
}
