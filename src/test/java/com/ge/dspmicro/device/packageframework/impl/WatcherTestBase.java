/*
 * Shared fixture for the watcher tests. Each test binds a fake identity and a fake cloud client
 * factory to a real PackageService, writes package files into the watch and log folders, and waits
 * for the watcher thread to react. cleanData wipes the data tree before each test, and stop()
 * deactivates after it and checks that the watcher thread has ended. Posts made through the fake
 * factory's clients go into a blocking queue, which assertPosted drains one at a time. Every wait
 * is bounded, polling at most 300 times 100 ms apart or blocking for 20 seconds.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.packageframework.api.PackageFrameworkConstants;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.junit.After;
import org.junit.Before;

import stubs.host.ClientIdentityStandIn;

/**
 * Fakes of the host's services, bound to PackageService as DS binds them, and the files of a
 * deployment as the package framework leaves them.
 */
public abstract class WatcherTestBase {

	protected static final Path WATCH = PackageFrameworkConstants.PM_PATH_APPDATA_PF;
	protected static final Path LOGS = PackageFrameworkConstants.PM_PATH_INSTALLATION_LOGS;
	protected static final String DEVICE_MGMT = "http://cloud.test:8443/svc/device/v1/device-mgmt/device/";

	protected final PackageService service = new PackageService();
	protected final FakeFactory factory = new FakeFactory();

	@Before
	public void cleanData() throws IOException {
		// Removes the whole tree two levels above the watch folder, so nothing from an earlier
		// test remains. Only LOGS is recreated, so WATCH is absent until activation or a test
		// makes it.
		FileUtils.deleteDirectory(WATCH.getParent().getParent().toFile());
		Files.createDirectories(LOGS);
	}

	@After
	public void stop() throws InterruptedException {
		// The thread is looked up before deactivating, because watcherThread skips threads that
		// are no longer alive.
		SoftwareStatusWatcher thread = watcherThread();
		service.deactivate(null);
		if (thread != null) {
			// Waits up to 10 seconds. A watcher still alive here would otherwise be the one
			// watcherThread finds in the next test.
			thread.join(10000);
			assertFalse("the watcher thread ended", thread.isAlive());
		}
	}

	/** Binds an identity and the factory, activates, and waits until the watcher waits for events. */
	protected void start(IClientIdentity identity) throws Exception {
		service.setClientIdentity(identity);
		service.setPredixHttpClientFactory(factory);
		service.activate(null);
		awaitIdle();
	}

	protected static void awaitIdle() throws InterruptedException {
		// 300 checks 100 ms apart give about 30 seconds. Only WAITING counts as idle, so a watcher
		// not yet started, sleeping with a timeout or still working keeps the loop going.
		for (int i = 0; i < 300; i++) {
			SoftwareStatusWatcher thread = watcherThread();
			if (thread != null && thread.getState() == Thread.State.WAITING) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the watcher did not wait for events");
	}

	protected static SoftwareStatusWatcher watcherThread() {
		// Scans every live thread in the JVM. With more than one watcher alive, whichever is met
		// first is returned.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SoftwareStatusWatcher && thread.isAlive()) {
				return (SoftwareStatusWatcher) thread;
			}
		}
		return null;
	}

	/** Writes the log and the properties file of a package, then its signature file. */
	protected static void deploy(String pkg, String sigExtension, String signature) throws IOException {
		// The log and properties file go first and the signature file last, so the rest of the
		// deployment is in place when the signature appears.
		write(LOGS.resolve(pkg + ".log"), "installation log of " + pkg);
		// Fixed timestamps let assertPosted expect 1000 and 2000 for every package.
		write(WATCH.resolve(pkg + ".properties"), "startTimestamp=1000\nendTimestamp=2000\n");
		write(WATCH.resolve(pkg + sigExtension), signature);
	}

	protected static void write(Path path, String text) throws IOException {
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits until the watcher has removed every signature and properties file. */
	protected static void awaitWatchFolderEmpty() throws InterruptedException {
		// list() counts every entry in WATCH, so any leftover file keeps the loop waiting and then
		// fails the assertion.
		for (int i = 0; i < 300 && WATCH.toFile().list().length > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("the signature and properties files are gone", 0, WATCH.toFile().list().length);
	}

	/** Checks the next post: its whole URI, its form fields, and that its log part gunzips to the log. */
	protected void assertPosted(String uri, String pkg, String appName, String version, String deviceId) throws Exception {
		// Blocks for the next post in arrival order and consumes it, so later calls and
		// posts.isEmpty() see only what remains.
		Post post = factory.posts.poll(20, TimeUnit.SECONDS);
		assertNotNull("a post was made", post);
		assertEquals(URI.create(uri), post.uri);
		assertEquals(appName, post.field("appName"));
		assertEquals(version, post.field("appVersion"));
		assertEquals(deviceId, post.field("deviceId"));
		assertEquals("1000", post.field("startTimestamp"));
		assertEquals("2000", post.field("endTimestamp"));
		assertTrue(post.body.contains("name=\"log\"; filename=\"logfile.gz\""));
		// The body was decoded as ISO-8859-1, which maps each byte to one char. Re-encoding the
		// field the same way restores the gzip bytes exactly.
		byte[] log = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(
				post.field("log").getBytes(StandardCharsets.ISO_8859_1))));
		assertEquals("installation log of " + pkg, new String(log, StandardCharsets.UTF_8));
	}

	/** The host's identity: enrolled or not, with a cloud upload URL that has a port and a path. */
	protected static IClientIdentity identity(String deviceId, boolean enrolled) throws MalformedURLException {
		return new ClientIdentityStandIn(deviceId, enrolled, new URL("http://cloud.test:8443/upload/path"));
	}

	protected static class Post {
		final URI uri;
		final String body;

		Post(URI uri, HttpEntity entity) throws IOException {
			this.uri = uri;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			entity.writeTo(bytes);
			// ISO-8859-1 keeps each byte as one char, so binary parts such as the gzipped log
			// survive for field to cut out.
			this.body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		/** The content of a form part, as ISO-8859-1 text. */
		String field(String name) {
			// Matches lazily from the first header naming the part, past the blank line ending its
			// headers, up to the CRLF before the next boundary. DOTALL lets the content span
			// lines. For example, a part whose headers end in a blank line, followed by app and
			// then a CRLF and the boundary, gives app. The name goes into the regex as it is.
			Matcher part = Pattern.compile("name=\"" + name + "\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
			assertTrue("the post has the part " + name, part.find());
			return part.group(1);
		}
	}

	/** Its clients record each post and answer with the given response (null: no answer). */
	protected static class FakeFactory implements IPredixCloudHttpClientFactory {
		final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
		/**
		 * Tests change this while the watcher thread's client reads it, hence volatile. null makes
		 * the client answer null.
		 */
		volatile HttpResponseWrapper response = new HttpResponseWrapper(200, "OK");
		/**
		 * Only the latest client is kept, and deleted records what the service hands back, so a
		 * test can compare the two.
		 */
		IHttpClient created;
		IHttpClient deleted;

		@Override
		public IHttpClient createPredixCloudHttpClient() {
			// Each call makes a new client and replaces created. Its post records the request,
			// then returns whatever response is set at that moment.
			created = (uri, entity) -> {
				try {
					posts.add(new Post(uri, entity));
				} catch (IOException e) {
					// post may throw only InterruptedException, so an IOException from reading the
					// entity is rethrown unchecked.
					throw new IllegalStateException(e);
				}
				return response;
			};
			return created;
		}

		@Override
		public void deleteHttpClient(IHttpClient httpClient) {
			deleted = httpClient;
		}
	}
}
