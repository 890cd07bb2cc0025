package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface describing the lifecycle callbacks of a fragment.
 */
public interface FragmentLifecycle {
    /**
     * LifecycleTask steps call these: onInflate is type 0, onCreate 1, onCreateView 2, onStart 4, onResume
     * 5.
     */
    void onCreate(Bundle savedInstanceState);
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    void onDestroy();
    void onDestroyView();
    void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState);
    void onLowMemory();
    void onPause();
    void onResume();
    void onSaveInstanceState(Bundle outState);
    void onStart();
    void onStop();
}
