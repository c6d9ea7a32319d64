/*
 * Shows a dialog that asks for a gender. Views and fonts are set up in onCreate, and both choice
 * layouts send their clicks to onClick, which stores "M" or "F" through DEFINE.setGender and then
 * closes the dialog.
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

public class GenderDialog extends AlertDialog implements View.OnClickListener {

	private TextView			title;
	private TextView			description;
	private TextView			maletext;
	private TextView			femaletext;
	private RelativeLayout 						male;
	private RelativeLayout 						female;


	public static GenderDialog build(Context context) {
		return new GenderDialog(context);
	}


	/**
	 * Protected, so callers create the dialog through build.
	 */
	protected GenderDialog(Context context) {
		super(context);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gender_dialog);

		title = (TextView) findViewById(R.id.dialog_title);
		description = (TextView) findViewById(R.id.dialog_message);
		maletext = (TextView) findViewById(R.id.maletext);
		femaletext = (TextView) findViewById(R.id.femaletext);

		title.setTypeface(DEFINE.nanum_bold_face);
		description.setTypeface(DEFINE.nanum_face);
		maletext.setTypeface(DEFINE.nanum_face);
		femaletext.setTypeface(DEFINE.nanum_face);

		male = (RelativeLayout) findViewById(R.id.button1);
		male.setOnClickListener(this);
		female = (RelativeLayout) findViewById(R.id.button2);
		female.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// The male layout (button1) stores "M" and the female layout (button2) stores "F". Every
		// click dismisses the dialog, even one that matches neither.
		if (v.getId() == male.getId()) {
			DEFINE.setGender("M", false);
		} else if (v.getId() == female.getId()) {
			DEFINE.setGender("F", false);			
		}	
		dismiss();
	}
}
