package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.TwitterHandler;

import java.util.ArrayList;

/**
 * Share dialog: the app's name, the newest issue's name and the store link, editable, posted to
 * Facebook (type 0) or Twitter (type 1) on the post button. It closes after posting.
 */
public class SnsDialog extends AlertDialog implements View.OnClickListener {

	private static final int TYPE_FACEBOOK = 0;	// any other type is Twitter

	private final Activity activity;
	private final int type;

	private TextView title;
	private EditText message;
	private Button post;


	public static SnsDialog build(Activity activity, int type) {
		return new SnsDialog(activity, type);
	}


	protected SnsDialog(Activity activity, int type) {
		super(activity);
		this.activity = activity;
		this.type = type;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sns_dialog);
		// AlertDialog keeps the keyboard away when it was built without a text field of its own.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		title = (TextView) findViewById(R.id.dialog_title);
		message = (EditText) findViewById(R.id.sns_text);
		post = (Button) findViewById(R.id.sns_post);

		title.setTypeface(DEFINE.nanum_bold_face);
		message.setTypeface(DEFINE.nanum_face);

		title.setText((type == TYPE_FACEBOOK) ? R.string.share_facebook : R.string.share_twitter);

		// The list is in issue_order, so the newest issue comes first.
		StringBuilder text = new StringBuilder(activity.getString(R.string.app_name));
		ArrayList<Issue> issueList = IssueHandler.me().getDbList();
		if (issueList.size() > 0)
			text.append(" ").append(issueList.get(0).getIssueName());
		text.append(" ").append(DEFINE.DEF_MAGAZINE_HTTP_URI);
		message.setText(text.toString());

		post.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		String text = message.getText().toString();
		boolean posted;

		if (type == TYPE_FACEBOOK)
			posted = FacebookHandler.getInstance(activity).post(text);
		else
			posted = TwitterHandler.getInstance(activity).post(text);

		Toast.makeText(activity, posted ? R.string.sns_posted : R.string.sns_post_failed, Toast.LENGTH_SHORT).show();
		dismiss();
	}
}
