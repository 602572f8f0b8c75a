/*
 * Shows the about/update screen, made of a banner image loaded from a drawable resource, an update
 * button that only shows a tip toast, and a feedback link that opens an email composer.
 * versionCheck sends an asynchronous GET to an update endpoint; it ignores the response and leaves
 * failures to the default handler.
 */
package com.raldavik.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;

public class AboutUpdateActivity extends Activity {
	Button check_update;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_update_activity);
		check_update = (Button) findViewById(R.id.check_update);
		TextView tv_reviewgmail = (TextView) findViewById(R.id.tv_reviewgmail);
		ImageView iv_story = (ImageView)findViewById(R.id.iv_story);
		ImageLoader.getInstance().displayImage("drawable://" + R.drawable.update_tip, iv_story);
		check_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AboutUpdateActivity.this, getResources().getString(R.string.check_update_tip), Toast.LENGTH_SHORT).show();
			}
		});
		tv_reviewgmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the handlers to email apps, with the
				// subject and body prefilled.
				Intent data=new Intent(Intent.ACTION_SENDTO);  
		        data.setData(Uri.parse("mailto:contact@mailbox.example"));  
		        data.putExtra(Intent.EXTRA_SUBJECT, "Feedback");  
		        data.putExtra(Intent.EXTRA_TEXT, "Bug");  
		        try {
		            startActivity(data);
		        } catch (ActivityNotFoundException e) {
		            // no email app on the device: the tap does nothing
		        }
			}
		});
	}
	public void versionCheck(){
		System.out.println("versionCheck");
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://update.example/softupdate.asp?versionUpde=true&platform=android", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			};
		});
	}
}
