package com.fw.gps.xinmai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.xinmai.R;

/**
 * Shows the page of the extra "url", titled with the extra "title" or else "search".
 */
public class Web extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String title = getIntent().getStringExtra("title");
		// NavigationView passes no "title", so its search text becomes the heading.
		if (title == null)
			title = getIntent().getStringExtra("search");
		((TextView) findViewById(R.id.textView_Title)).setText(title);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Both settings apply before loadUrl, so the first page already runs with them.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Links open inside this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
