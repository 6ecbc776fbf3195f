package com.nimbusds.ldapauth.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nimbusds.ldapauth.config.UserAttributesSpec;
import com.unboundid.ldap.sdk.Entry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The transform of LDAP attributes into JSON.
 */
public class UserAttributesProcessorTest {


	/**
	 * Returns a processor for a certificate, a name and a phone list.
	 *
	 * @return The processor.
	 *
	 * @throws Exception On a bad specification.
	 */
	private static UserAttributesProcessor processor()
		throws Exception {

		Properties props = new Properties();
		props.setProperty("single.cert", "userCertificate;binary");
		props.setProperty("single.name", "cn");
		props.setProperty("multi.phone", "telephoneNumber mobile");
		return new UserAttributesProcessor(new UserAttributesSpec("", props));
	}


	/**
	 * Values of ;binary attributes are Base64, multi-valued mappings
	 * gather several attributes, missing ones give null or an empty list.
	 *
	 * @throws Exception On a bad entry.
	 */
	@Test
	public void processEntry()
		throws Exception {

		Entry entry = new Entry("uid=alice,dc=example,dc=com");
		entry.addAttribute("userCertificate;binary", new byte[]{1, 2, 3});
		entry.addAttribute("telephoneNumber", "1", "2");
		entry.addAttribute("mobile", "3");

		Map<String,Object> out = processor().process(entry);
		assertEquals("AQID", out.get("cert"));
		assertNull(out.get("name"));
		assertEquals(Arrays.asList("1", "2", "3"), out.get("phone"));

		out = processor().process((Entry)null);
		assertNull(out.get("cert"));
		assertEquals(Collections.emptyList(), out.get("phone"));
	}


	/**
	 * Gateway entries match attribute names in any case; missing ones
	 * give null or an empty list.
	 *
	 * @throws Exception On a bad specification.
	 */
	@Test
	public void processGatewayEntry()
		throws Exception {

		Map<String,Object> entry = new HashMap<>();
		entry.put("CN", Arrays.asList("Alice Adams", "Alice"));
		entry.put("telephoneNumber", Arrays.asList("1"));

		Map<String,Object> out = processor().process(entry);
		assertEquals("Alice Adams", out.get("name"));
		assertNull(out.get("cert"));
		assertEquals(Arrays.asList("1"), out.get("phone"));

		out = processor().process((Map<String,Object>)null);
		assertNull(out.get("name"));
		assertEquals(Collections.emptyList(), out.get("phone"));
	}
}
