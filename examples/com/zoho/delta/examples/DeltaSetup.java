package com.zoho.delta.examples;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes what a run of the delta agent needs and the repository does not hold, below one folder of
 * target/: key material made with the JDK's keytool (a CA, the update server's TLS key, patch signing
 * keys), patches signed with jarsigner, the update server's folder, and a server home with the sample
 * conf files of examples/delta/conf and the installer jar (lib/UpdateManager.jar). It also starts the
 * product server JVM with the settings that point the agent at the update server stand-in.
 */
public final class DeltaSetup {

	/** The host of the agent's production update URL. */
	public static final String HOST = "updates.example";
	public static final String PASSWORD = "delta-run";
	public static final String PRODUCT = "MickeyAuthentication";
	public static final String AUTH_CLASS = "com.zoho.authentication.MickeyAuthentication";
	public static final String HANDLER_CLASS = "com.zoho.delta.agent.HotSwapHandlerImpl";

	public final Path pki;
	public final Path folder;
	public final Path home;

	/** Keys in pki; the update server's folder and the server home in dir. */
	public DeltaSetup(Path pki, Path dir) {
		this.pki = pki.toAbsolutePath();
		folder = dir.toAbsolutePath().resolve("server");
		home = dir.toAbsolutePath().resolve("home");
	}

