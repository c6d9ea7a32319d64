/*
 * Shows the wallet's issues as rows of half-height covers, reading them from IssueHandler's
 * database list. getView decodes and cuts a cover once per position and caches the top half in
 * bitmapList. When an issue has no usable small cover path, getView sends one
 * GET_ISSUE_SMALL_COVERS message per position to the given handler and shows the default cover
 * meanwhile. Call updateList after the database list changes so the per-position arrays stay
 * aligned with the list.
 */
package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.windowmanager.StoreWalletActivity;
import com.dravatix.magazine_phone.von.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the wallet issues and caches each issue's half-height cover, so a cover is decoded and
 * cut only once per issue.
 */
public class StoreWalletAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Issue> issueList = null; 
	private View.OnClickListener clickListener;
	private Bitmap[] bitmapList;
	/**
	 * Set true once a cover request for that position has been sent, so redrawing the same row
	 * sends at most one message.
	 */
	private boolean[] bCheckServer;
	private Handler coverhandler;
	private RelativeLayout wallet_layout;
	private Bitmap[] backup_bitmapList;
	private boolean[] backup_bCheckServer;
	/** The issue ids that the arrays' positions belong to. */
	private String[] issueIds;
	
	public StoreWalletAdapter(Context context, View.OnClickListener clickListener, Handler coverhandler){
		this.context = context;
		issueList = IssueHandler.me().getDbList();
		this.clickListener = clickListener;
		// The arrays are indexed by list position and must stay the same length as issueList;
		// updateList resizes them whenever the list is reloaded.
		bitmapList = new Bitmap[issueList.size()];
		bCheckServer = new boolean[issueList.size()];
		issueIds = new String[issueList.size()];
		for(int i=0; i<issueIds.length; i++){
			issueIds[i] = issueList.get(i).getIssueId();
		}
		this.coverhandler = coverhandler;
	}
	
	public int getCount() {
		return ((null != issueList)? issueList.size() : 0);
	}
	
	/**
	 * Returns the position, not the Issue; the tapped Issue is read from the cover view's tag.
	 */
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {	
		View view = convertView;
		if(view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.wallet_item, null);
		}
		
		wallet_layout = (RelativeLayout)view.findViewById(R.id.wallet_layout);
		Issue item = issueList.get(position);
		Bitmap oBitmap = null;
		Bitmap cuttedBitmap = null;
		ImageView new_book_ribbon = (ImageView)view.findViewById(R.id.new_tag);
		ImageView cover = (ImageView)view.findViewById(R.id.half_cover);
		// The tag is set on every call because rows are recycled and would otherwise carry another
		// row's Issue to clickListener.
		cover.setTag(issueList.get(position));
		cover.setOnClickListener(clickListener);
		if (item.getMySmallCoverPath() != null && item.getMySmallCoverPath().length() > 0 && (item.getMySmallCoverPath().contains(".jpg") || item.getMySmallCoverPath().contains(".png"))) {
			oBitmap = BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + item.getMySmallCoverPath());
		} else {
			oBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.main_contents_cover_default));
		}
		// Only covers decoded from a .jpg or .png path are cached; the default cover is cut on
		// each call and never stored, so a later call can still pick up a real cover path.
		if(bitmapList[position] == null){
			// Only the top half of the cover is shown
			if (item.getMySmallCoverPath() != null && item.getMySmallCoverPath().length() > 0 && (item.getMySmallCoverPath().contains(".jpg") || item.getMySmallCoverPath().contains(".png"))) {
				oBitmap = BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + item.getMySmallCoverPath());
				if (oBitmap == null) {
					oBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.main_contents_cover_default));
				}
				// A 300×400 cover yields a 300×200 bitmap from the top-left corner; the full
				// bitmap is recycled because only the cut copy is kept.
				cuttedBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight()/2);
				cover.setImageBitmap(cuttedBitmap);
				oBitmap.recycle();
				oBitmap = null;
				bitmapList[position] = cuttedBitmap;
			} else {
				// First time this position has no cover path: ask the handler to fetch this
				// Issue's small cover.
				if(bCheckServer[position] == false){
					bCheckServer[position] = true;
					Message msg = Message.obtain(coverhandler, StoreWalletActivity.GET_ISSUE_SMALL_COVERS, issueList.get(position));
					coverhandler.sendMessage(msg);
					oBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.main_contents_cover_default));
					cuttedBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight()/2);
					cover.setImageBitmap(cuttedBitmap);
				} else {
					oBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.main_contents_cover_default));
					cuttedBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight()/2);
					cover.setImageBitmap(cuttedBitmap);
					oBitmap.recycle();
					oBitmap = null;
				}
			}
		} else {
			cover.setImageBitmap(bitmapList[position]);
		}
		new_book_ribbon.setVisibility(View.GONE);
		// Row 0 always gets a ribbon, the new-and-event tag if its badge contains Y or else the
		// plain new tag; other rows show the event tag only for a Y badge and otherwise stay
		// invisible but keep their space.
		if(position == 0) {
			new_book_ribbon.setVisibility(View.VISIBLE);
			if(item.getEventBadge().contains("Y")){
				new_book_ribbon.setBackgroundResource(R.drawable.main_newbooks_tag_new_event);
			} else {
				new_book_ribbon.setBackgroundResource(R.drawable.main_newbooks_tag_new);
			}
		} else if(item.getEventBadge().contains("Y")) {
			new_book_ribbon.setVisibility(View.VISIBLE);
			new_book_ribbon.setBackgroundResource(R.drawable.main_newbooks_tag_event);
		} else{
			new_book_ribbon.setVisibility(View.INVISIBLE);
		}
		
		// Only the first row gets the highlighted background; resource 0 clears it on recycled
		// views.
		if(position == 0)
			wallet_layout.setBackgroundResource(R.drawable.thubmnail_thumbnail_bg_01);
		else
			wallet_layout.setBackgroundResource(0);
		
		return view;
	}
	
	/**
	 * Entries are matched by issue id, so a surviving issue keeps its cover and request flag even
	 * if its position moved.
	 */
	public void updateList(){
		notifyDataSetInvalidated();
		issueList = IssueHandler.me().getDbList();
		backup_bitmapList = new Bitmap[issueList.size()];
		backup_bCheckServer = new boolean[issueList.size()];
		String[] backup_issueIds = new String[issueList.size()];
		for(int i=0; i<backup_bitmapList.length; i++){
			backup_bitmapList[i] = null;
			backup_bCheckServer[i] = false;
			backup_issueIds[i] = issueList.get(i).getIssueId();
		}
		// Keep cached covers for entries that still exist, moved to where their issue now stands;
		// new issues start empty and unflagged.
		for(int i=0; i<backup_issueIds.length; i++){
			// indexOf searches the old ids linearly and returns the first match; -1 leaves the new
			// entry empty and unflagged.
			int old = Arrays.asList(issueIds).indexOf(backup_issueIds[i]);
			if(old >= 0){
				backup_bitmapList[i] = bitmapList[old];
				backup_bCheckServer[i] = bCheckServer[old];
			}
		}
		bitmapList = backup_bitmapList;
		bCheckServer = backup_bCheckServer;
		issueIds = backup_issueIds;
		backup_bitmapList = null;
		backup_bCheckServer = null;
	}
	
}
