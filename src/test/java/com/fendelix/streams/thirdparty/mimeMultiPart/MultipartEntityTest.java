/*
 * Builds a multipart/form-data body with one UTF-8 text part and one file part, writes it into
 * memory and checks it against the entity's own content length and Content-Type. The boundary is
 * cut out of the Content-Type value and then used to check the opening and closing delimiter
 * lines. The body is decoded as ISO-8859-1, which maps each byte to one char, so raw bytes can be
 * searched for as text.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The multipart body as sent for a Weibo status with an image.
 */
public class MultipartEntityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void contentLengthMatchesWrittenBodyWithBoundaryNamesAndContents() throws Exception
	{
		File image = folder.newFile("image.bin");
		// Includes 0xff, a byte outside ASCII, so the check below shows that file bytes are copied
		// unchanged.
		byte[] imageBytes = new byte[] { 1, 2, 3, (byte) 0xff, 'P', 'N', 'G' };
		FileOutputStream fos = new FileOutputStream(image);
		fos.write(imageBytes);
		fos.close();

		MultipartEntity entity = new MultipartEntity();
		entity.addPart(new StringPart("status", "Grüße vom Test", "utf-8"));
		entity.addPart(new FilePart("pic", image, "pic", "application/octet-stream"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		byte[] body = out.toByteArray();

		assertEquals(body.length, entity.getContentLength());

		String contentType = entity.getContentType().getValue();
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());

		String text = new String(body, "ISO-8859-1");
		assertTrue(text.startsWith("--" + boundary + "\r\n"));
		assertTrue(text.endsWith("\r\n--" + boundary + "--\r\n"));
		assertTrue(text.contains("name=\"status\""));
		assertTrue(text.contains("name=\"pic\"; filename=\"pic\""));
		assertTrue(text.contains("Content-Type: application/octet-stream"));
		// The UTF-8 bytes of the umlaut and ß text, read through ISO-8859-1, must appear exactly,
		// so the part was written in UTF-8 and not in Latin-1.
		assertTrue(text.contains(new String("Grüße vom Test".getBytes("UTF-8"), "ISO-8859-1")));
		assertTrue(text.contains(new String(imageBytes, "ISO-8859-1")));

		// repeatable: a second write gives the same body
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		entity.writeTo(again);
		assertEquals(text, new String(again.toByteArray(), "ISO-8859-1"));
	}
}
