/*
 * Shows one feed item's content in a web view. onCreate sets the layout, reads the preferences and
 * finds the top bar label, the logo and the web view, and it must do this before loadFeedDetails
 * writes to those views. loadFeedDetails shows the title from the intent, hides the logo and
 * requests details for the "feed_id" extra with the stored token. On success the first feed's
 * content is wrapped in an HTML page with font rules, decoded and loaded.
 */
package com.drarimex.contact.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.models.Feed;
import com.drarimex.contact.models.FeedTable;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.customviews.CustomWebView;
import com.drarimex.contact.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InfoActivity extends ActionBarActivity {
	
	protected static final String TAG = InfoActivity.class.getName();
	
	private SharedPreferences sharedPreferences;
	
	private ImageView logoView;
	private TextView labelTopBar;
	private CustomWebView webView;

	private void loadFeedDetails()
	{
		// The intent's extras are expected to carry "feed_id" and "title".
		String idFeed = getIntent().getExtras().getString("feed_id");
		labelTopBar.setText(getIntent().getExtras().getString("title"));
		logoView.setVisibility(View.GONE);		
		Callback<FeedTable> callback = new Callback<FeedTable>() {
			@Override
			public void success(FeedTable feedTable, Response response) {
				List<Feed> feedList = feedTable.getTable();
				// An empty or missing list leaves the page blank.
				if (feedList == null || feedList.isEmpty()) return;
				Feed feed = feedList.get(0);
				showFeedContent(feed);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Log.debug("failure", "retrofit error " + retrofitError);
			}
		};
		RestClient restClient = new RestClient();
		ApiService apiService = restClient.getApiService();
		apiService.getFeedsDetails("GetFeedDetails",
				idFeed, 
				sharedPreferences.getString("token", ""),
				callback);
	
	}
	
	private void showFeedContent(Feed feed)
	{		
				
		String html = "<html><style type=\"text/css\">@font-face {font-family:verdana;src: url(\"fonts/verdana.ttf\")}@font-face {font-family:stag-medium;src: url(\"fonts/stag-medium-webfont.ttf\")}</style><body>" + feed.getContent()+
				"</body></html>";
		
		try {						
			// The whole page, CSS included, is URL-decoded before loading. For example, "%3Cb%3E"
			// in the content becomes "<b>" and "+" becomes a space. The decoded page is also
			// written to the log.
			webView.loadDataWithBaseURL("file:///android_asset/", URLDecoder.decode(html, "UTF-8"), "text/html", "UTF-8", null);
			Log.warn(TAG, URLDecoder.decode(html, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	private void initComponents()
	{
		View v = getSupportActionBar().getCustomView();		
		labelTopBar = v.findViewById(R.id.labelTopBar);
		logoView = v.findViewById(R.id.atosLogo);
		webView = findViewById(R.id.webView);
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
				
		sharedPreferences = App.instance.getPreferences();
		
		initComponents();

		loadFeedDetails();
		
	}

	

}
