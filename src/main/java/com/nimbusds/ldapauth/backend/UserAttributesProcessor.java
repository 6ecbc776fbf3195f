package com.nimbusds.ldapauth.backend;

import com.nimbusds.common.util.MapUtility;
import com.nimbusds.ldapauth.config.UserAttributesSpec;
import com.nimbusds.ldapauth.util.OneToManyAttributeMapping;
import com.nimbusds.ldapauth.util.OneToOneAttributeMapping;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Transforms retrieved LDAP attributes into indexed JSON. If an LDAP attribute
 * has the {@code ;binary} option its values are Base64 encoded.
 */
public class UserAttributesProcessor {
    
    
    /**
     * The user LDAP attributes to retrieve.
     */
    private final UserAttributesSpec userAttributes;
    
    
    /**
     * Creates a new user attributes processor.
     *
     * @param userAttributes The user attributes to retrieve. Must not be 
     *                       {@code null}.
     */
    public UserAttributesProcessor(final UserAttributesSpec userAttributes) {
        if (userAttributes == null)
            throw new IllegalArgumentException("The user attributes specification must not be null");
        this.userAttributes = userAttributes;
    }
    
    
    /**
     * Returns the specified user attributes.
     *
     * @return The user attributes.
     */
    public UserAttributesSpec getUserAttributesSpec() {
        return userAttributes;
    }
    
    
    /**
     * Transforms the retrieved LDAP attributes into indexed JSON.
     *
     * @param entry The LDAP entry. May be {@code null} if no entry was 
     *              returned.
     *
     * @return The LDAP attributes as JSON.
     */
    public Map<String,Object> process(final Entry entry) {
        
        // HashMap allows the null values used for missing single-valued attributes.
        Map<String,Object> out = new HashMap<>();
        
        // Process any single-valued attributes
        for (OneToOneAttributeMapping mapping: userAttributes.single) {
            
            // With no entry, every configured JSON name is still present in the output: null for
            // single mappings and an empty list for multi mappings.
            if (entry == null) {
                // No entry returned
                // Null out value
                out.put(mapping.getJSONName(), null);
                continue;
            }
            
            // A configured name may carry options, as in "userCertificate;binary". If the server
            // returned the attribute without the option, the base name lookup finds it.
            Attribute attribute = entry.getAttribute(mapping.getLDAPName());
            
            if (attribute == null) {
                // Check if option specified, as in "userCertificate;binary"
                attribute = entry.getAttribute(Attribute.getBaseName(mapping.getLDAPName()));
            }
            
            if (attribute == null) {
                // Null out value
                out.put(mapping.getJSONName(), null);
                continue;
            }
            
            // Values are Base64 encoded if either the configured name or the returned attribute
            // has the binary option. For example, configured "jpegPhoto;binary" returned as
            // "jpegPhoto" is still encoded.
            if (mapping.getLDAPName().endsWith(";binary") || attribute.hasOption("binary")) {
                // Base 64 encode raw octets
                out.put(mapping.getJSONName(), Base64.encode(attribute.getValueByteArray()));
            } else {
                // Only the first value is kept, and any further values are dropped.
                out.put(mapping.getJSONName(), attribute.getValue());
            }
        }
        
        // Process any multi-valued attributes
        for (OneToManyAttributeMapping mapping: userAttributes.multi) {
            
            if (entry == null) {
                // No entry returned
                // Empty list value
                out.put(mapping.getJSONName(), Collections.EMPTY_LIST);
                continue;
            }
            
            // Values from all configured LDAP names are joined in configured order, and duplicates
            // are kept. A name missing from the entry adds nothing.
            List<String> attrValues = new LinkedList<>();
            
            // Collect the values from all the matching attributes
            for (String ldapName: mapping.getLDAPNames()) {
            
                Attribute attribute = entry.getAttribute(ldapName);

                if (attribute == null) {
                    // Check if option specified, as in "userCertificate;binary"
                    attribute = entry.getAttribute(Attribute.getBaseName(ldapName));
                }

                if (attribute == null) {
                    continue;
                }
                
                if (ldapName.endsWith(";binary") || attribute.hasOption("binary")) {
                    // Add base 64 encoded raw octets
                    for (byte[] b : attribute.getValueByteArrays()) {
                        attrValues.add(Base64.encode(b));
                    }
                } else {
                    // Regular string value
                    Collections.addAll(attrValues, attribute.getValues());
                }
            }
            
            // Add the mapped attribute values
            out.put(mapping.getJSONName(), attrValues);
        }
        
        return out;
    }
    
    
    /**
     * Transforms the retrieved LDAP attributes into indexed JSON.
     *
     * @param entryResult The LDAP entry. May be {@code null} if no entry was 
     *                    returned.
     *
     * @return The LDAP attributes as JSON.
     */
    public Map<String,Object> process(final Map<String,Object> entryResult) {
        
        // Lookups below use the configured names as given, so they match only keys that are lower
        // case after this conversion.
        Map<String,Object> entry = MapUtility.convertMapKeysToLowerCase(entryResult);
        
        Map<String,Object> out = new HashMap<>();
        
        // Process any single-valued attributes
        for (OneToOneAttributeMapping mapping: userAttributes.single) {
            
            if (entry == null) {
                // No entry returned
                // Null out value
                out.put(mapping.getJSONName(), null);
                continue;
            }
            
            Object val = entry.get(mapping.getLDAPName());
            
            if (val == null) {
                // Check if option specified, as in "userCertificate;binary"
                val = entry.get(Attribute.getBaseName(mapping.getLDAPName()));
            }
            
            // Each value must be a list of attribute values. A scalar value is treated the same as
            // an absent attribute.
            if (val == null || ! (val instanceof List<?>)) {
                // Null out value
                out.put(mapping.getJSONName(), null);
                continue;
            }
            
            @SuppressWarnings("unchecked")
            List<Object> values = (List<Object>)val;
                    
            if (values.isEmpty()) {
                // Null out value
                out.put(mapping.getJSONName(), null);
                continue;
            }
            
            // Only the first list element is kept. This variant applies no Base64 encoding.
            out.put(mapping.getJSONName(), values.get(0));
        }
        
        // Process any multi-valued attributes
        for (OneToManyAttributeMapping mapping: userAttributes.multi) {
            
            if (entry == null) {
                // No entry returned
                // Empty list value
                out.put(mapping.getJSONName(), Collections.EMPTY_LIST);
                continue;
            }
            
            List<String> attrValues = new LinkedList<>();
            
            // Collect the values from all the matching attributes
            for (String ldapName: mapping.getLDAPNames()) {
            
                Object val = entry.get(ldapName);

                if (val == null) {
                    // Check if option specified, as in "userCertificate;binary"
                    val = entry.get(Attribute.getBaseName(ldapName));
                }

                // Non-list values are skipped, just like absent names.
                if (val == null || ! (val instanceof List<?>)) {
                    continue;
                }
                
                // The elements are assumed to be strings and are added as they are, with no binary
                // option handling.
                @SuppressWarnings("unchecked")
                List<String> values = (List<String>)val;
                
                attrValues.addAll(values);
            }
            
            // Add the mapped attribute values
            out.put(mapping.getJSONName(), attrValues);
        }
        
        return out;
    }
}
