package com.zoho.platformai.pii;

import com.zlabs.pii.PIIQuery;
import com.zlabs.pii.PIIQueryConfig;
import com.zlabs.pii.PIIType;
import com.zlabs.pii.exceptions.PIIException;
import com.zlabs.pii.tools.Tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*PIIUtil with allowed PII types provided as list.
If no list provided during object creation, a default set of EU / international PII types is used.*/

public class PIIUtil {

	/**
	 * Default types, kept when the constructor gets a null list.
	 */
	private List<PIIType> piiList = Arrays.asList(PIIType.EUDEBITCARD, PIIType.INTERNATIONALEMAIL, PIIType.INTERNATIONALIBAN,
	PIIType.INTERNATIONALIP, PIIType.INTERNATIONALPHONENUMBER);

	private static final PAIPIIScorer SCORER = new PAIPIIScorer();

	public PIIUtil() {
	}

	/**
	 * Unknown or null labels are logged and skipped; the rest are kept in order.
	 */
	public PIIUtil(List<String> piiList) {
		this();
		if (piiList != null) {
			List<PIIType> piiTypeList = new ArrayList<>();
			for (String type : piiList) {
				try {
					PIIType piiType = PIIType.valueOf(type.toUpperCase());
					piiTypeList.add(piiType);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception occurred : {0}", ex);
				}
			}
			this.piiList = piiTypeList;
		}
	}

    private static final Logger LOGGER = Logger.getLogger(PIIUtil.class.getName());

	 /**
     * To load the models. If there are any changes the model, call the method.
     * No need to call every time.
     * @param serverDir - the CATALINA_HOME
     * @throws PIIException - PII exception
     */
	public void loadModels(String serverDir) throws PIIException {
		// Both system properties point to the same nerfinder folder under the server directory.
		String nerfinderDir = serverDir + "/conf/PlatformAI/zpii/nerfinder";
		// JVM-wide setting, so it affects every PII user in the process.
		System.setProperty("zpii.dir", nerfinderDir);

		// System property models.dir holds the absolute path of the models directory
		System.setProperty("models.dir", nerfinderDir);

		 // Must run before detectPII so the query has models for these types.
		 PIIQuery.init(piiList, false);
	}

	/**
     * To detect PII in a given text.
     * The detected PII types are under the "classified" key; each type holds a "PII"
     * array whose items carry the "detected" text.
     *
     * @param text to detect PII
     */
	public JSONObject detectPII(String text) throws PIIException {
		Tokenizer tokenizer = new Tokenizer(false);
		try {
			String[] tokens;
			try {
				// Tokenising is bounded at 30 seconds; on timeout or error the slower token search
				// is used instead.
				tokens = tokenizer.tokenize(text, 30, TimeUnit.SECONDS);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "exception while tokenise ", e);
				tokens = tokenizer.token_search(text);
			}
			PIIQueryConfig config = new PIIQueryConfig.Builder().withLoadFromResource(false).withOcrCorrector(false)
					.withFetchWholeContext(false).withUsePOSTagger(false).withPosTimeout(30, TimeUnit.SECONDS)
					.build();
			PIIQuery query = new PIIQuery(piiList, text, tokens, SCORER, config);
			JSONObject object;
			try {
				object = query.findPII(false);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception", e);
				// A null return tells the caller nothing was detected, so the text stays unmasked.
				return null;
			}
			LOGGER.log(Level.FINE, "Masked string:: {0}", new String[] { object.toString() });
			return object;
		} finally {
			try {
				// Each call creates a Tokenizer with its own executor; shutting it down in finally
				// stops threads piling up across calls.
				tokenizer.shutdownExecutorService();
			} catch (Exception shutdownEx) {
				LOGGER.log(Level.WARNING, "Failed to shut down tokenizer executor service", shutdownEx);
			}
		}
	}
}
