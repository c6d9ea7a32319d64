/*
 * Checks IssueHandler's shared list. Loading and syncing fill the same list object in place, and
 * updating a detached Issue writes its local fields through. Fetching a second page keeps those
 * fields and numbers the issues in order. Deleting downloaded issues removes their folders and
 * clears the content path in place.
 */
package com.dravatix.library.dbmanager;

import static org.junit.Assert.*;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;

public class IssueHandlerTest extends LibraryTestBase {

	@Test
	public void refetchKeepsLocalFieldsAndListIsSharedAndOrdered() {
		IssueHandler h = IssueHandler.me();
		ArrayList<Issue> list = h.getDbList();
		loadFirstPage();
		// The list object stays the same, so anything holding getDbList's result sees each sync.
		assertSame(list, h.getDbList());
		assertEquals(10, list.size());
		assertEquals("1001", list.get(0).getIssueId());

		// a detached copy, as an Intent extra is
		Issue copy = list.get(3);
		// After this, copy is no longer the list's element 3 (checked below), so it behaves like
		// an Issue passed in an Intent.
		h.synchronizeDBList(context);
		String path = DEFINE.DEF_MAGAZINE_DIRECTORY + copy.getIssueId() + "/";
		FileManager.me().makeDir(path);
		// A folder holding page1.png counts as a valid issue path, so this issue counts as
		// downloaded.
		FileManager.me().makeEmptyFile(path, "page1.png");
		copy.setMyContentPath(path);
		copy.setMySmallCoverPath("s.png");
		copy.setMyLargeCoverPath("l.png");
		copy.setDownloadStopped("Y");
		copy.setRememberLastView("page2.png");
		copy.setContentVersionName("0.9");
		h.updateOneIssue(context, copy);
		assertNotSame(copy, list.get(3));
		assertEquals(path, list.get(3).getMyContentPath());

		assertTrue(h.setPageCount(context, 1));
		assertTrue(h.setPageCount(context, 2));
		// The server has 14 issues, 10 on page 1 and 4 on page 2, so page 3 is refused and the
		// page count stays 2.
		assertFalse(h.setPageCount(context, 3));
		assertEquals(2, h.getPageCount());
		h.synchronizeDBList(context);
		assertSame(list, h.getDbList());
		assertEquals(14, list.size());
		for (int i = 0; i < 14; i++) {
			assertEquals(i + 1, list.get(i).getIssueOrder());
		}
		Issue kept = list.get(3);
		assertEquals(path, kept.getMyContentPath());
		assertEquals("s.png", kept.getMySmallCoverPath());
		assertEquals("l.png", kept.getMyLargeCoverPath());
		assertEquals("Y", kept.getDownloadStopped());
		assertEquals("page2.png", kept.getRememberLastView());
		assertEquals("0.9", kept.getContentVersionName());
		// Only the issue given a content folder counts as downloaded.
		assertEquals(1, h.getDbListWithDownloadedIssues().size());

		h.deleteManyIssues(context, h.getDbListWithDownloadedIssues());
		assertFalse(new File(path).exists());
		// kept is the object held in the list, and the delete cleared its path in place.
		assertEquals("", kept.getMyContentPath());
		h.synchronizeDBList(context);
		assertEquals(0, h.getDbListWithDownloadedIssues().size());
	}
}
