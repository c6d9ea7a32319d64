/*
 * Shows the app information screen: the current and newest version names, a store button, and a
 * row that leads to settings. onCreate inflates the layout and initPhoneView wires the views. The
 * back button and the store image go to onClick. The settings and info rows go to
 * phoneClickListener, which starts InformationDetailActivity with a "mode" extra that the detail
 * screen uses to pick its layout.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobiders.lib.LogoActivity;
import com.dravatix.library.DEFINE;
import com.dravatix.magazine_phone.von.R;

public class InformationActivity extends Activity implements View.OnClickListener {
	private TextView	my_app_version;
	private TextView	my_newest_version;

	private ImageButton cancelBT;

	private ImageView   goMarket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_activity_phone);
		initPhoneView();
	}
	
	private void initPhoneView() {
		// The information title bar is also used by InformationDetailActivity.
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_INFOMATION);
		
		DEFINE.readSettingValue();
		
		cancelBT = (ImageButton)findViewById(R.id.btn_first_left);
		cancelBT.setOnClickListener(InformationActivity.this);
		
		findViewById(R.id.relative_setting).setOnClickListener(phoneClickListener);
		findViewById(R.id.relative_info).setOnClickListener(phoneClickListener);
		// The info row keeps its listener but is hidden, so from this screen only the settings row
		// opens the detail screen.
		findViewById(R.id.relative_info).setVisibility(View.GONE);
		
		my_app_version = (TextView)findViewById(R.id.tv_current_version);
		my_app_version.setTypeface(DEFINE.nanum_face);

		// Each version label is a localized prefix, a space and the version name held in DEFINE.
		my_app_version.setText(getString(R.string.current_version) + " " + DEFINE.DEF_APP_VERSION_NAME);
		
		my_newest_version = (TextView)findViewById(R.id.tv_newest_version);
		my_newest_version.setTypeface(DEFINE.nanum_face);

		my_newest_version.setText(getString(R.string.newest_version) + " " + DEFINE.DEF_NEWEST_APP_VERSION_NAME);
		
		TextView version_desc = (TextView)findViewById(R.id.tv_version_desc);
		version_desc.setTypeface(DEFINE.nanum_face);
		
		goMarket = (ImageView)findViewById(R.id.iv_market);
		// For the Play Store or no market type, the image is swapped for the Play Store button.
		// Other market types keep the image from the layout.
		if(DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_PLAY_STORE ||
				DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_NONE){
			goMarket.setImageResource(R.drawable.infosetting_btn_android_playstore);
		}
		goMarket.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_market:
			LogoActivity.goToStore(this, null);
			break;
		case R.id.btn_first_left:
			finish();
			// The screen underneath gets no enter animation while this one leaves with the down
			// animation.
			overridePendingTransition(0,R.anim.down);
			break;
		}
	}
	
	private View.OnClickListener phoneClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(InformationActivity.this, InformationDetailActivity.class);

			switch (v.getId()) {
			case R.id.relative_setting:
				// InformationDetailActivity compares this value with "setting". Any other value,
				// "info" included, gives the information layout.
				intent.putExtra("mode", "setting");
				break;
			case R.id.relative_info:
				intent.putExtra("mode", "info");				
				break;
			}
			startActivity(intent);
		}
	};	
}
