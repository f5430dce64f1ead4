// Stands in for the outside com.zlabs.pii library (not served by any registry): query options.
// The stand-in's PIIQuery loads no models, runs no OCR correction and no POS tagger, so the
// builder accepts these options and ignores them.
package com.zlabs.pii;

import java.util.concurrent.TimeUnit;

public class PIIQueryConfig {

	private PIIQueryConfig() {
	}

	public static class Builder {

		public Builder withLoadFromResource(boolean value) {
			return this;
		}

		public Builder withOcrCorrector(boolean value) {
			return this;
		}

		public Builder withFetchWholeContext(boolean value) {
			return this;
		}

		public Builder withUsePOSTagger(boolean value) {
			return this;
		}

		public Builder withPosTimeout(int timeout, TimeUnit unit) {
			return this;
		}

		public PIIQueryConfig build() {
			return new PIIQueryConfig();
		}
	}
}
