/*
 * Unit tests of BaseService helpers: Base64 with line breaks, Base64 of UTF-8 text for XML, SQL
 * value quoting, URL encoding, and reading a classpath file.
 */
package com.briviren.util.monitor.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class BaseServiceTest {
	private final BaseService service = new BaseService();

	@Test
	public void base64BreaksLinesAfterEach57Bytes() {
		assertEquals("aGVsbG8=", service.encodeBase64("hello"));
		assertEquals("hello", service.decodeBase64("aGVsbG8="));
		String line = new String(new char[57]).replace('\0', 'a');
		String encodedLine = service.encodeBase64(line);
		// 57 input bytes encode to exactly 76 characters followed by a newline, and the next three
		// bytes start a new line.
		assertEquals(77, encodedLine.length());
		assertEquals('\n', encodedLine.charAt(76));
		String longer = service.encodeBase64(line + "abc");
		assertEquals(encodedLine + "YWJj", longer);
		assertEquals(line + "abc", service.decodeBase64(longer));
	}

	@Test
	public void xmlBase64IsUtf8() {
		assertEquals("5o6l5Y+j", BaseService.XMLEncode("接口"));
		assertEquals("接口", BaseService.XMLDecode("5o6l5Y+j"));
	}

	@Test
	public void replaceSqlStringDoublesQuotesAndEmptiesNull() {
		assertEquals("name = 'it''s'", service.replaceSqlString("name = '${v}'", "${v}", "it's"));
		// A null value is replaced by nothing, leaving an empty quoted string.
		assertEquals("name = ''", service.replaceSqlString("name = '${v}'", "${v}", null));
	}

	@Test
	public void baseutf8UrlEncodes() throws Exception {
		assertEquals("a+b%2F%E6%8E%A5", service.baseutf8("a b/接"));
	}

	@Test
	public void localResourceKeepsAUtf8CharacterAcrossTheReadBoundary() throws Exception {
		// 4999 one-byte dashes put the three UTF-8 bytes of 接 at positions 4999 to 5001, so the
		// character straddles the 5000th byte.
		String text = new String(new char[4999]).replace('\0', '-') + "接口";
		// The file is written into the root of the test classes so that getLocalResource finds it
		// as /straddle.sql.
		File file = new File(new File(getClass().getResource("/").toURI()), "straddle.sql");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, service.getLocalResource("/straddle.sql"));
	}
}
