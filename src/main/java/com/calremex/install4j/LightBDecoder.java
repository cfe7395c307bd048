/*
 * Decodes bencoded data from a stream into Java objects: integers become Long, strings become byte
 * arrays, lists become List, and dictionaries become HashMap keyed by UTF-8 String. decodeStream
 * reads the first byte and hands it to the recursive decode, which branches on that
 * already-consumed type byte. read turns end of stream into an IOException, so truncated input
 * never gives a partial result.
 */
package com.calremex.install4j;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightBDecoder {

	/**
	 * Only a top-level dictionary is accepted. Bytes after its closing e are left unread in the
	 * stream.
	 */
	public Map decodeStream( InputStream is ) throws IOException {
		Object value = decode( is, read( is ));
		if ( !( value instanceof Map )) {
			throw new IOException( "bencoded data is not a dictionary" );
		}
		return (Map) value;
	}

	private Object decode( InputStream is, int c ) throws IOException {
		if ( c == 'i' ) {
			return Long.valueOf( readNumber( is, "", 'e' ));
		} else if ( c == 'l' ) {
			List<Object> list = new ArrayList<Object>();
			// Each element's first byte is read here and passed on, because decode expects its
			// type byte to be consumed already.
			while (( c = read( is )) != 'e' ) {
				list.add( decode( is, c ));
			}
			return list;
		} else if ( c == 'd' ) {
			Map<String, Object> map = new HashMap<String, Object>();
			while (( c = read( is )) != 'e' ) {
				Object key = decode( is, c );
				if ( !( key instanceof byte[] )) {
					throw new IOException( "dictionary key is not a string" );
				}
				// A repeated key keeps the later value, and HashMap does not keep key order.
				map.put( new String( (byte[]) key, "UTF-8" ), decode( is, read( is )));
			}
			return map;
		} else if ( c >= '0' && c <= '9' ) {
			// The first digit is already consumed, so it seeds the number: for 5:abcde the start
			// is 5 and the colon ends it.
			long length = readNumber( is, String.valueOf((char) c ), ':' );
			if ( length > Integer.MAX_VALUE ) {
				throw new IOException( "string too long: " + length );
			}
			byte[] bytes = new byte[(int) length];
			for ( int done = 0; done < bytes.length; ) {
				int len = is.read( bytes, done, bytes.length - done );
				if ( len < 0 ) {
					throw new IOException( "unexpected end of stream" );
				}
				done += len;
			}
			return bytes;
		}
		throw new IOException( "unexpected character '" + (char) c + "'" );
	}

	/**
	 * Collects characters up to end and parses them as a signed long, so i-42e gives -42. The end
	 * character is consumed but not included, and an empty or non-numeric body becomes an
	 * IOException.
	 */
	private long readNumber( InputStream is, String start, char end ) throws IOException {
		StringBuilder sb = new StringBuilder( start );
		int c;
		while (( c = read( is )) != end ) {
			sb.append((char) c );
		}
		try {
			return Long.parseLong( sb.toString());
		} catch ( NumberFormatException e ) {
			throw new IOException( "malformed number '" + sb + "'" );
		}
	}

	private int read( InputStream is ) throws IOException {
		int c = is.read();
		if ( c < 0 ) {
			throw new IOException( "unexpected end of stream" );
		}
		return c;
	}
}
