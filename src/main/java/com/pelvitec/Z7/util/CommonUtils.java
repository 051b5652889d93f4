package com.pelvitec.Z7.util;

import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.ContactsContract;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.ErrorCodes;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;

public class CommonUtils
{
	/**
	 * Mask of the lowest 6 bits.
	 */
	private static final int bitMask6 = lowBitMask(6);

	/**
	 * Mask of the lowest 4 bits.
	 */
	private static final int bitMask4 = lowBitMask(4);

	/**
	 * Mask of the lowest 21 bits.
	 */
	private static final int bitMask21 = lowBitMask(21);

	/**
	 * Returns a mask with the lowest <code>nbits</code> bits set.
	 */
	private static int lowBitMask(int nbits)
	{
		int result = 0;
		for (int i = 0; i < nbits; i++)
			result = (result << 1) | 1;
		return result;
	}

	/**
	 * Index of the first non digit char at or after startIndex, or -1
	 */
	public static int indexOfNonDigit(String s, int startIndex)
	{
		if (s == null || startIndex >= s.length())
			return -1;
		if (startIndex < 0)
			startIndex = 0;
		for (int index = startIndex; index < s.length(); index++)
		{
			char c = s.charAt(index);
			if (!Character.isDigit(c))
				return index;
		}
		return -1;
	}

	/**
	 * Index of the first digit char at or after startIndex, or -1
	 */
	public static int indexOfDigit(String s, int startIndex)
	{
		if (s == null || startIndex >= s.length())
			return -1;
		if (startIndex < 0)
			startIndex = 0;
		for (int index = startIndex; index < s.length(); index++)
		{
			if (Character.isDigit(s.charAt(index)))
				return index;
		}
		return -1;
	}
	public static TimeZone getDefaultTimeZone()
	{
		return TimeZone.getDefault();
	}

	/**
	 * Checks whether the given string is a valid email address.
	 */
	public static boolean isValidEmail(String email)
	{
		if (email.length() > 255)
			return false;
		try
		{
			int atPos = email.indexOf('@');
			String name = email.substring(0, atPos);
			// No '@' gives atPos -1 and substring throws, which returns false; only the first '@'
			// splits the address.
			String domain = email.substring(name.length() + 1);
			name = name.trim();
			domain = domain.trim();
			if (name.length() == 0 || (name.charAt(0) == '.') || (name
				.charAt(name.length() - 1) == '.'))
				return false;
			for (int i = 0; i < name.length(); i++)
			{
				// When i is 0 and the first char is not an atom char, charAt(-1) throws; the catch
				// below turns it into false.
				if (!isEmailAtomChar(name.charAt(i)) && name.charAt(i - 1) != '\\')
					return false;
			}
			return isValidDomain(domain);
		}
		catch (StringIndexOutOfBoundsException e)
		{
			return false;
		}
	}

	/**
	 * Checks whether the given string is a valid email domain.
	 */
	public static boolean isValidDomain(String domain)
	{
		if (domain == null || "".equals(domain))
			return false;
		int len = domain.length();
		char f = domain.charAt(0);
		char l = domain.charAt(len - 1);
		if (f == '.' || l == '.')
			return false;
		if (f == '-' || l == '-')
			return false;
		for (int a = 0; a < len; a++)
		{
			if (!isEmailChar(domain.charAt(a)))
				return false;
		}
		return true;
	}

	/**
	 * Checks whether the char is legal in the local part of an email address.
	 */
	public static boolean isEmailAtomChar(char c)
	{
		// The string literal holds a backslash and a repeated quote; both are accepted chars.
		return isEmailChar(c) || "!#$%&\\'*+/=?'^_`{|}~\\".indexOf(c) != -1;
	}

	/**
	 * Checks whether the char is alphanumeric, '-' or '.'.
	 */
	public static boolean isEmailChar(char c)
	{
		return isAlphanumeric(c) || c == '-' || c == '.';
	}

