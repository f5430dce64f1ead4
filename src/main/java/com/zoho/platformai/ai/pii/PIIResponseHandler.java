package com.zoho.platformai.ai.pii;

/**
 * Handler interface for masking and unmasking PII data in text.
 * <p>
 * This interface defines methods for:
 * <ul>
 *   <li>Masking PII information in text</li>
 *   <li>Unmasking PII in text</li>
 *   <li>Unmasking PII in streaming response chunks</li>
 * </ul>
 */
public interface PIIResponseHandler {
	
    /**
     * Masks PII in the given text.
     *
     * @param text The text containing potential PII.
     * @return Text with PII masked.
     */
    String maskPII(String text);
    
    /**
     * Unmasks PII in the given text.
     *
     * @param text The text containing masked PII.
     * @return Text with the original PII restored.
     */
    String unmaskPII(String text);
    
    /**
     * Unmasks PII in a streaming response chunk.
     *
     * @param text The text chunk containing potential masked PII.
     * @return The chunk with PII unmasked.
     */
    String unmaskStream(String text);
}
