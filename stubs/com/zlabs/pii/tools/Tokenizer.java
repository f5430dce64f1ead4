// Stands in for the outside com.zlabs.pii library (not served by any registry): splits text into
// whitespace-separated tokens. tokenize runs the split on the tokenizer's own executor, bounded by
// the timeout; token_search does it on the calling thread. The constructor flag changes nothing
// (the only caller passes false).
package com.zlabs.pii.tools;

import com.zlabs.pii.exceptions.PIIException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Tokenizer {

	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "pii-tokenizer");
		t.setDaemon(true);
		return t;
	});

	public Tokenizer(boolean flag) {
	}

	public String[] tokenize(String text, int timeout, TimeUnit unit) throws PIIException {
		Future<String[]> future = executor.submit(() -> token_search(text));
		try {
			return future.get(timeout, unit);
		} catch (Exception e) {
			future.cancel(true);
			throw new PIIException("Tokenising failed", e);
		}
	}

	public String[] token_search(String text) {
		String trimmed = text.strip();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	public void shutdownExecutorService() {
		executor.shutdownNow();
	}
}
