/*
 * Two tests cover DAHotSwapContextListener. The first deploys a one-servlet application "demo"
 * into the server's embedded Tomcat and patches the application's Greeter through a ujar placed
 * beside its jar. It checks the patched greeting over HTTP, then drops the patch from the server's
 * list and checks that the old greeting is back. The second calls the listener directly with a
 * proxy ServletContext. It collects the "Real Path" log records to see which folder the listener
 * keys the class loader by.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.delta.agent.DAHotSwapContextListener;
import com.zoho.delta.examples.DeltaSetup;
import com.zoho.delta.webdemo.Greeter;
import com.zoho.delta.webdemo.GreetingServlet;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * DAHotSwapContextListener records a web application's class loader in an embedded Tomcat,
 * and a patch's hot swap reaches a class of that application through it.
 */
class WebAppHotSwapJobTest {

	/**
	 * metadata-complete stops annotation scanning, so only the listener and the /greet servlet
	 * declared here are set up.
	 */
	private static final String WEB_XML = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\" metadata-complete=\"true\">"
			+ "<listener><listener-class>com.zoho.delta.agent.DAHotSwapContextListener</listener-class></listener>"
			+ "<servlet><servlet-name>greet</servlet-name><servlet-class>" + GreetingServlet.class.getName() + "</servlet-class></servlet>"
			+ "<servlet-mapping><servlet-name>greet</servlet-name><url-pattern>/greet</url-pattern></servlet-mapping></web-app>";

	@Test
	void hotSwapReachesTheWebApplicationsOwnClass() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("webapp"); ServerRun run = t.start()) {
			Path webapps = t.setup.home.resolve("webapps");
			// The application's own jar holds Greeter and GreetingServlet, copied from this test's
			// class path.
			Path lib = Files.createDirectories(webapps.resolve("demo/WEB-INF/lib"));
			DeltaSetup.write(webapps.resolve("demo/WEB-INF/web.xml"), WEB_XML);
			Files.write(lib.resolve("greeting.jar"), DeltaSetup.jar(Map.of(Greeter.class.getName(), DeltaSetup.classBytes(Greeter.class),
					GreetingServlet.class.getName(), DeltaSetup.classBytes(GreetingServlet.class))));
			byte[] patched = DeltaSetup.patchedClass(Greeter.class.getName(), Map.of("text", "{ return \"hello from the patched web application\"; }"));
			// The ujar's entry name follows the path of WEB-INF/lib/greeting.jar, and the conf
			// line below names that lib folder as a hot swap directory.
			t.setup.buildPatch("web-1.7.1.ppm", Map.of("webapps/demo/WEB-INF/lib/greeting.ujar", DeltaSetup.jar(Map.of(Greeter.class.getName(), patched))),
					DeltaSetup.handlerClass(""), "signer");
			JSONObject record = t.setup.patchRecord(101, "1.7.0", "1.7.1", "web-1.7.1.ppm");
			t.setup.writeManifests(List.of(record));
			t.conf("delta_agent.properties", "tomcat.hotswap.dirs=webapps/demo/WEB-INF/lib");

			// The "webapp" command deploys the given webapps folder and answers the port the
			// application is served on.
			URI greet = URI.create("http://127.0.0.1:" + run.call("webapp " + webapps) + "/demo/greet");
			// Awaited before the first request, so the listener has recorded the application's
			// class loader under its lib folder.
			run.await("Real Path :: " + lib);
			assertEquals("hello from the web application", get(greet));
			run.call("start");
			run.await("DA019 web-1.7.1.ppm");
			assertEquals("hello from the patched web application", get(greet));
			run.await("Skipping the scheduling of patches");
			assertEquals("true", run.call("hotswapped"), "no class of the patch was skipped");

			// put() changes the same record in place, so the rewritten manifest lists patch 101
			// with a different checksum. sync() then answers "false", the message reading that the
			// server no longer lists the patch.
			t.setup.writeManifests(List.of(record.put("checksum", "0".repeat(128))));
			assertEquals("false", run.sync(), "the server no longer lists the patch");
			assertEquals("hello from the web application", get(greet), "the revert reaches the web application's class");
		}
	}

	@Test
	void classLoaderKeyIsTheApplicationsLibFolderWhenItsPathHoldsTheContextNameEarlier() {
		// Holds the parameter of every "Real Path :: {0}" record the listener logs.
		List<Object> keys = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if ("Real Path :: {0}".equals(record.getMessage())) {
					keys.add(record.getParameters()[0]);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The real path "/srv/demo/webapps/demo" holds the context name "demo" once before the
		// application's own folder. Every method not named here returns null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getContextPath" -> "/demo";
					case "getRealPath" -> "/srv/demo/webapps/demo" + args[0];
					case "getClassLoader" -> getClass().getClassLoader();
					default -> null;
				});
		Logger logger = Logger.getLogger(DAHotSwapContextListener.class.getName());
		logger.addHandler(handler);
		try {
			new DAHotSwapContextListener().contextInitialized(new ServletContextEvent(context));
		} finally {
			// Removed in finally so the logger does not keep this handler after the test.
			logger.removeHandler(handler);
		}
		// Exactly one key is expected: the real path of WEB-INF/lib under the application's
		// folder, in this platform's separators.
		assertEquals(List.of(Paths.get("/srv/demo/webapps/demo/WEB-INF/lib").toString()), keys);
	}

	private static String get(URI uri) throws Exception {
		// A new client for each request; the body is read as a string.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
