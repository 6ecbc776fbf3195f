package com.nimbusds.ldapauth.config;

import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.ldap.dnresolver.DNResolveMethod;
import com.nimbusds.ldap.dnresolver.SearchResolver;
import com.nimbusds.ldap.dnresolver.TemplateResolver;
import com.nimbusds.ldapauth.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.Properties;

/**
 * DN resolution details.
 */
public class DNResolution implements LoggableConfiguration {


	/**
	 * The DN resolution method.
	 */
	public final DNResolveMethod method;


	/**
	 * The LDAP authentication DN template.
	 */
	public final String dnTemplate;


	/**
	 * The LDAP authentication search user DN.
	 */
	public final DN searchUserDN;


	/**
	 * The LDAP authentication search user password.
	 */
	public final String searchUserPassword;


	/**
	 * The LDAP authentication search base DN.
	 */
	public final DN searchBaseDN;


	/**
	 * The LDAP authentication search scope.
	 */
	public final SearchScope searchScope;


	/**
	 * The default authentication search scope.
	 */
	public static final SearchScope DEFAULT_SEARCH_SCOPE = SearchScope.ONE;


	/**
	 * The LDAP authentication search filter template.
	 */
	public final String searchFilter;


	/**
	 * Creates a new DN resolution details instance with the specified
	 * property key prefix.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public DNResolution(final String prefix,
			    final Properties props)
		throws PropertyParseException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		// The method is required; there is no default.
		method = pr.getEnum(prefix + "method", DNResolveMethod.class);
		
		// Only the fields of the chosen method are set. All others stay null, so callers must
		// check method before reading them.
		if (method == DNResolveMethod.TEMPLATE) {
			dnTemplate = pr.getString(prefix + "dnTemplate");
			// A bad template fails at load time rather than on the first authentication.
			if (! TemplateResolver.isValidTemplate(dnTemplate))
				throw new PropertyParseException("Invalid DN template", prefix + "dnTemplate", dnTemplate);
			
			searchUserDN = null;
			searchUserPassword = null;
			searchBaseDN = null;
			searchScope = null;
			searchFilter = null;
			
		} else if (method == DNResolveMethod.SEARCH) {
			
			String dnString = pr.getString(prefix + "searchUserDN");
			// An empty searchUserDN maps to the null DN instead of a parse error.
			if (dnString.isEmpty())
				searchUserDN = DN.NULL_DN;
			else {
				try {
					searchUserDN = new DN(dnString);
				} catch (LDAPException e) {
					throw new PropertyParseException("Invalid DN", prefix + "searchUserDN", dnString);
				}
			}
			
			searchUserPassword = pr.getString(prefix + "searchUserPassword");
			
			// searchBaseDN has no empty-string shortcut and is always parsed as a DN.
			dnString = pr.getString(prefix + "searchBaseDN");
			try {
				searchBaseDN = new DN(dnString);
			} catch (LDAPException e) {
				throw new PropertyParseException("Invalid DN", prefix + "searchBaseDN", dnString);
			}
			
			// The default is "ONE", derived from DEFAULT_SEARCH_SCOPE. Matching ignores case, so
			// "sub" is accepted as SUB.
			String scopeIn = pr.getOptString(prefix + "searchScope", DEFAULT_SEARCH_SCOPE.getName().toUpperCase());
			if (scopeIn.equalsIgnoreCase("BASE"))
				searchScope = SearchScope.BASE;
			else if (scopeIn.equalsIgnoreCase("ONE"))
				searchScope = SearchScope.ONE;
			else if (scopeIn.equalsIgnoreCase("SUB"))
				searchScope = SearchScope.SUB;
			else
				throw new PropertyParseException("Invalid search scope", prefix + "searchScope", scopeIn);
			
			searchFilter = pr.getString(prefix + "searchFilter");
			// The filter template is checked at load time, like the DN template.
			if (! SearchResolver.isValidFilter(searchFilter))
				throw new PropertyParseException("Invalid search filter template", prefix + "searchFilter", searchFilter);
			
			dnTemplate = null;

		} else if (method == DNResolveMethod.NONE) {
			dnTemplate = null;
			
			searchUserDN = null;
			searchUserPassword = null;
			searchBaseDN = null;
			searchScope = null;
			searchFilter = null;
		
		} else {
			
			// Shouldn't happen
			throw new AssertionError("Unexpected DN resolution method");
		}
	}


	@Override
	public void log() {
	
		Loggers.MAIN_LOG.info("DN resolution method: " + method);
		
		if (method == DNResolveMethod.TEMPLATE) {
			Loggers.MAIN_LOG.info("DN resolution template: " + dnTemplate);

		} else if (method == DNResolveMethod.SEARCH) {
			// The search user password is not logged.
			Loggers.MAIN_LOG.info("DN resolution search user DN: " + searchUserDN);
			Loggers.MAIN_LOG.info("DN resolution search base DN: " + searchBaseDN);
			Loggers.MAIN_LOG.info("DN resolution search scope: " + searchScope);
			Loggers.MAIN_LOG.info("DN resolution search filter: " + searchFilter);
		
		} else if (method == DNResolveMethod.NONE) {
			Loggers.MAIN_LOG.info("No DN resolution is required, authenticating with plain SASL bind with username");
		}

	}
}
