/*
 * Tests Secure and Signature against the native library, using the bundled signed.pdf as input.
 * signed() supplies fresh bytes for each use. updated() appends an incremental update to make a
 * second revision, and inflated() pulls the text out of compressed streams so that stamped Bates
 * numbers can be checked. Each test builds its own Secure objects. After a call fails, the test
 * reads getErrorCode to check which numeric code was set.
 */
package com.obbetra.seca;

import static org.junit.jupiter.api.Assertions.*;

import com.obbetra.Stream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the operations of Secure and Signature against the native library on signed.pdf, a two-page
 * PDF made by make-signed-pdf with one signed and one empty signature field.
 */
class SecureTest
	{
		/**
		 * JUnit injects a new temporary directory for each test, so files written there do not
		 * carry over between tests.
		 */
		@TempDir
		Path dir;

		/**
		 * readAllBytes returns a new array on every call, so a test may change the bytes it gets
		 * without affecting other tests.
		 */
		static byte[] signed() throws Exception
			{
				return SecureTest.class.getResourceAsStream("/signed.pdf").readAllBytes();
			}

		// The source with an incremental update appended, which ends a second revision.
		static byte[] updated(byte[] source)
			{
				// ISO-8859-1 encodes each character as one byte. The update redefines object 1 and
				// ends with %%EOF, which the revisions test expects to be counted as a second
				// revision.
				byte[] update = "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
				// copyOf zero-pads the array to the combined length, and arraycopy then fills that
				// tail with the update.
				byte[] result = java.util.Arrays.copyOf(source, source.length + update.length);
				System.arraycopy(update, 0, result, source.length, update.length);
				return result;
			}

		// The text of every Flate stream in a PDF.
		static String inflated(byte[] pdf)
			{
				StringBuilder text = new StringBuilder();
				// Decoding with ISO-8859-1 maps byte i to char i, so an index found in s is also a
				// valid offset into pdf.
				String s = new String(pdf, StandardCharsets.ISO_8859_1);
				// Searching again from at + 1 finds the next match. Data after a match that does
				// not inflate is skipped by the empty catch.
				for (int at = s.indexOf("stream\n"); at >= 0; at = s.indexOf("stream\n", at + 1))
					{
						Inflater inflater = new Inflater();
						// Adding 7, the length of "stream\n", starts the input at the first byte
						// of stream data.
						inflater.setInput(pdf, at + 7, pdf.length - at - 7);
						// A single inflate call fills at most this buffer, so only the first 65536
						// bytes of each stream are kept.
						byte[] out = new byte[65536];
						try
							{
								text.append(new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1));
							}
						catch (DataFormatException notFlate)
							{
							}
					}
				return text.toString();
			}

		@Test
		void licenceRefusesKeyAndSignatures() throws Exception
			{
				// With the key refused, addSignature below is expected to fail with error code 4.
				assertFalse(Secure.setLicenseKey("any key"));
				assertFalse(Secure.getLicenseIsValid());
				Signature signature = new Signature();
				signature.setPageNo(1);
				signature.setRect(new float[] {100, 100, 300, 150});
				signature.setText1("Signed by Ann Lee");
				Secure secure = new Secure(signed(), null);
				assertFalse(secure.addSignature(signature));
				assertEquals(4, secure.getErrorCode());
			}

		@Test
		void openAndSaveThroughFileMemoryAndStream() throws Exception
			{
				byte[] source = signed();
				Path file = dir.resolve("in.pdf");
				Files.write(file, source);
				Secure secure = new Secure(file.toString(), null);
				assertTrue(secure.saveAs(dir.resolve("out.pdf").toString(), null, null, 0, 0, null, null));
				// The count of 2 includes the unsigned field, because getSignatureCount counts
				// fields, as readSignatures shows.
				assertEquals(2, new Secure(dir.resolve("out.pdf").toString(), null).getSignatureCount());

				secure = new Secure(source, null);
				assertTrue(secure.saveInMemory(null, null, 0, 0, null, null));
				assertEquals(2, new Secure(secure.getPdf(), null).getSignatureCount());

				ByteArrayOutputStream written = new ByteArrayOutputStream();
				Stream stream = new Stream()
					{
						public int read(long position, byte[] buffer)
							{
								// Example: with 1000 source bytes, position 900 and a 4096-byte
								// buffer, n is 100. At position 1000, n is 0 and the method
								// returns -1. Math.max keeps a negative n from reaching arraycopy.
								int n = (int) Math.min(buffer.length, source.length - position);
								System.arraycopy(source, (int) position, buffer, 0, Math.max(n, 0));
								return n > 0 ? n : -1;
							}

						public boolean write(byte[] buffer)
							{
								written.writeBytes(buffer);
								return true;
							}
					};
				// The same object both supplies the source and receives the output. Writes go to a
				// separate buffer, so later reads still see the original bytes.
				secure = new Secure(stream, null);
				assertTrue(secure.saveToStream(stream, null, null, 0, 0, null, null));
				assertEquals(2, new Secure(written.toByteArray(), null).getSignatureCount());
				assertTrue(secure.close());

				// A null path opens a blank document, which can be saved and then opened again.
				Secure blank = new Secure((String) null, null);
				assertTrue(blank.saveInMemory(null, null, 0, 0, null, null));
				assertTrue(new Secure().openMem(blank.getPdf(), null));
			}

		@Test
		void openAndSaveErrors() throws Exception
			{
				Secure secure = new Secure();
				// Both a missing file and a non-PDF file give code 1. Saving with nothing open
				// gives code 3 and leaves getPdf null.
				assertFalse(secure.open(dir.resolve("missing.pdf").toString(), null));
				assertEquals(1, secure.getErrorCode());
				Files.writeString(dir.resolve("text.pdf"), "not a PDF\n");
				assertFalse(secure.open(dir.resolve("text.pdf").toString(), null));
				assertEquals(1, secure.getErrorCode());
				assertFalse(secure.saveInMemory(null, null, 0, 0, null, null));
				assertEquals(3, secure.getErrorCode());
				assertNull(secure.getPdf());

				secure = new Secure(signed(), null);
				assertFalse(secure.saveAs(dir.resolve("no/such/folder.pdf").toString(), null, null, 0, 0, null, null));
				// Code 5 means the output folder does not exist. A second close and later reads
				// return false or null with code 3.
				assertEquals(5, secure.getErrorCode());
				assertTrue(secure.close());
				assertFalse(secure.close());
				assertEquals(3, secure.getErrorCode());
				assertNull(secure.getSignature(0));
				assertEquals(3, secure.getErrorCode());
			}

		@Test
		void saveEncrypted() throws Exception
			{
				Secure secure = new Secure(signed(), null);
				// Flags 4 | 16 give 20, with a 128-bit key. Either password opens the result,
				// while a null password gives code 2.
				assertTrue(secure.saveInMemory("own", "usr", 4 | 16, 128, null, null));
				byte[] encrypted = secure.getPdf();
				assertTrue(new Secure().openMem(encrypted, "usr"));
				assertTrue(new Secure().openMem(encrypted, "own"));
				Secure locked = new Secure(encrypted, null);
				assertEquals(2, locked.getErrorCode());

				// A key length of 100 is refused with code 6, and getPdf still returns the
				// previous output.
				assertFalse(secure.saveInMemory("own", "usr", 0, 100, null, null));
				assertEquals(6, secure.getErrorCode());
				assertArrayEquals(encrypted, secure.getPdf());
			}

		@Test
		void saveWithBatesNumbers() throws Exception
			{
				Secure secure = new Secure(signed(), null);
				// Starting at "41", the six # signs zero-pad the number: page 1 gets DOC-000041
				// and page 2 gets DOC-000042. A later save without Bates arguments stamps nothing.
				assertTrue(secure.saveInMemory(null, null, 0, 0, "41", "DOC-######"));
				String text = inflated(secure.getPdf());
				assertTrue(text.contains("(DOC-000041)") && text.contains("(DOC-000042)"), text);
				assertTrue(secure.saveInMemory(null, null, 0, 0, null, null));
				assertFalse(inflated(secure.getPdf()).contains("DOC-"));

				// A start value that is not a number gives code 6.
				assertFalse(secure.saveInMemory(null, null, 0, 0, "x", null));
				assertEquals(6, secure.getErrorCode());
			}

		@Test
		void infoEntries() throws Exception
			{
				Secure secure = new Secure(signed(), null);
				secure.setInfoEntry("Title", "Quarterly report");
				// Pairs are separated by commas. A key containing a space gives code 6, and a pair
				// without '=' fails the whole call, so Keywords is never stored.
				assertTrue(secure.addInfo("Author=Ann Lee, Dept=Sales", null));
				secure.setInfoEntry("Bad Key", "x");
				assertEquals(6, secure.getErrorCode());
				assertFalse(secure.addInfo("Keywords=a, NoEquals", null));
				assertEquals(6, secure.getErrorCode());
				assertTrue(secure.saveInMemory(null, null, 0, 0, null, null));

				Secure saved = new Secure(secure.getPdf(), null);
				assertEquals("Quarterly report", saved.getInfoEntry("Title"));
				assertEquals("Ann Lee", saved.getInfoEntry("Author"));
				assertEquals("Sales", saved.getInfoEntry("Dept"));
				assertNull(saved.getInfoEntry("Keywords"));
				assertNull(saved.getInfoEntry("Bad Key"));
			}

		@Test
		void readSignatures() throws Exception
			{
				Secure secure = new Secure(signed(), null);
				assertEquals(2, secure.getSignatureCount());
				Signature first = secure.getSignature(0);
				assertEquals("Approval", first.getFieldName());
				assertEquals(1, first.getPageNo());
				assertArrayEquals(new float[] {100, 100, 300, 150}, first.getRect());
				assertTrue(first.getHasSignature());
				assertEquals("Jane Signer", first.getName());
				assertEquals("Contract approval", first.getReason());
				assertEquals("Basel", first.getLocation());
				assertEquals("D:20261217120000Z", first.getDate());
				assertTrue(first.getIssuer().contains("CN=Test CA"), first.getIssuer());
				assertFalse(first.getDocumentHasBeenModified());

				Signature second = secure.getSignature(1);
				assertEquals("Second", second.getFieldName());
				assertEquals(2, second.getPageNo());
				assertFalse(second.getHasSignature());
				assertNull(second.getName());
				// Index 2 is past the two fields, so the call returns null with code 6.
				assertNull(secure.getSignature(2));
				assertEquals(6, secure.getErrorCode());
			}

		@Test
		void modifiedSignatures() throws Exception
			{
				byte[] changed = signed();
				// Changing the byte after "(" alters signed content. Appending an update is also
				// reported as a modification.
				int at = new String(changed, StandardCharsets.ISO_8859_1).indexOf("(Hello)");
				changed[at + 1] = 'J';
				assertTrue(new Secure(changed, null).getSignature(0).getDocumentHasBeenModified());
				assertTrue(new Secure(updated(signed()), null).getSignature(0).getDocumentHasBeenModified());
			}

		@Test
		void revisions() throws Exception
			{
				byte[] source = signed(), updated = updated(source);
				Secure secure = new Secure(updated, null);
				assertEquals(2, secure.getRevisionCount());
				// Revision 0 is the original bytes and revision 1 is the whole updated file. Index
				// 2 returns null with code 6.
				assertArrayEquals(source, secure.getRevision(0));
				assertArrayEquals(updated, secure.getRevision(1));
				assertTrue(new Secure().openMem(secure.getRevision(0), null));
				assertNull(secure.getRevision(2));
				assertEquals(6, secure.getErrorCode());
			}
	}
