/*
 * Pins FileManager's path rules. An issue folder is valid only when it exists and holds page1.png.
 * A cover path matches a url only when the file is saved in the cover folder and its name matches
 * the url's file name, here despite the different case. A log file keeps only the last save, and a
 * read with true deletes it.
 */
package com.dravatix.library.filemanager;

import static org.junit.Assert.*;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import java.io.ByteArrayInputStream;
import org.junit.Test;

public class FileManagerTest extends LibraryTestBase {

	@Test
	public void issuePathAndCoverPathRules() {
		FileManager fm = FileManager.me();
		String dir = DEFINE.DEF_MAGAZINE_DIRECTORY + "2001/";
		assertFalse(FileManager.isValidIssuePath(null));
		assertFalse(FileManager.isValidIssuePath(""));
		assertFalse(FileManager.isValidIssuePath(dir));
		fm.makeDir(dir);
		assertFalse(FileManager.isValidIssuePath(dir));
		fm.makeEmptyFile(dir, "page1.png");
		assertTrue(FileManager.isValidIssuePath(dir));

		String url = "http://127.0.0.1/files/S2001.PNG";
		// Before the file is saved the names do not count as equal.
		assertFalse(FileManager.isEqualCoverPath(url, "S2001.png"));
		assertTrue(fm.saveCoverFile(new ByteArrayInputStream(new byte[] {1, 2}),
				DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, "S2001.png"));
		assertTrue(FileManager.isEqualCoverPath(url, "S2001.png"));
		assertFalse(FileManager.isEqualCoverPath(url, "S2002.png"));
		// An empty local name or a null url never matches.
		assertFalse(FileManager.isEqualCoverPath(url, ""));
		assertFalse(FileManager.isEqualCoverPath(null, "S2001.png"));
	}

	@Test
	public void readLogFileGivesEmptyWhenNoneAndDeletesWhenAsked() {
		FileManager fm = FileManager.me();
		String dir = DEFINE.DEF_MAGAZINE_DIRECTORY;
		assertEquals("", fm.readLogFile(dir, "t.txt", true));
		fm.saveLogFile("<log>1</log>", dir, "t.txt");
		fm.saveLogFile("<log>2</log>", dir, "t.txt");
		// The second save replaces the first rather than adding to it.
		assertEquals("<log>2</log>", fm.readLogFile(dir, "t.txt", false));
		assertEquals("<log>2</log>", fm.readLogFile(dir, "t.txt", true));
		// The read with true above deleted the file, so this read gives an empty string.
		assertEquals("", fm.readLogFile(dir, "t.txt", false));
	}
}
