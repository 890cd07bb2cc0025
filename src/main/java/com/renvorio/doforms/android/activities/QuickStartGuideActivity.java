/*
 * Shows the bundled quick start guide HTML page from the app assets in a WebView under a custom
 * title bar. The back button closes the screen with RESULT_CANCELED and the done button closes it
 * with RESULT_OK.
 */
package com.renvorio.doforms.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

/**
 * 빠른 시작 가이드 화면으로 로컬에 저장된 HTML 파일을 디스플레이함
 */
public final class QuickStartGuideActivity extends DoFormsBaseActivity {

	public WebView webView;

	public final View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}

	};

	public final View.OnClickListener doneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(RESULT_OK, null);
			finish();
		}

	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView; Android rejects window
		// feature requests made after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.help);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		TextView title = (TextView) findViewById(R.id.title_text);
		// The title joins the app name and the guide name with " > ".
		title.setText(getString(R.string.app_name) + " > " + getString(R.string.quick_start_guide));

		webView = (WebView) findViewById(R.id.help_contents);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		webView.setWebViewClient(new WebViewClient());
		String url = "file:///android_asset/html/quick_start_guide.html";
		webView.loadUrl(url);

		Button back = (Button) findViewById(R.id.back_button);
		back.setOnClickListener(cancelListener);

		Button done = (Button) findViewById(R.id.done_button);
		done.setOnClickListener(doneListener);

	}

}
