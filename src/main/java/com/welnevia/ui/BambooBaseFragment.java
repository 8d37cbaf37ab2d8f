/*
 * Base for SDK fragments: wraps each subclass layout in a shared frame, keeps that frame drawn
 * above its siblings, and offers helpers for a progress bar, closing and toasts. onCreateView
 * inflates the frame, lets the subclass inflate into it through onChildCreate and returns the
 * frame; onViewCreated then raises it.
 */
package com.welnevia.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welnevia.R;
import com.selteto.common.helper.ToastUtils;
import com.selteto.common.util.log.SDKLog;

public abstract class BambooBaseFragment extends Fragment {

    private static final String TAG = "BambooBaseFragment";
    private Toast mToast;

    /**
     * Subclasses must inflate into container, which is the base frame; onCreateView ignores the
     * returned view.
     */
    public abstract View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container itself.
        View view = inflater.inflate(R.layout.bamboo_core_sdk_base_fragment, container, false);
        FrameLayout fl = (FrameLayout) view;

        onChildCreate(inflater, fl, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateViewElevation(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        SDKLog.i(TAG, "onResume: " + getView().getParent() + "  " + getView().getTag());
    }

    /**
     * Relies on the progress bar from the base layout, so it works only after onCreateView, while
     * getView() is non-null.
     */
    void loadBarVisibility(boolean show) {
        ProgressBar pb = getView().findViewById(R.id.bamboo_core_pb);
        if (show) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    void closeFragment() {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    void showToast(int resId) {
        String str = getActivity().getString(resId);
        showToast(str);
    }

    void showToast(String str) {
        // Posted to the main looper, so toasts can be requested from any thread; getActivity() is
        // read when the post runs.
        mMainHandler.post(() -> dispatchToast(str));
    }

    /**
     * The bad and normal variants all end in the same showToast.
     */
    void showBadToast(int resId) {
        showToast(resId);
    }

    void showBadToast(String str) {
        showToast(str);
    }


    void showNormalToast(int resId) {
        showToast(resId);
    }

    void showNormalToast(String str) {
        showToast(str);
    }

    private void dispatchToast(String message) {
        ToastUtils.showToast(getActivity(), message);
    }

    private void updateViewElevation(View view) {
        // Maximum elevation and a large translationZ put this view above siblings that carry their
        // own elevation.
        view.setElevation(Float.MAX_VALUE);
        view.setTranslationZ(3000f);
        view.setAlpha(1.0f);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        view.requestLayout();
        view.invalidate();

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.bringChildToFront(view);
            parent.requestLayout();
            parent.invalidate();
        }

        // Repeats the bring-to-front after 200 ms, so a sibling added to the parent in that time
        // ends up behind again; new Handler() uses the current thread's looper, here the main one.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.bringToFront();
                if (parent != null) {
                    parent.bringChildToFront(view);
                }
                view.requestLayout();
                view.invalidate();
            }
        }, 200);
    }
}
