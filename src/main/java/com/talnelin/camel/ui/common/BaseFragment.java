/*
 * Base fragment that inflates the subclass layout, runs view injection, creates an AccountMgr and
 * then hands the root view to initView. Subclasses must override getLayout, since the default -1
 * is not a valid layout resource and inflating it fails.
 */
package com.talnelin.camel.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnelin.camel.logic.AccountMgr;

import java.text.SimpleDateFormat;

import org.xutils.x;

public abstract class BaseFragment extends Fragment {
    public static final String TAG = BaseFragment.class.getSimpleName();
    protected AccountMgr mgr;
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), null);
        x.view().inject(this, v);
        // mgr is created before initView, so subclasses can use it there.
        mgr = new AccountMgr(getActivity());
        initView(v);
        return v;
    }

    protected abstract void initView(View v);

    @Override
    public void onResume() {
        super.onResume();
    }

    protected int getLayout() {
        return -1;
    }

}
