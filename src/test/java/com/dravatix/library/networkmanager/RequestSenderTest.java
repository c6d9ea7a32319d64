/*
 * Each test builds a request with XMLMaker, sends it with a new RequestSender and reads the reply
 * with JSONParser or from the server's own records. The server holds 14 issues, served 10 per
 * page. The log test stops the server and starts a new one partway through.
 */
package com.dravatix.library.networkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.server.LibraryServer;

import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.junit.Test;

/** The requests, logs and downloads of RequestSender, read by JSONParser, against the library server. */
public class RequestSenderTest extends LibraryTestBase {

	/**
	 * Fetches issue page n; an empty list means the page has no issues.
	 */
	private List<Issue> page(int n) {
		return JSONParser.me().parseIssueList(new RequestSender().sendRequest(XMLMaker.me().RequestIssueList(n)));
	}

	@Test
	public void uaidAndIssuePages() {
		String uaid = JSONParser.me().parseRequestUAID(new RequestSender().sendRequest(XMLMaker.me().RequestUAID()));
		assertFalse(uaid.isEmpty());
		// Each UAID request gives a different id.
		assertNotEquals(uaid, JSONParser.me().parseRequestUAID(new RequestSender().sendRequest(XMLMaker.me().RequestUAID())));

		List<Issue> first = page(1);
		assertEquals(10, first.size());
		assertEquals("1001", first.get(0).getIssueId());
		assertEquals(1, first.get(0).getIssueOrder());
		// Cover urls point at the server's /files/ path, found by swapping that path for the
		// request listener path.
		assertTrue(first.get(0).getSmallCoverUrl().startsWith(server.requestUrl().replace("/Library/RequestListener", "/files/")));
		assertEquals(4, page(2).size());
		assertTrue(page(3).isEmpty());
	}

	@Test
	public void failedLogIsKeptAndSentWithTheNext() throws Exception {
		// With the server stopped the send fails and the log entry is saved in vlog.txt.
		server.stop();
		new RequestSender().sendLogForIssueViewNotification(context, "1001", 3);
		assertTrue(FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, "vlog.txt", false).contains("<issue_id>1001</issue_id>"));

		// The new server needs the request url set again before the next send.
		server = LibraryServer.start();
		DEFINE.DEF_REQUEST_URL = server.requestUrl();
		new RequestSender().sendLogForIssueViewNotification(context, "1002", 5);
		assertEquals("", FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, "vlog.txt", false));
		// One request carries both the new entry and the saved one, and the saved file is emptied
		// after it.
		List<String> bodies = server.received("RequestIssueViewNotification");
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0).contains("<issue_id>1002</issue_id><count>5</count>"));
		assertTrue(bodies.get(0).contains("<issue_id>1001</issue_id><count>3</count>"));
	}

	@Test
	public void downloadResumesFromBytePosition() throws Exception {
		String url = page(1).get(0).getContentUrl();
		HttpResponse whole = new RequestSender().sendRequestForDataReceive(url, 0);
		assertEquals(200, whole.getStatusLine().getStatusCode());
		byte[] all = whole.getEntity().getContent().readAllBytes();

		// With a start byte of 100 the reply is 206 with a Content-Range header; for a 1000-byte
		// file that is bytes 100-999/1000, and the body is bytes 100 to 999 of the whole.
		HttpResponse rest = new RequestSender().sendRequestForDataReceive(url, 100);
		assertEquals(206, rest.getStatusLine().getStatusCode());
		assertEquals("bytes 100-" + (all.length - 1) + "/" + all.length, rest.getFirstHeader("Content-Range").getValue());
		assertArrayEquals(Arrays.copyOfRange(all, 100, all.length), rest.getEntity().getContent().readAllBytes());
	}
}
