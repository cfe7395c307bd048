/*
 * Tests LightBDecoder on ASCII bencoded text: one nested dictionary that covers every value type,
 * and inputs that must fail.
 */
package com.calremex.install4j;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LightBDecoderTest {

	/**
	 * US-ASCII gives one byte per character, so length prefixes count characters.
	 */
	private static Map decode( String text ) throws IOException {
		return new LightBDecoder().decodeStream( new ByteArrayInputStream( text.getBytes( "US-ASCII" )));
	}

	@Test
	void decodesNestedDictionary() throws IOException {
		Map map = decode( "d2:ID5:abcde5:counti-42e4:listl1:xi7ee6:nestedd3:key5:valueee" );

		assertArrayEquals( "abcde".getBytes(), (byte[]) map.get( "ID" ));
		assertEquals( Long.valueOf( -42 ), map.get( "count" ));
		List list = (List) map.get( "list" );
		assertArrayEquals( "x".getBytes(), (byte[]) list.get( 0 ));
		assertEquals( Long.valueOf( 7 ), list.get( 1 ));
		assertArrayEquals( "value".getBytes(), (byte[]) ((Map) map.get( "nested" )).get( "key" ));
	}

	@Test
	void malformedOrTruncatedInputThrows() {
		// Each case fails on a different path: a truncated string, an integer with no end marker,
		// a non-numeric integer, the unknown type byte ?, and a list at top level.
		for ( String bad : Arrays.asList( "d2:ID5:abc", "d2:IDi12", "d2:IDixe", "d2:ID?e", "l1:xe" )) {
			assertThrows( IOException.class, () -> decode( bad ), bad );
		}
	}
}
