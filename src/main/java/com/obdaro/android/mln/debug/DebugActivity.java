/*
 * Debug screen with two switches and a block of diagnostic text. One switch toggles the session's
 * debug mode in MLNSession, and the other toggles WebView debugging stored on the MobileLocalNews
 * instance. Both switches route through onCheckedChanged, which dispatches by view id, and the
 * text is rebuilt from DebugUtils on every resume.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

public class DebugActivity extends MLNBaseActivity implements CompoundButton.OnCheckedChangeListener {
	public static Intent newIntent(Context from) {
		return new Intent(from, DebugActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup if the base activity already decided to finish during its own onCreate.
		if(isFinishing()){
			return;
		}
		setContentView(R.layout.debug_layout);
		mDebugEnabled = (Switch) findViewById(R.id.debug_enabled_switch);
		// The listener is registered before configureDebug applies the stored state. If that state
		// is on, setChecked fires onCheckedChanged, which writes the same value back to the
		// session.
		mDebugEnabled.setOnCheckedChangeListener(this);
		mWebViewDebugEnabled = (Switch) findViewById(R.id.webview_debug_switch);
		mWebViewDebugEnabled.setChecked(MobileLocalNews.getInstance(this).getWebviewDebugEnable());
		mWebViewDebugEnabled.setOnCheckedChangeListener(this);
		configureDebug();
		configureWebViewDebug();
		mDebugInfo = (TextView) findViewById(R.id.debug_information);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so the text reflects current state whenever the screen comes
		// back.
		mDebugInfo.setText(DebugUtils.getDebugTextBlob(this));
		// Scroll to the top to ensure the view starts from the top every time
		ScrollView rootScroller = (ScrollView) findViewById(R.id.debug_scroll);
		rootScroller.scrollTo(0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void configureDebug() {
		boolean inDebug = MLNSession.getExistingInstance(this).inDebugMode();
		mDebugEnabled.setChecked(inDebug);
	}

	private void onDebugClick(boolean debugEnabled) {
		MLNSession session = MLNSession.getExistingInstance(this);
		session.setDebugMode(debugEnabled);
	}

	private void configureWebViewDebug() {
		// The WebView debug switch is hidden below API level 19, where WebView remote debugging is
		// not available.
		if (Build.VERSION.SDK_INT < 19) {
			mWebViewDebugEnabled.setVisibility(View.GONE);
		} else {
			MobileLocalNews instance = MobileLocalNews.getInstance(this);
			boolean on = instance.getWebviewDebugEnable();
			mWebViewDebugEnabled.setChecked(on);
		}
	}

	private void onWebViewDebugClick(boolean debugEnabled) {
		MobileLocalNews mln = MobileLocalNews.getInstance(this);
		mln.setWebviewDebugEnable(debugEnabled);
		// Reads the value back and resets the switch, so the switch shows what MobileLocalNews
		// actually holds after the set.
		mWebViewDebugEnabled.setChecked(mln.getWebviewDebugEnable());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == mDebugEnabled.getId()) {
			onDebugClick(isChecked);
		} else if (id == mWebViewDebugEnabled.getId()) {
			onWebViewDebugClick(isChecked);
		} else {
			// Only the two switches register this listener, so any other view reaching here
			// throws.
			throw new IllegalStateException("onCheckedChanged called for unknown view " + buttonView);
		}
	}

	Switch mDebugEnabled;
	Switch mWebViewDebugEnabled;
	TextView mDebugInfo;
}
