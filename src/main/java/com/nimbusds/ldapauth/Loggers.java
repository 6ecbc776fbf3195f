package com.nimbusds.ldapauth;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LdapAuth logging facilities.
 */
public final class Loggers {


	/**
	 * The main service logger.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * The JSON-RPC 2.0 processing events logger.
	 */
	public static final Logger JSON_RPC_LOG = LogManager.getLogger("JSON-RPC");
}
