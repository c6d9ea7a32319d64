/*
 * Stand-in for the magazine viewer (outside code, not part of this project). A plain screen that
 * shows the issue's page images from its content folder one at a time, the next on a tap, and on
 * back returns RESULT_OK with "issueId", the last "pageName" shown and "pageCount" pages viewed,
 * as DEFINE.writeViewerResult reads them. Extras: "issue" (Issue), "pageName", "media" (Media).
 */
package com.dravatix.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dravatix.library.Media;
import com.dravatix.library.dbmanager.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class N2GViewerActivity extends Activity implements View.OnClickListener {

	private Issue issue;
	private Media media;
	private String[] pages = new String[0];
	private int current;
	private HashSet<String> viewed = new HashSet<String>();
	private ImageView pageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		issue = (Issue) getIntent().getSerializableExtra("issue");
		media = (Media) getIntent().getSerializableExtra("media");
		String pageName = getIntent().getStringExtra("pageName");

		ArrayList<String> names = new ArrayList<String>();
		File[] files = new File(issue.getMyContentPath()).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && !f.getName().startsWith(".")) names.add(f.getName());
			}
		}
		pages = names.toArray(new String[0]);
		// page2 before page10: shorter names first
		Arrays.sort(pages, new Comparator<String>() {
			public int compare(String a, String b) {
				return (a.length() != b.length()) ? a.length() - b.length() : a.compareTo(b);
			}
		});

		pageView = new ImageView(this);
		pageView.setOnClickListener(this);
		setContentView(pageView);

		current = Math.max(0, Arrays.asList(pages).indexOf(pageName));
		showPage();
	}

	@Override
	public void onClick(View v) {
		if (current + 1 < pages.length) {
			current++;
			showPage();
		}
	}

	private void showPage() {
		if (pages.length > 0) {
			viewed.add(pages[current]);
			pageView.setImageBitmap(BitmapFactory.decodeFile(new File(issue.getMyContentPath(), pages[current]).getPath()));
		}
		// Kept up to date, so the screen returns it however it closes.
		Intent data = new Intent();
		data.putExtra("issueId", issue.getIssueId());
		data.putExtra("pageName", (pages.length > 0) ? pages[current] : "");
		data.putExtra("pageCount", viewed.size());
		setResult(RESULT_OK, data);
	}
}
