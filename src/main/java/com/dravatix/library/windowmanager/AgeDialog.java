/*
 * Shows a dialog that asks the user to pick one of five age groups and stores the choice through
 * DEFINE. The static build method creates the dialog. Its views are looked up only in onCreate,
 * which runs when the dialog is first shown. Each of the five button layouts sends its click to
 * onClick, which turns the pressed layout into a group string from "10" to "50" and then closes
 * the dialog.
 */
package com.dravatix.library.windowmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.magazine_phone.von.R;

public class AgeDialog extends AlertDialog implements View.OnClickListener {

	private TextView			title;
	private TextView			description;
	
	private TextView			age10TV;
	private TextView			age20TV;
	private TextView			age30TV;
	private TextView			age40TV;
	private TextView			age50TV;
	
	private RelativeLayout 		btnAge10;
	private RelativeLayout 		btnAge20;
	private RelativeLayout 		btnAge30;
	private RelativeLayout 		btnAge40;
	private RelativeLayout 		btnAge50;


	/**
	 * Until show() triggers onCreate, the returned dialog has no view fields set.
	 */
	public static AgeDialog build(Context context) {
		return new AgeDialog(context);
	}


	protected AgeDialog(Context context) {
		super(context);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.age_dialog);

		title = (TextView) findViewById(R.id.dialog_title);
		description = (TextView) findViewById(R.id.dialog_message);
		
		age10TV = (TextView) findViewById(R.id.age10text);
		age20TV = (TextView) findViewById(R.id.age20text);
		age30TV = (TextView) findViewById(R.id.age30text);
		age40TV = (TextView) findViewById(R.id.age40text);
		age50TV = (TextView) findViewById(R.id.age50text);

		title.setTypeface(DEFINE.nanum_bold_face);
		description.setTypeface(DEFINE.nanum_face);

		age10TV.setTypeface(DEFINE.nanum_face);
		age20TV.setTypeface(DEFINE.nanum_face);
		age30TV.setTypeface(DEFINE.nanum_face);
		age40TV.setTypeface(DEFINE.nanum_face);
		age50TV.setTypeface(DEFINE.nanum_face);

		
		// Listeners are attached only here, after each layout is looked up, so onClick can rely on
		// all five button fields being set.
		btnAge10 = (RelativeLayout) findViewById(R.id.button1);
		btnAge10.setOnClickListener(this);
		btnAge20 = (RelativeLayout) findViewById(R.id.button2);
		btnAge20.setOnClickListener(this);
		btnAge30 = (RelativeLayout) findViewById(R.id.button3);
		btnAge30.setOnClickListener(this);
		btnAge40 = (RelativeLayout) findViewById(R.id.button4);
		btnAge40.setOnClickListener(this);
		btnAge50 = (RelativeLayout) findViewById(R.id.button5);
		btnAge50.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Matching is by view id, so tapping the third layout (button3) stores "30". A view that
		// matches none of the five still dismisses the dialog without storing anything.
		if (v.getId() == btnAge10.getId()) {
			DEFINE.setAgeGroup("10", false);
		} else if (v.getId() == btnAge20.getId()) {
			DEFINE.setAgeGroup("20", false);			
		} else if (v.getId() == btnAge30.getId()) {
			DEFINE.setAgeGroup("30", false);			
		} else if (v.getId() == btnAge40.getId()) {
			DEFINE.setAgeGroup("40", false);			
		} else if (v.getId() == btnAge50.getId()) {
			DEFINE.setAgeGroup("50", false);			
		}				
		dismiss();
	}
}
