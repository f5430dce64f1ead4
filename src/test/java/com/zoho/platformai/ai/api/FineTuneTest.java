/*
 * Exercises OpenAI file upload and fine-tune jobs against a StandInServer that each test starts
 * itself and stops in a finally block. The first test uploads a two-line JSONL file and reads it
 * back. It then submits a job on that file, checks the job, its events and its cancellation, and
 * finally submits with an unknown file id. The second test sends the upload through
 * ProxyConnectionUtil.multipartFormRequest from a stream that yields at most five bytes per read,
 * then reads the file back through the client to show that every byte arrived.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.AIClient;
import com.zoho.platformai.ai.AIClientFactory;
import com.zoho.platformai.ai.StandInServer;
import com.zoho.platformai.ai.auth.OpenAIBasedAuthorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFileImpl;
import com.zoho.platformai.ai.model.AIFineTuneImpl;
import com.zoho.platformai.ai.model.AIJob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** OpenAI files and fine-tune jobs against the provider stand-in. */
class FineTuneTest {

	@Test
	void uploadTrainSeeEventsAndCancel() throws Exception {
		StandInServer server = new StandInServer();
		try {
			AIClient client = AIClientFactory.getInstance("openai", server.configuration("openai"), new OpenAIBasedAuthorization("k", null, null), null);
			String lines = "{\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}\n{\"messages\":[{\"role\":\"user\",\"content\":\"bye\"}]}\n";
			// Writes the training lines to a temporary file so the upload has a real File and size
			// to send.
			Path training = Files.writeString(Files.createTempFile("train", ".jsonl"), lines);
			AIFileImpl upload = new AIFileImpl();
			upload.setFile(training.toFile());
			upload.setSize(Files.size(training));
			upload.setName("train.jsonl");
			AIFile file = client.uploadFile(upload);
			// The upload returns the stored file record, and the content call below must give back
			// exactly the lines written.
			assertEquals("processed", file.getStatus());
			try (InputStream content = client.getFileContent(file.getId())) {
				assertEquals(lines, new String(content.readAllBytes(), StandardCharsets.UTF_8));
			}

			AIFineTuneImpl fineTune = new AIFineTuneImpl();
			fineTune.setBaseModel("gpt-4o-mini");
			fineTune.setTriainingFileId(file.getId());
			AIJob job = client.submitAIJob(fineTune);
			assertEquals("running", job.getStatus());
			assertEquals(file.getId(), client.getAIJob(job.getId()).getTrainingFile());
			// Status, training file and event step are each read back by job id, so all three
			// calls depend on the id that submitAIJob returned.
			assertEquals(2L, client.getAIJobEvent(job.getId()).getData().getStep());
			assertEquals("cancelled", client.cancelAIJob(job.getId()).getStatus());

			// Reusing the same fine-tune with an id the server never issued must fail with
			// AIAPIException rather than create a job.
			fineTune.setTriainingFileId("file-unknown");
			assertThrows(AIAPIException.class, () -> client.submitAIJob(fineTune));
		} finally {
			server.stop();
		}
	}

	@Test
	void anUploadReadInShortPiecesArrivesWhole() throws Exception {
		StandInServer server = new StandInServer();
		try {
			Configuration configuration = server.configuration("openai");
			byte[] lines = "{\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}\n".getBytes(StandardCharsets.UTF_8);
			// Like a network stream, it hands out a few bytes a read and reports none available.
			InputStream trickle = new InputStream() {
				private final ByteArrayInputStream bytes = new ByteArrayInputStream(lines);

				@Override
				public int read() {
					return bytes.read();
				}

				@Override
				public int read(byte[] b, int off, int len) {
					// Capping each read at five bytes forces the upload to loop over many short
					// reads, and the inherited available() returns 0, so nothing can be learned
					// from it either.
					return bytes.read(b, off, Math.min(len, 5));
				}
			};
			ProxyConnectionUtil upload = new ProxyConnectionUtil();
			upload.setHttpConfiguration(configuration);
			upload.setUrl(configuration.getBaseURL() + "/files");
			upload.setRequestMethod("POST");
			upload.setDoOutput(true);
			// The length is passed separately because the stream cannot report it. The Map.of
			// results are copied into mutable HashMaps, and the header map carries the bearer
			// value under "authHeader".
			HashMap<String, Object> response = upload.multipartFormRequest(trickle, lines.length, new HashMap<>(Map.of("purpose", "fine-tune")),
					new HashMap<>(Map.of("authHeader", "Bearer k")), "train.jsonl");
			// The raw reply is stored under "response", and its JSON id is what the client needs
			// to fetch the file.
			String id = new JSONObject(response.get("response").toString()).getString("id");

			AIClient client = AIClientFactory.getInstance("openai", configuration, new OpenAIBasedAuthorization("k", null, null), null);
			try (InputStream content = client.getFileContent(id)) {
				// Comparing every byte shows the short reads were joined into the whole file
				// rather than cut off after the first piece.
				assertArrayEquals(lines, content.readAllBytes());
			}
		} finally {
			server.stop();
		}
	}
}
