/*
 * Builds a user DN resolver from the DN resolution configuration and turns usernames into DNs
 * through it. start must run before resolveUserDN, because start fills the dnResolver field that
 * resolveUserDN reads. For SEARCH, the resolver gets this object as its search handler, so a
 * subclass's search method does the directory lookups. Failures in either step come out as
 * DirectoryConnectorException.
 */
package com.nimbusds.ldapauth.backend;

import com.nimbusds.common.id.Username;
import com.nimbusds.ldap.dnresolver.DNResolveException;
import com.nimbusds.ldap.dnresolver.DNResolver;
import com.nimbusds.ldap.dnresolver.DNSearchRequestHandler;
import com.nimbusds.ldap.dnresolver.SearchResolver;
import com.nimbusds.ldap.dnresolver.TemplateResolver;
import com.nimbusds.ldapauth.config.DNResolution;
import com.unboundid.ldap.sdk.DN;

/**
 * Base directory-driven authentication and user attribute retrieval.
 */
public abstract class BaseDirectoryConnector implements DirectoryConnector, DNSearchRequestHandler {
	
	
	/**
	 * The user DN resolution configuration.
	 */
	protected final DNResolution dnResolution;
	
	
	/**
	 * The DN resolver.
	 */
	protected DNResolver dnResolver;
	
	
	/**
	 * Creates a new base directory connector.
	 * 
	 * @param dnResolution The user DN resolution configuration. Must not 
	 *                     be {@code null}.
	 */
	protected BaseDirectoryConnector(final DNResolution dnResolution) {
		
		// Rejecting null here lets start and resolveUserDN read dnResolution.method without
		// further checks.
		if (dnResolution == null)
			throw new IllegalArgumentException("The DN resolution configuration must not be null");
		this.dnResolution = dnResolution;
	}
	
	
	@Override
	public void start() throws DirectoryConnectorException {

		try {
			// Any exception from building the resolver, runtime ones included, is wrapped, so
			// callers of start see only DirectoryConnectorException.
			initUserDNResolution();
			
		} catch (Exception e) {
			throw new DirectoryConnectorException("Couldn't initialize user DN resolution: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Initialises the user DN resolution.
	 */
	protected void initUserDNResolution() {
	
		switch (dnResolution.method) {
		
		case TEMPLATE:
			this.dnResolver = new TemplateResolver(dnResolution.dnTemplate);
			break;
		
			
		case SEARCH:
			// Passing this as the handler routes the resolver's searches through the subclass's
			// search implementation.
			this.dnResolver = new SearchResolver(this, dnResolution.searchBaseDN, dnResolution.searchScope, dnResolution.searchFilter);
			break;
			
		case NONE:
			// NONE leaves no resolver, so resolveUserDN throws for this method instead of using
			// one.
			this.dnResolver = null;
			break;
			
		default:
			throw new AssertionError("Unknown DN resolve method");
		}	
	}


	@Override
	public DN resolveUserDN(final Username username) throws DirectoryConnectorException {

		switch (dnResolution.method) {
		
		case TEMPLATE:
		case SEARCH:

			try {
				// TEMPLATE and SEARCH share this call, and the resolver is given the username's
				// string form.
				return dnResolver.resolve(username.toString());

			} catch (DNResolveException e) {
				throw new DirectoryConnectorException(e.getMessage(), e);
			}
			

		case NONE:
			// With NONE, callers must authenticate without a DN; Json2LdapConnector checks the
			// method before calling here.
			throw new UnsupportedOperationException("DN resolution not supported");
			
		default:
			throw new AssertionError("Unknown DN resolve method");
		}
	}
}
