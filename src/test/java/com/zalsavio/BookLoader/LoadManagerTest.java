/*
 * Runs LoadManager end to end against a local HTTP server that serves a two-entry zip slowly, then
 * reads the results from three places: the messages logged under the UnitySendMessage tag, the
 * notification under LoadManager.notifyId, and the files unpacked into the temporary folder.
 * Fields set before a task starts (lastModified, unknownLength, the zip bytes) change how serve
 * answers, and ranges records each request's Range header so a resume can be checked. waitUntil
 * idles the main looper so callbacks posted there run while the download goes on in other threads.
 */
package com.zalsavio.BookLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavio.activity.ZalsaVioActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LoadManagerTest {

	/**
	 * Sent as Last-Modified unless a test clears it; the cancel message must carry it, and the
	 * resume test passes it back to startTask.
	 */
	private static final String LAST_MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Seeded random bytes barely compress, so the zip stays over 3,000 bytes and, at 100 bytes per
	 * 40 ms, takes more than a second to send, which leaves room for a cancel mid-way.
	 */
	private final byte[] page = new byte[3000];
	/**
	 * Written from server threads and read by the test thread; a request without Range is recorded
	 * as the string "null".
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	private byte[] zip;
	private String lastModified = LAST_MODIFIED;
	/**
	 * When set, serve passes length 0 to sendResponseHeaders, which makes HttpServer send the body
	 * chunked with no Content-Length.
	 */
	private boolean unknownLength;
	private HttpServer server;
	/**
	 * "Books" is the object name that prefixes every message the tests expect, as in
	 * Books.OnCompleteLoadingBroadCast(1).
	 */
	private ActivityController<ZalsaVioActivity> controller = Robolectric.buildActivity(ZalsaVioActivity.class).setup();
	private LoadManager loadManager = new LoadManager(controller.get(), "Books");

	@Before
	public void setUp() throws IOException {
		new Random(1).nextBytes(page);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("title.txt"));
			out.write("A book".getBytes());
			out.putNextEntry(new ZipEntry("pages/1.bin"));
			out.write(page);
		}
		zip = bytes.toByteArray();
		// Port 0 lets the system pick a free port; startTask reads the real one from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets a pool thread, so a slow body still being sent does not hold up the
		// next request, such as the resume after a cancel.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/book.zip", this::serve);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Sends the zip, or its rest with 206 for a Range request, slowly enough that a cancel lands mid-way.
	 * A test may drop Last-Modified, or the length.
	 */
	private void serve(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(String.valueOf(range));
		// The header's digits give the offset: "bytes=1234-" becomes "1234", so the body restarts
		// at byte 1234 and its stated length is zip.length - 1234.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (lastModified != null) {
			exchange.getResponseHeaders().set("Last-Modified", lastModified);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, unknownLength ? 0 : zip.length - from);
		try (OutputStream body = exchange.getResponseBody()) {
			// The body goes out in 100-byte chunks, each flushed and 40 ms apart; a write that
			// fails because the client disconnected ends the loop through the catch below.
			for (int i = from; i < zip.length; i += 100) {
				body.write(zip, i, Math.min(100, zip.length - i));
				body.flush();
				Thread.sleep(40);
			}
		} catch (IOException | InterruptedException e) {
			// the client has gone
		}
	}

	/**
	 * Every task uses id 5 and the same server URL; the success and failure texts are what
	 * notificationText is later compared with, and lastModified is empty for a fresh download.
	 */
	private void startTask(String title, File book, String lastModified) {
		loadManager.startTask(5, title, "Ready to read", "Download failed",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/book.zip", book.getPath(), lastModified);
	}

	private static List<String> messages() {
		return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(m -> m.msg).collect(Collectors.toList());
	}

	/** Idles the main looper until done holds, for ten seconds at most. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds; on timeout it returns quietly and the
		// assertions that follow report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void waitFor(String message) throws InterruptedException {
		waitUntil(() -> messages().stream().anyMatch(m -> m.contains(message)));
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null once the notification has been cancelled, as the swipe and task-removed tests
		// expect.
		return shadowOf(manager).getNotification(LoadManager.notifyId);
	}

	private String notificationText() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void startTaskDownloadsAndUnpacksTheBook() throws Exception {
		File book = new File(folder.getRoot(), "5");
		// The book was downloaded before: the new one takes its place.
		assertTrue(new File(book, "pages").mkdirs());
		Files.writeString(new File(book, "title.txt").toPath(), "An old edition");
		// Both startTask calls run before any looper idle, so the second task starts while the
		// first is still downloading.
		startTask("A book", book, "");
		startTask("Another book", new File(folder.getRoot(), "6"), "");
		// The notification keeps the first task's title after the second task starts.
		assertEquals("A book", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		waitFor("OnCompleteLoadingBroadCast");

		assertTrue(messages().stream().anyMatch(m -> m.startsWith("Books.OnUpdateLoadingBroadCast(")));
		assertTrue(messages().contains("Books.OnCompleteLoadingBroadCast(1)"));
		assertEquals("Ready to read", notificationText());
		assertEquals("A book", Files.readString(new File(book, "title.txt").toPath()));
		assertArrayEquals(page, Files.readAllBytes(new File(book, "pages/1.bin").toPath()));
		// The partial download sits beside the book folder as its path plus ".zip" and must be
		// gone once unpacked.
		assertFalse(new File(book.getPath() + ".zip").exists());
	}

	/**
	 * Shared by the error tests: waits for the error message, whose argument is empty, and checks
	 * that the notification switched to the failure text.
	 */
	private void assertReportsAnError(File book) throws Exception {
		startTask("A book", book, "");

		waitFor("OnErorLoadingBroadCast");

		assertTrue(messages().contains("Books.OnErorLoadingBroadCast()"));
		assertEquals("Download failed", notificationText());
	}

	@Test
	public void downloadIntoAMissingFolderReportsAnError() throws Exception {
		// The parent folder "missing" is never created; the task must still end in an error
		// report.
		assertReportsAnError(new File(folder.getRoot(), "missing/5"));
	}

	@Test
	public void anUnknownLengthOrACorruptArchiveReportsAnErrorAndLeavesNoBook() throws Exception {
		unknownLength = true;
		assertReportsAnError(new File(folder.getRoot(), "5"));

		unknownLength = false;
		// Flipping one bit in the middle corrupts the archive while the served length stays the
		// same.
		zip[zip.length / 2] ^= 1;
		File book = new File(folder.getRoot(), "6");
		// The first task must release its wake lock, and the log is cleared so waitFor does not
		// match the first error message again.
		waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowLog.clear();
		assertReportsAnError(book);
		assertFalse(book.exists());
	}

	@Test
	public void aPartialFileWithoutLastModifiedIsDownloadedAfresh() throws Exception {
		lastModified = null;
		File book = new File(folder.getRoot(), "5");
		// A three-byte leftover stands where the partial file goes; with no Last-Modified served,
		// the unpacked page must still be complete and correct.
		Files.write(new File(book.getPath() + ".zip").toPath(), new byte[] { 1, 2, 3 });
		startTask("A book", book, "");

		waitFor("OnCompleteLoadingBroadCast");

		assertArrayEquals(page, Files.readAllBytes(new File(book, "pages/1.bin").toPath()));
	}

	@Test
	public void tappingTheNotificationOpensTheBook() throws Exception {
		startTask("A book", new File(folder.getRoot(), "5"), "");
		waitFor("OnCompleteLoadingBroadCast");

		// Sending the content intent starts the activity; that started intent is then delivered
		// with newIntent, followed by a plain Intent that must not switch the scene a second time.
		notification().contentIntent.send();
		controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
		controller.newIntent(new Intent());

		assertEquals(List.of("SceneManager.SwitchToPlayerByKey(5)"),
				messages().stream().filter(m -> m.startsWith("SceneManager.")).collect(Collectors.toList()));
	}

	@Test
	public void swipingTheNotificationAwayCancelsAndStartTaskResumes() throws Exception {
		File book = new File(folder.getRoot(), "5");
		File partial = new File(book.getPath() + ".zip");
		startTask("A book", book, "");
		waitFor("OnUpdateLoadingBroadCast");

		// The delete intent is what the system sends when the notification is swiped away.
		notification().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(messages().contains("Books.OnCancelledLoadingBroadCast(" + LAST_MODIFIED + ")"));
		assertNull(notification());
		// Once the wake lock is released the partial file has stopped growing, so its size can be
		// compared with the Range of the resumed request.
		waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		long partialSize = partial.length();
		assertTrue(partialSize > 0 && partialSize < zip.length);

		startTask("A book", book, LAST_MODIFIED);
		waitFor("OnCompleteLoadingBroadCast");

		// The resume asks only for the bytes after the partial file, for example bytes=1500- when
		// 1500 bytes were kept.
		assertEquals("bytes=" + partialSize + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(page, Files.readAllBytes(new File(book, "pages/1.bin").toPath()));
	}

	@Test
	public void removingTheAppFromRecentsClearsTheNotification() throws Exception {
		startTask("A book", new File(folder.getRoot(), "missing/5"), "");
		waitFor("OnErorLoadingBroadCast");

		// Even after a failed task, the service's onTaskRemoved, called when the app is removed
		// from recents, must remove the notification.
		Robolectric.buildService(DownloaderObserver.class).create().get().onTaskRemoved(new Intent());

		assertNull(notification());
	}
}
