// Stands in for the outside com.zlabs.pii library (not served by any registry): the PII kinds
// com.zoho.platformai.pii asks for. Callers map labels with valueOf(label.toUpperCase()) and use
// toString() (= name()) as the key under "classified" in PIIQuery.findPII's result.
package com.zlabs.pii;

public enum PIIType {
	EUDEBITCARD, INTERNATIONALEMAIL, INTERNATIONALIBAN, INTERNATIONALIP, INTERNATIONALPHONENUMBER, PERSONNAME
}
