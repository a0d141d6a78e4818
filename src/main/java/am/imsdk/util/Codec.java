package am.imsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Conversions between text and its stored or wire forms.
 */
public final class Codec
{
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	private Codec()
	{
	}

	/**
	 * Group ID text to team ID: the group ID is the team ID in hex, so "ff" gives 255. Null, empty
	 * or unparsable text gives 0.
	 */
	public static long hexToLong(String hex)
	{
		if (hex == null || hex.length() == 0)
			return 0;

		try
		{
			return Long.parseLong(hex, 16);
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * The form in which a password is sent: lowercase MD5 hex of its UTF-8 bytes.
	 */
	public static String encodePassword(String password)
	{
		return digest(password);
	}

	/**
	 * Text to URL-safe Base64 of its UTF-8 bytes, without padding or line breaks, so the result
	 * can also name a file or directory. Null gives "".
	 */
	public static String encode(String text)
	{
		if (text == null)
			return "";

		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
	}

	/**
	 * The inverse of encode. Null gives "".
	 */
	public static String decode(String text)
	{
		if (text == null)
			return "";

		return new String(Base64.decode(text, BASE64_FLAGS), StandardCharsets.UTF_8);
	}

	/**
	 * Lowercase MD5 hex of the text's UTF-8 bytes; null is taken as "".
	 */
	public static String digest(String text)
	{
		MessageDigest messageDigest;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}

		byte[] bytes = messageDigest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte b : bytes)
		{
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}

		return sb.toString();
	}
}
