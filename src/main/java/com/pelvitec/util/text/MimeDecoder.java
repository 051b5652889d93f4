/*
 * Decodes MIME transfer encodings and encoded words of the form =?charset?encoding?text?= in
 * header text. decodeEncodedWords scans for each such token and hands it to decodeEncodedWord.
 * That method splits out the charset, encoding letter and text, checks the charset through
 * CharsetUtils and picks a decoder by the letter. The byte decoders read the string's ASCII bytes
 * through stream wrappers. A null from decodeEncodedWord tells the caller to keep the original
 * text.
 */
package com.pelvitec.util.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MimeDecoder {

    public static byte[] decodeQuotedPrintable(String part)
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// IOExceptions are swallowed, so the bytes decoded before a failure are returned.
    	try {
			byte[] b = part.getBytes("US-ASCII");
			QuotedPrintableInputStream in = new QuotedPrintableInputStream(
					new ByteArrayInputStream(b));
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
		} catch (IOException e) {
		}
        return out.toByteArray();
    }
    
    public static byte[] decodeBase64(String part)
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try {
			byte[] b = part.getBytes("US-ASCII");
			// Uses the same read loop as above, but reads through a CalendarItem wrapped around
			// the ASCII bytes.
			CalendarItem in = new CalendarItem(new ByteArrayInputStream(b));
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
		} catch (IOException e) {
		}
        return out.toByteArray();
    }

    public static String decodeQuotedPrintable(String part, String charset) throws UnsupportedEncodingException {
		// Decodes via decodeBase64 and builds text in the given charset; decodeEncodedWord calls
		// this for B words.
		return new String(decodeBase64(part), charset);
	}

    public static String decodeUnderscoreQuotedPrintable(String s, String charset) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Underscores become =20 before decoding, so a_b decodes to a b.
            if (c == '_') {
                b.append("=20");
            } else {
                b.append(c);
            }
        }
        return new String(MimeDecoder.decodeQuotedPrintable(b.toString()), charset);
    }
    
    public static String decodeEncodedWords(String in) {
    	// Text without =? is returned unchanged.
    	if (in.indexOf("=?") != -1) {
    		StringBuilder out = new StringBuilder();

    		int endOfLastMatch = 0;
    		boolean previousWasEncoded = false;

    		while (true) {
    			// Find start of encoded word	"=?charset?encoding?encoded text?="
    			int beginIndex = in.indexOf("=?", endOfLastMatch); 
    			int endSeperator = beginIndex + 2;
    			
    			if (beginIndex != -1) {
    				// The search skips two characters after =?, then finds the '?' after the
    				// charset and the one after the encoding letter, so the end search starts
    				// inside the encoded text. For =?UTF-8?Q?a?= that '?' is at index 9 and the
    				// search starts at 10. This keeps the ?= that opens Q text such as ?Q?=41?=
    				// from being taken as the end.
    				int secondQuestion = in.indexOf('?', in.indexOf('?', endSeperator + 2) + 1);
    				if (secondQuestion != -1) {
						endSeperator = secondQuestion + 1;
					}
    			}

    			// Find end of encoded word
    			int end = beginIndex == -1 ? -1 : in.indexOf("?=", endSeperator);
    			if (end == -1) {
    				// Also reached once no further =? exists. With no earlier match the input is
    				// returned as is; otherwise the text after the last match is appended.
    				if (endOfLastMatch == 0) {
    					return in;
    				} else {
    					out.append(in.substring(endOfLastMatch));
    					return out.toString();
    				}
    			} else {
    				end += 2;
    			}

    			String between = in.substring(endOfLastMatch, beginIndex);
    			String decoded = decodeEncodedWord(
    					in, beginIndex, end);
    			if (decoded == null) {
    				// An undecodable word is kept verbatim, together with the text before it.
    				out.append(between);
    				out.append(in.substring(beginIndex, end));
    			} else {
    				// Blank text between two encoded words is dropped
    				if (!previousWasEncoded || !CharsetUtils.isBlank(between)) {
    					out.append(between);
    				}
    				out.append(decoded);
    			}

    			// Only successful decodes count, so blank text next to a word kept verbatim is
    			// preserved.
    			previousWasEncoded = decoded != null;
    			endOfLastMatch = end;
    		}
    	}
        return in;
    }
    
    private static String decodeEncodedWord(String in, int beginIndex,int end) {
    	int question1, question2;

		// Parse context of encoded word
		question1 = in.indexOf('?', beginIndex + 2);

		// A '?' found at end-2 is the one in the closing ?=, which means the charset or encoding
		// part is missing.
		if (question1 == end - 2) {
			return null;
		}

		question2 = in.indexOf('?', question1 + 1);

		if (question2 == end - 2) {
			return null;
		}

		String mimeCharset = in.substring(beginIndex + 2, question1);
		String encoding = in.substring(question1 + 1, question2);
		String word = in.substring(question2 + 1, end - 2);

		// Normalize and validate the charset
		String charsetNormalized = CharsetUtils.normalizeCharset(mimeCharset);

		// An unknown charset, an unsupported charset or empty text each return null, so the caller
		// keeps the original word.
		if (charsetNormalized == null) {
			return null;
		}

		boolean charsetValidated = CharsetUtils.isSupported(charsetNormalized);

		if (!charsetValidated) {
			return null;
		}

		if (word.length() == 0) {
			return null;
		}

		// Decode
		String decoded = null;

		try {
			// Encoding letters match case-insensitively, and any letter other than Q or B yields
			// null.
			if (encoding.equalsIgnoreCase("Q")) {
				decoded = MimeDecoder.decodeUnderscoreQuotedPrintable(word,charsetNormalized);
			} else if (encoding.equalsIgnoreCase("B")) {
				decoded = MimeDecoder.decodeQuotedPrintable(word, charsetNormalized);
			} else {
				decoded = null;
			}
		} catch (UnsupportedEncodingException e) {
			
		} catch (RuntimeException e) {
		
		}

		// Errors from either decoder leave decoded null, so failures look the same as unknown
		// encodings.
		return decoded;
	}
    
}
