/*
 * Converts strings to and from a Base64-style text that uses its own 64-character alphabet.
 * EncodeBase64 turns the string into UTF-16LE bytes behind a two-byte FF FE prefix, then packs
 * every 6 bits into one table character, with no padding. DecodeBase64 reverses this: it drops the
 * first two decoded bytes and strictly decodes the rest as UTF-16LE. Encoding indexes table_64
 * directly and decoding looks characters up through base64index, so the two directions only
 * round-trip while that table stays unchanged.
 */
package com.torveRex.rocketFrenzy;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class AFLBase64 {
	/**
	 * Maps each 6-bit value from 0 to 63 to an output character; entries must be distinct, because
	 * base64index returns the first match.
	 */
	private static char table_64[]={'>', '<', 'A', 'B', 'C', 'a', 'b', 'c', 'd', 'e', 
		'f', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'M', 'N', 'O', 'P', 'D', 'E', 
		'F', 'G', 'H', 'I', 'J', 'K', 'L', 'g', 'm', 'x', 'y', 'z', 
		'0', '1', '2', '3', '4', '5', '6', 'n', 'o', 'p', 'u', 'w', 'h', 'i', 'j', 'k', 'q', 
		'r', 's', 't', '7', '8', '9', 'v', 'l'};
	
	public static byte[] StrToByteArray(String str) {
		byte[] byteArray = null;
		try {
			// Returns null when the ASCII charset is unavailable, since the exception is only
			// printed.
			byteArray = str.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return byteArray;
	}
	
	public static char[] StrToCharArray(String str) {
	    return str.toCharArray();
	}
	
	public static boolean isBase64Char(char ch) {
		// Accepts ASCII letters, digits, '>' and '<'; DecodeBase64 uses it to reject input before
		// any lookup.
		if(((ch>='A')&&(ch<='Z'))||((ch>='a')&&(ch<='z'))||((ch>='0')&&(ch<='9'))||
				(ch=='>')||(ch=='<')) return true;
		
		return false;
	}
	
	public static int base64index(char ch) {
		int index = 0;
		// Linear search over the table; a character that is not in it yields 0, the same result as
		// table_64[0].
		for(short i = 0; i <= 63; i++) {
			if (table_64[i] == ch) {
				index = i; break;
			}
		}
		return index;
	}
	
	public static String EncodeBase64(String instr) {
		try {
			//Convert string to unicode
			byte[] bInstr = instr.getBytes("UTF-16LE");
			//Add beginning BOM header, add 2 bytes
			byte[] source = new byte[bInstr.length + 2];
			source[0] = (byte) 0xFF;
			source[1] = (byte) 0xFE;
			//Loop to concatenate BOM with content type unicode
			for (int i = 0; i < bInstr.length; i++) {
				source[i + 2] = bInstr[i];
			}
			
			//Variable use to loop
			int i=0, j=0;
			int instrlen = source.length;
			// Each full 3-byte group yields 4 characters, and a remainder of r bytes yields r+1;
			// for input "A" the 4 bytes (prefix plus two UTF-16LE bytes) give 4 + 2 = 6
			// characters.
			int outstrlen = (instrlen/3)*4;
			if ((instrlen % 3)>0) { //remaining bytes need one character more than their count
				outstrlen += (instrlen % 3) + 1;
			}
			
			char[] des = new char[outstrlen];
			//Base64 algorithm
			while (i < instrlen) {
				int next = -1;
				byte high, low;
				// The byte's position within its 3-byte group decides which bit slices are
				// emitted; i advances one byte per pass.
				if ((i%3) == 0) {
					next = i+1;
					high = (byte)((source[i] & 0xFC)>>2);
					des[j++] = table_64[high];
					// A lone trailing byte still needs a second character, carrying its low 2 bits
					// shifted to the top.
					if (next==instrlen) { //can break now
						int temp = next - 1;
						high = (byte)((source[temp] & 0x03)<<4);
						des[j++] = table_64[high];
						break;
					}
				} else if ((i%3) == 1) {
					high = (byte)((source[i - 1] & 0x03) << 4);
					next = i+1;
					low = (byte)((source[i] & 0xF0) >> 4);
					des[j++] = (char)table_64[high + low];
					// Two trailing bytes end with a third character that holds the second byte's
					// low 4 bits shifted up by 2.
					if (next==instrlen) { //can break now
						int temp = next - 1;
						high = (byte)((source[temp] & 0x0F) << 2);
						des[j++] = table_64[high];
						break;
					}
				} else if ((i%3) == 2) {
					// The third byte completes the group and emits two characters: one from the
					// previous byte's low 4 bits plus this byte's top 2 bits, and one from this
					// byte's low 6 bits.
					high = (byte)((source[i - 1] & 0x0F) << 2);
					next = i+1;
					low = (byte)((source[i] & 0xC0) >> 6);
					des[j++] = (char)table_64[high + low];
					high = (byte)(source[next - 1] & 0x3F);
					des[j++] = table_64[high];
				}
				i = next; //next loop
				
			}
			return new String(des);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String DecodeBase64(String instr) {
		instr = instr.trim(); //Do not forget "trim" funtion
		long instrlen = instr.length();
		// Mirrors the encoder's length rule, so 6 characters give 3 + (2 - 1) = 4 bytes; a lone
		// trailing character carries too few bits, and shortening instrlen makes the loop ignore
		// it.
		long outstrlen = (instrlen / 4) * 3;

		if ((instrlen % 4) >= 2) { //At least 2 character
			outstrlen += ((instrlen % 4) - 1);
		} else if ((instrlen % 4) == 1) {
			instrlen = instrlen - 1;
		}

		char[] source = instr.toCharArray();

		//Reject strings with characters outside the table
		for (int i = 0; i < source.length; i++)
		{
		     // Any character outside the alphabet makes the whole result null.
		     if (isBase64Char(source[i])==false)
		     {
		        return null;
		     }
		}

		byte[] des = new byte[(int)outstrlen];

		int i = 0, j = 0;
		// Each pass consumes up to four characters and writes one byte per adjacent pair, stopping
		// once the next character would fall past instrlen.
		while (i < (instrlen - 1)) {
			int next = i + 1;
			des[j++] = (byte)((base64index(source[i]) << 2) + ((base64index(source[next]) & 0x30) >> 4));
			next += 1;
			if (next >= instrlen)  break;
			des[j++] = (byte)((base64index(source[next - 1]) << 4) + ((base64index(source[next]) & 0x3C) >> 2));
			next += 1;
			if (next >= instrlen) break;
			des[j++] = (byte)((base64index(source[next - 1]) << 6) + (base64index(source[next])));
			i = next + 1;
		}
		
		// Drops the two prefix bytes that the encoder added, without checking their values.
		byte[] utf16trueData = new byte[des.length-2];
		for (int k = 0; k < (des.length-2); k++) {
			utf16trueData[k] = des[k+2];
		}
		
		ByteBuffer bb = ByteBuffer.wrap(utf16trueData);
		
		Charset cs = Charset.forName ("UTF-16LE");
		 // REPORT makes malformed UTF-16LE throw, so a corrupt string yields null rather than
		 // replacement characters.
		 CharsetDecoder csd = cs.newDecoder().onMalformedInput (CodingErrorAction.REPORT)
		                                      .onUnmappableCharacter (CodingErrorAction.REPORT);
		String utf8 = null;
		
		CharBuffer cb;
		try {
		  cb = csd.decode (bb);
		  utf8 = cb.toString();

		  } catch (CharacterCodingException e) {
			  Log.d("AFLBase64", e.getMessage());
		 };
		
        return utf8;
	}	

}
