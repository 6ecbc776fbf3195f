package com.nimbusds.ldapauth.config;

import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.ldapauth.Loggers;
import com.nimbusds.ldapauth.util.OneToManyAttributeMapping;
import com.nimbusds.ldapauth.util.OneToOneAttributeMapping;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import com.unboundid.ldap.sdk.Attribute;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * User LDAP attributes specification.
 */
public class UserAttributesSpec implements LoggableConfiguration {


	/**
	 * The single-valued LDAP user attributes to JSON object attributes
	 * mapping.
	 */
	public final Set<OneToOneAttributeMapping> single;


	/**
	 * The multi-valued LDAP user attributes to JSON array attributes
	 * mapping. 
	 */
	public final Set<OneToManyAttributeMapping> multi;


	/**
	 * The names of the JSON object attributes in the LDAP mappings.
	 */
	public final String[] jsonNames;


	/**
	 * The names of the LDAP attributes in the mappings, both full and
	 * base names.
	 */
	public final String[] ldapNames;


	/**
	 * Parses a set of LDAP single-valued user attribute to JSON object
	 * attribute mappings from the specified properties.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @return The corresponding set of attribute mappings.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	protected static Set<OneToOneAttributeMapping> parseSingleValuedAttributes(final String prefix,
		final Properties props)
		throws PropertyParseException {

		// This retriever reads values only; keys are discovered by scanning the properties
		// directly.
		PropertyRetriever pr = new PropertyRetriever(props);

		// A HashSet gives no defined order, so the derived name arrays have no fixed order either.
		Set<OneToOneAttributeMapping> mappingSet = new HashSet<>();

		// Every key under "<prefix>single." becomes one mapping, and the key suffix is the JSON
		// name. For example, "single.email=mail" maps JSON "email" to LDAP "mail".
		for (String key : props.stringPropertyNames()) {

			if (! key.startsWith(prefix + "single."))
				continue;

			String jsonName = key.substring((prefix + "single.").length());

			// The name is lowercased before validation, so the stored names are always lowercase.
			String ldapName = pr.getString(key).toLowerCase();

			// Options are allowed, e.g. "cn;lang-en".
			final boolean allowOptions = true;

			if (! Attribute.nameIsValid(ldapName, allowOptions))
				throw new PropertyParseException("Invalid LDAP attribute name", key, ldapName);

			mappingSet.add(new OneToOneAttributeMapping(jsonName, ldapName));
		}

		return mappingSet;
	}


	/**
	 * Parses a set of LDAP multi-valued user attribute to JSON object
	 * attribute mappings from the specified properties.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @return The corresponding set of attribute mappings.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	protected static Set<OneToManyAttributeMapping> parseMultiValuedAttributes(final String prefix,
		final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props);

		Set<OneToManyAttributeMapping> mappingSet = new HashSet<>();

		for (String key : props.stringPropertyNames()) {

			if (! key.startsWith(prefix + "multi."))
				continue;

			String jsonName = key.substring((prefix + "multi.").length());

			List<String> ldapNames = new LinkedList<>();

			// The value is split on whitespace, e.g. "mail otherMailbox" gives two names. Leading
			// whitespace yields an empty first token, which is validated like any other name.
			for (String ldapName: pr.getString(key).split("\\s+")) {

				final boolean allowOptions = true;

				if (! Attribute.nameIsValid(ldapName, allowOptions))
					throw new PropertyParseException("Invalid LDAP attribute name", key, ldapName);

				// Unlike single-valued names, these are validated as given and lowercased
				// afterwards.
				ldapNames.add(ldapName.toLowerCase());
			}

			mappingSet.add(new OneToManyAttributeMapping(jsonName, ldapNames));
		}

		return mappingSet;
	}


	/**
	 * Retrieves the JSON object attribute names from the specified
	 * attribute mappings.
	 *
	 * @param setSingle The single-valued LDAP to JSON attribute mappings.
	 * @param setMulti  The multi-valued LDAP to JSON attribute mappings.
	 *
	 * @return The JSON object attribute names.
	 */
	protected static String[] getJSONNames(final Set<OneToOneAttributeMapping> setSingle,
		final Set<OneToManyAttributeMapping> setMulti) {

		// A list keeps duplicates, so a JSON name used in both single and multi appears twice.
		List<String> jsonNames = new LinkedList<>();

		for (OneToOneAttributeMapping mapping: setSingle) {
			jsonNames.add(mapping.getJSONName());
		}

		for (OneToManyAttributeMapping mapping: setMulti) {
			jsonNames.add(mapping.getJSONName());
		}

		return jsonNames.toArray(new String[0]);
	}


	/**
	 * Retrieves the LDAP attribute names from the specified attribute
	 * mappings.
	 *
	 * @param setSingle The single-valued LDAP to JSON attribute mappings.
	 * @param setMulti  The multi-valued LDAP to JSON attribute mappings.
	 *
	 * @return The included LDAP attribute names, both full and base
	 *         names.
	 */
	protected static String[] getLDAPNames(final Set<OneToOneAttributeMapping> setSingle,
		final Set<OneToManyAttributeMapping> setMulti) {

		// The LinkedHashSet drops duplicates and keeps first-seen order. For example, "cn;lang-en"
		// adds both "cn;lang-en" and "cn".
		Set<String> ldapNames = new LinkedHashSet<>();

		for (OneToOneAttributeMapping mapping: setSingle) {
			ldapNames.add(mapping.getLDAPName());
			ldapNames.add(Attribute.getBaseName(mapping.getLDAPName()));
		}

		for (OneToManyAttributeMapping mapping: setMulti) {
			for (String name: mapping.getLDAPNames()) {
				ldapNames.add(name);
				ldapNames.add(Attribute.getBaseName(name));
			}
		}

		return ldapNames.toArray(new String[0]);
	}


	/**
	 * Creates a new user attributes specification with the specified
	 * property key prefix.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public UserAttributesSpec(final String prefix, final Properties props)
		throws PropertyParseException {

		// Both parsers scan the same properties, under separate "single." and "multi."
		// sub-prefixes.
		this(parseSingleValuedAttributes(prefix, props),
		     parseMultiValuedAttributes(prefix, props));
	}


	/**
	 * Creates a new user attributes specification.
	 *
	 * @param setSingle The single-valued LDAP to JSON attribute
	 *                  mappings. Must not be {@code null}.
	 * @param setMulti  The multi-valued LDAP to JSON attribute
	 *                  mappings. Must not be {@code null}.
	 */
	public UserAttributesSpec(final Set<OneToOneAttributeMapping> setSingle,
		final Set<OneToManyAttributeMapping> setMulti) {

		// Both sets are checked before anything derived from them is computed.
		if (setSingle == null)
			throw new IllegalArgumentException("The set of single-valued attribute mappings must not be null");

		single = setSingle;

		if (setMulti == null)
			throw new IllegalArgumentException("The set of multi-valued attribute mappings must not be null");

		multi = setMulti;

		// The name arrays are computed once here. Later changes to the passed-in sets are not
		// reflected in them.
		jsonNames = getJSONNames(single, multi);

		ldapNames = getLDAPNames(single, multi);
	}


	@Override
	public void log() {

		StringBuilder sb = new StringBuilder();
		// Names are space-separated, leaving a trailing space.
		for (String ldapName: ldapNames) {
			sb.append(ldapName);
			sb.append(' ');
		}

		Loggers.MAIN_LOG.info("LDAP user attributes for retrieval: " + sb);
	}
}
