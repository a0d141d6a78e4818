/*
 * Checks the Codec helpers: encode and decode round-trip any text through a form of only letters,
 * digits, underscore and hyphen, and null becomes an empty string either way. hexToLong parses hex
 * group IDs and gives 0 for null, empty or malformed input. digest gives lowercase hex MD5, and
 * encodePassword matches it.
 */
package am.imsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	@Test
	public void textRoundTripsThroughAFileNameSafeForm() {
		String text = "Grüße/群组?>>~ 1+1=2";
		String encoded = Codec.encode(text);
		assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]+"));
		assertEquals(text, Codec.decode(encoded));
		assertEquals("", Codec.encode(null));
		assertEquals("", Codec.decode(null));
	}

	@Test
	public void groupIdTurnsIntoItsTeamIdAndBadIdsIntoZero() {
		// A value wider than 32 bits, so the parse has to produce a full long without truncating.
		long teamID = 0x7fffffff12L;
		assertEquals(teamID, Codec.hexToLong(Long.toHexString(teamID)));
		assertEquals(0, Codec.hexToLong(null));
		assertEquals(0, Codec.hexToLong(""));
		assertEquals(0, Codec.hexToLong("not-hex"));
	}

	@Test
	public void digestIsLowercaseMd5HexAsTheServersCheckIt() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Codec.digest("abc"));
		assertEquals(Codec.digest("pass"), Codec.encodePassword("pass"));
	}
}