	/**
	 * Checks whether the char is a digit or a letter.
	 */
	public static boolean isAlphanumeric(char c)
	{
		// Character.isLowerCase/isUpperCase accept non-ASCII letters too.
		return Character.isDigit(c) || Character.isLowerCase(c) || Character
			.isUpperCase(c);
	}

	/**
	 * Starts a new thread with the given name
	 *
	 * @return the thread that was created
	 */
	public static final Thread startThread(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.start();
		return t;
	}

	/**
	 * Determines whether or not the specified string is null or the length of the string
	 * is zero
	 *
	 * @param s The string to test
	 * @return <code>true</code> if the string is null or its length is zero; otherwise,
	 *         <code>false</code>
	 */
	public static final boolean isNullOrEmpty(final String s)
	{
		return s == null || s.length() == 0;
	}

	public static String stripQuotes(String s)
	{
		// Removes every ?, ', " and % anywhere in the string, not just at the ends.
		return s.replace("?", "").replace("'", "").replace("\"", "").replace("%", "")
			.trim();
	}

	public static boolean isExternalStorageReadable()
	{
		return Environment.getExternalStorageDirectory().canRead();
	}

	public static long availableBytesAt(String s)
	{
		StatFs statFs = new StatFs(s);
		long blocks = statFs.getAvailableBlocks();
		// Multiplied as long so large volumes do not overflow int.
		long availableSize = blocks * statFs.getBlockSize();
		return availableSize;
	}

	public static long availableExternalBytes()
	{
		return availableBytesAt(Environment.getExternalStorageDirectory()
			.getAbsolutePath());
	}

	public static boolean hasSpaceFor(long space)
	{
		long available = availableExternalBytes();
		// Strictly less than, so a request equal to the free space is refused.
		return space < available;
	}

	public static boolean isSupportedType(ErrorCodes rt)
	{
		boolean supported = false;
		if (rt == ErrorCodes.SECOND
			|| rt == ErrorCodes.THIRD
			|| rt == ErrorCodes.FOURTH
			|| rt == ErrorCodes.FIFTH
			|| rt == ErrorCodes.SIXTH
			|| rt == ErrorCodes.SEVENTH
			|| rt == ErrorCodes.EIGHTH
			|| rt == ErrorCodes.NINTH
			|| rt == ErrorCodes.TENTH) supported = true;
		return supported;
	}

	public static String getLocalIpAddress()
	{
		String ip = "";
		try
		{
			Enumeration enumNis = NetworkInterface.getNetworkInterfaces();
			while (enumNis.hasMoreElements())
			{
				NetworkInterface ni = (NetworkInterface) enumNis.nextElement();
				Enumeration enumIa = ni.getInetAddresses();
				while (enumIa.hasMoreElements())
				{
					InetAddress iA = (InetAddress) enumIa.nextElement();
					// Returns the first non-loopback address of any interface, IPv4 or IPv6, in
					// enumeration order; "" when none or on SocketException.
					if (!iA.isLoopbackAddress())
					{
						return iA.getHostAddress().toString();
					}
				}
			}
		}
		catch (SocketException e)
		{
		}
		return ip;
	}
	public static void moveFile(File src, File dst) throws IOException
	{
		copyFile(src, dst);
		// The source is deleted after copyFile returns, so a failed copy throws before the delete.
		src.delete();
	}

