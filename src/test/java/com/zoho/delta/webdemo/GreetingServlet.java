/*
 * Answers every GET by printing Greeter's text to the response writer.
 */
package com.zoho.delta.webdemo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The web application's servlet: answers Greeter's text. */
public class GreetingServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print(Greeter.text());
	}
}
