/*
 * Stand-in for the shared service library's servlet resource retriever
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.servlet;

import jakarta.servlet.ServletContext;

import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Retrieves web application resources named by context parameters.
 */
public final class ResourceRetriever {


	/**
	 * Loads the properties file whose web application path is the value
	 * of the specified context init parameter.
	 *
	 * @param ctx       The servlet context.
	 * @param paramName The name of the context init parameter.
	 * @param log       The logger.
	 *
	 * @return The properties.
	 *
	 * @throws Exception If the parameter or the file is missing, or the
	 *                   file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext ctx, final String paramName, final Logger log)
		throws Exception {

		String path = ctx.getInitParameter(paramName);

		if (path == null || path.trim().isEmpty())
			throw new Exception("Missing servlet context parameter: " + paramName);

		Properties props = new Properties();

		try (InputStream is = ctx.getResourceAsStream(path.trim())) {

			if (is == null)
				throw new Exception("Couldn't find properties file: " + path);

			props.load(is);

		} catch (IOException e) {
			throw new Exception("Couldn't read properties file " + path + ": " + e.getMessage(), e);
		}

		log.info("Loaded properties file " + path);

		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private ResourceRetriever() { }
}
