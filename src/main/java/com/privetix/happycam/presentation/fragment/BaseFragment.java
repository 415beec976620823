/*
 * Base fragment that runs the IView hooks in a fixed order while creating its view: initData, then
 * inflation of the getLayoutView layout, then onInjectView and afterView.
 */
package com.privetix.happycam.presentation.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privetix.happycam.presentation.IView;

/**
 * 与BaseActivity相同的顺序：initData、加载布局、onInjectView、afterView
 */
public abstract class BaseFragment extends Fragment implements IView {
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initData();
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		mView = inflater.inflate(getLayoutView(), container, false);
		onInjectView(mView);
		afterView();
		return mView;
	}

	public View findViewById(int id) {
		// Works only once mView is set in onCreateView, which is why onInjectView and afterView
		// can use it but initData cannot.
		return mView.findViewById(id);
	}
}