	/** Makes the keys once; later runs reuse them. */
	public void makeKeys() throws Exception {
		if (Files.exists(pki.resolve("truststore.p12"))) {
			return;
		}
		Files.createDirectories(pki);
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Delta Run CA", "-ext", "bc:c", "-validity", "365", "-keystore", "ca.p12");
		keytool("-exportcert", "-rfc", "-alias", "ca", "-file", "ca.pem", "-keystore", "ca.p12");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "truststore.p12");
		issue("server", "CN=" + HOST, "san=dns:" + HOST);
		issue("signer", "CN=Delta Run Patch Signer", "ku=digitalSignature");
		keytool("-genkeypair", "-alias", "old-signer", "-keyalg", "EC", "-dname", "CN=Delta Run Old Signer", "-validity", "365", "-keystore", "old-signer.p12");
		keytool("-exportcert", "-rfc", "-alias", "old-signer", "-file", "old-signer.pem", "-keystore", "old-signer.p12");
	}

	/** A key pair in <name>.p12 whose certificate, <name>.pem, the CA issued. */
	private void issue(String name, String dname, String ext) throws Exception {
		keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", dname, "-validity", "365", "-keystore", name + ".p12");
		keytool("-certreq", "-alias", name, "-file", name + ".csr", "-keystore", name + ".p12");
		keytool("-gencert", "-alias", "ca", "-infile", name + ".csr", "-outfile", name + ".pem", "-rfc", "-ext", ext, "-validity", "365", "-keystore", "ca.p12");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", name + ".p12");
		keytool("-importcert", "-alias", name, "-file", name + ".pem", "-keystore", name + ".p12");
	}

	private void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(jdkTool("keytool"), "-J-XX:TieredStopAtLevel=1", "-storetype", "PKCS12", "-storepass", PASSWORD));
		command.addAll(Arrays.asList(args));
		run(command, pki);
	}

	private static String jdkTool(String name) {
		return Paths.get(System.getProperty("java.home"), "bin", name).toString();
	}

	private static void run(List<String> command, Path dir) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException(command.get(0) + " failed: " + output);
		}
	}

	/** The class's bytes with the given method bodies replaced (javassist source syntax). */
	public static byte[] patchedClass(String className, Map<String, String> bodies) throws Exception {
		CtClass ctClass = new ClassPool(true).get(className);
		for (Map.Entry<String, String> body : bodies.entrySet()) {
			ctClass.getDeclaredMethod(body.getKey()).setBody(body.getValue());
		}
		return ctClass.toBytecode();
	}

	/** The MickeyAuthentication class whose version() answers the given version. */
	public static byte[] authClass(String version) throws Exception {
		return patchedClass(AUTH_CLASS, Map.of("version", "{ return \"" + version + "\"; }"));
	}

	/** A hot-swap handler that says what it is called for; postInvoke then runs the given statement. */
	public static byte[] handlerClass(String postInvokeStatement) throws Exception {
		Map<String, String> bodies = new LinkedHashMap<>();
		for (String method : List.of("preInvoke", "revertPreInvoke", "revertPostInvoke")) {
			bodies.put(method, "{ System.out.println(\"patch handler: " + method + "\"); }");
		}
		bodies.put("postInvoke", "{ System.out.println(\"patch handler: postInvoke\"); " + postInvokeStatement + " }");
		return patchedClass(HANDLER_CLASS, bodies);
	}

	/** A patch of the product class MickeyAuthentication to the given version, hot-swappable as lib/auth.ujar. */
	public Path buildAuthPatch(String fileName, String version, byte[] handler, String signer) throws Exception {
		return buildPatch(fileName, Map.of("lib/auth.ujar", jar(Map.of(AUTH_CLASS, authClass(version)))), handler, signer);
	}

	/**
	 * Writes <folder>/auth/<fileName>: inf.xml naming the hot-swap handler with hotswap/handler.jar as
	 * its dependent, EULA.txt, and the given .ujar entries (entry name to jar); then signs it with
	 * the key of pki/<signer>.p12.
	 */
	public Path buildPatch(String fileName, Map<String, byte[]> ujars, byte[] handler, String signer) throws Exception {
		Path ppm = folder.resolve("auth").resolve(fileName);
		Files.createDirectories(ppm.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(ppm))) {
			entry(out, "inf.xml", ("<PatchInfo><HotSwapHandler class=\"" + HANDLER_CLASS + "\">"
					+ "<Dependent path=\"hotswap/handler.jar\"/></HotSwapHandler></PatchInfo>").getBytes(StandardCharsets.UTF_8));
			entry(out, "EULA.txt", ("Licence terms of " + fileName + ".\n").getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, byte[]> ujar : ujars.entrySet()) {
				entry(out, ujar.getKey(), ujar.getValue());
			}
			entry(out, "hotswap/handler.jar", jar(Map.of(HANDLER_CLASS, handler)));
		}
		run(List.of(jdkTool("jarsigner"), "-J-XX:TieredStopAtLevel=1", "-storetype", "PKCS12", "-keystore", pki.resolve(signer + ".p12").toString(),
				"-storepass", PASSWORD, ppm.toString(), signer), pki);
		return ppm;
	}

	public static byte[] jar(Map<String, byte[]> classes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> c : classes.entrySet()) {
				entry(out, c.getKey().replace('.', '/') + ".class", c.getValue());
			}
		}
		return bytes.toByteArray();
	}

	private static void entry(JarOutputStream out, String name, byte[] content) throws IOException {
		out.putNextEntry(new JarEntry(name));
		out.write(content);
		out.closeEntry();
	}

	/** A patch list record for a patch file of the folder, with its SHA-512 checksum. */
	public JSONObject patchRecord(long id, String baseVersion, String patchVersion, String fileName) throws Exception {
		return new JSONObject().put("patch_id", id).put("base_version", baseVersion).put("patch_version", patchVersion)
				.put("patch_type", "Security").put("patch_url", "https://" + HOST + "/auth/" + fileName)
				.put("checksum", DeltaAgentUtil.getSHA512Checksum(folder.resolve("auth").resolve(fileName).toFile()))
				.put("patch_filename", fileName).put("is_stop_ppm", "no").put("status", "active")
				.put("patch_validity", ZonedDateTime.now(ZoneOffset.UTC).plusDays(7).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
	}

	/**
	 * Writes the manifests: product.manifest names the product's patch list auth/patches.manifest;
	 * certificate.manifest lists the signer's certificate (CA-issued) as active and old-signer's
	 * (self-signed) as blacklisted; the product's own certificate manifest lists none.
	 */
	public void writeManifests(List<JSONObject> patches) throws Exception {
		Files.createDirectories(folder.resolve("certs"));
		for (String name : List.of("signer", "old-signer")) {
			Files.copy(pki.resolve(name + ".pem"), folder.resolve("certs").resolve(name + ".pem"), StandardCopyOption.REPLACE_EXISTING);
		}
		write(folder.resolve("product.manifest"), data(new JSONObject().put("name", PRODUCT).put("location", "auth/patches.manifest")));
		write(folder.resolve("certificate.manifest"), data(certificate("signer", "active"), certificate("old-signer", "blacklisted")));
		write(folder.resolve("auth/patches-certificate.manifest"), data());
		write(folder.resolve("auth/patches.manifest"), data(patches.toArray(new JSONObject[0])));
	}

	public static JSONObject certificate(String name, String status) {
		return new JSONObject().put("certificate_name", name).put("cert_url", "https://" + HOST + "/certs/" + name + ".pem").put("status", status);
	}

	public static JSONObject data(JSONObject... items) {
		return new JSONObject().put("data", new JSONArray(Arrays.asList(items)));
	}

	public static void write(Path file, Object content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, content.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A fresh server home: conf/ from examples/delta/conf with the proxy port of the stand-in, and
	 * lib/UpdateManager.jar, the installer's jar whose manifest gives the installer version.
	 */
	public void makeHome(int proxyPort) throws IOException {
		new NIOHandler().delete(home);
		Path conf = Files.createDirectories(home.resolve("conf"));
		try (Stream<Path> samples = Files.list(Paths.get("examples", "delta", "conf"))) {
			for (Path sample : samples.collect(Collectors.toList())) {
				Files.copy(sample, conf.resolve(sample.getFileName()));
			}
		}
		String proxy = new String(Files.readAllBytes(conf.resolve("um_proxy.props")), StandardCharsets.UTF_8);
		write(conf.resolve("um_proxy.props"), proxy.replaceAll("PROXY_PORT=\\d*", "PROXY_PORT=" + proxyPort));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("UpdateManager-Version", "2046");
		Files.createDirectories(home.resolve("lib"));
		try (OutputStream file = Files.newOutputStream(home.resolve("lib").resolve("UpdateManager.jar"));
				JarOutputStream out = new JarOutputStream(file, manifest)) {
			entry(out, UpdateManager.class.getName().replace('.', '/') + ".class", classBytes(UpdateManager.class));
		}
	}

	/** The compiled bytes of a class, read from its class path. */
	public static byte[] classBytes(Class<?> type) throws IOException {
		try (InputStream in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
			return in.readAllBytes();
		}
	}

	/** Builds signed patches of MickeyAuthentication, each "id base target", and lists them on the server. */
	public List<JSONObject> publish(String... patches) throws Exception {
		List<JSONObject> records = new ArrayList<>();
		for (String patch : patches) {
			records.add(patch(patch, handlerClass(""), "signer"));
		}
		writeManifests(records);
		return records;
	}

	/** Builds one patch "id base target" with the given hot-swap handler and signer; returns its record. */
	public JSONObject patch(String patch, byte[] handler, String signer) throws Exception {
		String[] p = patch.split(" ");
		buildAuthPatch(file(p[1], p[2]), p[2], handler, signer);
		return patchRecord(Long.parseLong(p[0]), p[1], p[2], file(p[1], p[2]));
	}

	public static String file(String base, String target) {
		return "auth-" + base + "-to-" + target + ".ppm";
	}

	/**
	 * Starts the product server JVM: the installer jar first on the class path, then this JVM's class
	 * path (less the entries the filter drops); the trust store holding the CA; the server home; and
	 * self-attach allowed for the hot swap agent.
	 */
	public ProcessBuilder serverJvm(String mainClass, Predicate<String> classPathFilter, List<String> jvmOptions) throws URISyntaxException {
		List<String> classPath = new ArrayList<>(List.of(home.resolve("lib").resolve("UpdateManager.jar").toString()));
		ClassLoader loader = DeltaSetup.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) loader).getURLs()) {
				classPath.add(Paths.get(url.toURI()).toString());
			}
		} else {
			classPath.addAll(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		}
		List<String> command = new ArrayList<>(List.of(jdkTool("java"), "-Djdk.attach.allowAttachSelf=true",
				"-Djavax.net.ssl.trustStore=" + pki.resolve("truststore.p12").toAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
				"-Dserver.home=" + home, "-Djava.util.logging.SimpleFormatter.format=%4$s: %5$s%6$s%n"));
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", classPath.stream().filter(classPathFilter).collect(Collectors.joining(File.pathSeparator)), mainClass));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}
}