	@SneakyThrows
	public static void copyFile(File src, File dst)
	{
		if (!dst.exists())
		{ // make sure dest file exist
			// getParentFile() returns null for a path with no parent, which throws here.
			dst.getParentFile().mkdirs();
			dst.createNewFile();
		}

		// If opening the output stream fails, the already open input channel is not closed by the
		// finally.
		FileChannel inChannel = new FileInputStream(src).getChannel();

		FileChannel outChannel = new FileOutputStream(dst).getChannel();

		try
		{
			// transferTo may move fewer bytes than requested, so it is repeated until size() bytes are copied.
			long size = inChannel.size();
			long position = 0;
			while (position < size)
			{
				long moved = inChannel.transferTo(position, size - position, outChannel);
				if (moved <= 0)
					throw new IOException("Copy stopped before the end of " + src);
				position += moved;
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			closeQuietly(inChannel);
			closeQuietly(outChannel);
		}
	}

	public static void closeQuietly(Channel channel)
	{

		if (channel != null)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
				if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST,
					"Utils", "Failed to close channel");
			}
		}
	}

	public static long getContentLength(ContentResolver cr, Uri uri)
		throws FileNotFoundException
	{
		long bytes = 0;
		// Contacts content is sized through an asset descriptor; other URIs use the file
		// descriptor stat size.
		if (ContactsContract.AUTHORITY.equals(uri.getAuthority()))
		{
			AssetFileDescriptor fd = null;
			try
			{
				fd = cr.openAssetFileDescriptor(uri, "r"); //$NON-NLS-1$
				bytes = fd.getLength();
			}
			finally
			{
				if (fd != null)
				{
					try
					{
						fd.close();
					}
					catch (IOException e)
					{
						if (Z7Logger.isLoggable(Level.FINEST))
							Z7Logger.log(Level.FINEST, "Utils",
								"Failed to close AFD for uri: " + uri); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		else
		{
			ParcelFileDescriptor fd = null;
			try
			{
				fd = cr.openFileDescriptor(uri, "r"); //$NON-NLS-1$
				bytes = fd.getStatSize();
			}
			finally
			{
				if (fd != null)
				{
					try
					{
						fd.close();
					}
					catch (IOException e)
					{
						if (Z7Logger.isLoggable(Level.FINEST))
							Z7Logger.log(Level.FINEST, "Utils",
								"Failed to close PFD for uri: " + uri); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		return bytes;
	}

	public static boolean hasAuthenticatorType(String s,
		AuthenticatorDescription[] authenticatorTypes)
	{
		boolean hasType = false;
		for (AuthenticatorDescription type : authenticatorTypes)
		{
			// The match is case-insensitive; a null s never matches.
			if (type.type.equalsIgnoreCase(s))
			{
				hasType = true;
				break;
			}
		}
		return hasType;
	}

	public static ArrayList parseIntList(String list, String delim)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		StringTokenizer tok = new StringTokenizer(list, delim);
		while (tok.hasMoreTokens())
		{
			String s = tok.nextToken();
			try
			{
				// Tokens that are not integers are logged and skipped, so the list can be shorter
				// than the token count.
				result.add(Integer.parseInt(s.trim()));
			}
			catch (NumberFormatException e)
			{
				if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE,
					"Utils", "GetIDList Invalid Number '" + s + "', " + e);
			}
		}
		return result;
	}

	public static String toSqlInList(ArrayList ids)
	{
		// An empty list gives "()", which SQLite rejects in an IN clause.
		if (ids == null || ids.size() == 0) return "()";
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (Integer id : (ArrayList<Integer>) ids)
		{
			sb.append(id).append(",");
		}
		// Removes the trailing comma: ids 3 and 7 give "(3,7)".
		sb.setLength(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Generates a String joining all Strings in <code>list</code> by
	 * <code>separator</code>. The last character of the result, the trailing
	 * separator when it is a single character, is removed.
	 *
	 * @param list      the List of Strings to join
	 * @param separator the separator String
	 * @return the joined String
	 */
	public static String joinStrings(List list, String separator)
	{
		if (list == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String s : (List<String>) list)
		{
			sb.append(s).append(separator);
		}
		// Removes exactly one character, so a separator longer than one character leaves part of
		// it trailing.
		if (sb.length() > 0) sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Returns a list of the tokens from the given input String. Leading and
	 * trailing whitespace are removed from each token.
	 *
	 * @param in        the input String to split
	 * @param separator the separator characters
	 * @return a list of String tokens from the input String
	 */
	public static ArrayList splitAndTrim(String in, String separator)
	{
		ArrayList out = new ArrayList();
		StringTokenizer st = new StringTokenizer(in, separator);
		while (st.hasMoreTokens())
		{
			// Tokens that are empty after trimming are still added.
			out.add(st.nextToken().trim());
		}
		return out;
	}
}
