/*
 * Shows a story screen whose image is loaded from a URL built from a string resource, with a
 * button that opens a second resource link through an ACTION_VIEW intent. The terms and policy
 * buttons both only make the rl_legal_loading layout visible.
 */
package com.raldavik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldavik.R;

public class StoryActivity extends Activity{
	Button learnmore;
	Button btn_terms,btn_policy;
	private RelativeLayout rl_legal_loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_story_activity);
		learnmore = (Button)findViewById(R.id.learnmore);
		btn_terms = (Button)findViewById(R.id.btn_terms);
		btn_policy = (Button)findViewById(R.id.btn_policy);
		rl_legal_loading = (RelativeLayout)findViewById(R.id.rl_legal_loading);
		ImageView iv_story =(ImageView)findViewById(R.id.iv_story);
		ImageLoader.getInstance().displayImage("http://"+getString(R.string.img_story), iv_story);
		learnmore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// startActivity throws ActivityNotFoundException if no app can handle this view
				// intent.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.link_story)));
				startActivity(intent);
			}
		});
		btn_terms.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Neither button loads content; each only reveals the loading layout.
				rl_legal_loading.setVisibility(View.VISIBLE);
			}
		});
		btn_policy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				rl_legal_loading.setVisibility(View.VISIBLE);
			}
		});
	}
}
