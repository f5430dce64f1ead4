package com.zoho.platformai.ai;

import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.conf.ConfigurationFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.ai.AIProviderStandIn;

/**
 * Starts the AI provider stand-in on a free port and lays out a server home whose
 * conf/PlatformAI holds the shipped example settings, pointed at that port.
 * A test class may hold one from {@link #forTestClass()} in a static @RegisterExtension field,
 * which stops it after the class's tests.
 */
public final class StandInServer implements AfterAllCallback {
	public final AIProviderStandIn standIn = new AIProviderStandIn();
	public final Path serverHome;

	public StandInServer() throws IOException {
		// Port 0 picks a free port, which getPort reports afterwards.
		standIn.start(0);
		serverHome = Files.createTempDirectory("platformai-home");
		Path conf = Files.createDirectories(serverHome.resolve("conf/PlatformAI"));
		try (Stream<Path> files = Files.list(Paths.get("examples/platformai/conf/PlatformAI"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Only ":" followed by DEFAULT_PORT is replaced, so base URLs move to this server
				// and other uses of that number stay as they are.
				String text = Files.readString(file).replace(":" + AIProviderStandIn.DEFAULT_PORT, ":" + standIn.getPort());
				Files.writeString(conf.resolve(file.getFileName()), text);
			}
		}
		// Cached root configurations are cleared so that configuration() reads this home. stop
		// clears them again for the next class.
		ConfigurationFactory.clearRootConfigurations();
	}

	public static StandInServer forTestClass() {
		try {
			return new StandInServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Configuration configuration(String key) {
		return ConfigurationFactory.getInstance(serverHome.toString(), key, null);
	}

	public void stop() {
		standIn.stop();
		ConfigurationFactory.clearRootConfigurations();
	}

	@Override
	public void afterAll(ExtensionContext context) {
		stop();
	}
}
