package com.zoho.platformai.ai.model.organization.costs;

import org.json.JSONObject;

/**
 * A cost amount: its value in the given currency. toJson always writes the value, and the
 * currency when set.
 */
public class OrganizationCostAmount {
	private String currency;
	private double value;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Written even when unset, so a missing amount shows up as zero rather than being left
		// out.
		json.put("value", value);
		if (currency != null) {
			json.put("currency", currency);
		}
		return json;
	}
}
