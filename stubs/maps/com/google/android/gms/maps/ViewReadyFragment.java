// Stand-in for Google Maps (the renderer lives in Google's services app, absent here): keeps the map's state so the app runs under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** A fragment with a plain view that reports its object, posted to the main looper, once the view exists. */
abstract class ViewReadyFragment<C> extends Fragment {
    private final List<C> waiting = new ArrayList<>();

    abstract void report(C callback);

    void whenViewReady(C callback) {
        if (getView() != null) post(callback);
        else waiting.add(callback);
    }

    private void post(C callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> report(callback), readyDelay());
    }

    /** How long, once the view exists, the object takes to become ready. */
    long readyDelay() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (C callback : waiting) post(callback);
        waiting.clear();
    }
}
