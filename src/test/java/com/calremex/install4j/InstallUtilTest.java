/*
 * Unit tests for InstallUtil's zip extraction, wizard styling and OS version parsing, run against
 * real temp files, Swing components and system properties rather than a running installer.
 */
package com.calremex.install4j;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.install4j.runtime.installer.frontend.ScreenEnvelope;

class InstallUtilTest {

	@TempDir
	Path tmp;

	@Test
	void extractZipUnpacksNestedEntriesAndSkipsEscapingOnes() throws Exception {
		File zip = tmp.resolve( "t.zip" ).toFile();
		try ( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( zip ))) {
			zos.putNextEntry( new ZipEntry( "dir/" ));
			zos.putNextEntry( new ZipEntry( "dir/sub/a.txt" ));
			zos.write( "hello".getBytes());
			zos.putNextEntry( new ZipEntry( "../escape.txt" ));
			zos.write( "bad".getBytes());
		}
		File target = tmp.resolve( "out" ).toFile();

		InstallUtil.extractZip( zip, target );

		assertEquals( "hello", new String( Files.readAllBytes( new File( target, "dir/sub/a.txt" ).toPath())));
		assertFalse( tmp.resolve( "escape.txt" ).toFile().exists());
		for ( String name : new String[] { "dir", "dir/sub/a.txt" } ) {
			assertFalse( Files.getPosixFilePermissions( new File( target, name ).toPath()).contains( PosixFilePermission.OTHERS_WRITE ));
		}
	}

	/**
	 * Only the envelope's second child and the label inside it are expected to turn white, with
	 * the label made opaque. The first child must keep no explicitly set background.
	 * setAdjustedFont must apply the style and add the delta, so a 12-point font would become 15.
	 */
	@Test
	void wizardColorsAndFonts() {
		JPanel first = new JPanel();
		JPanel second = new JPanel();
		JLabel label = new JLabel( "x" );
		second.add( label );
		// The envelope's own default children are removed, so the two panels are its only
		// children.
		ScreenEnvelope envelope = new ScreenEnvelope( null, "style" ) {};
		envelope.removeAll();
		envelope.add( first );
		envelope.add( second );

		InstallUtil.setWizardColors( envelope );

		assertFalse( first.isBackgroundSet());
		assertEquals( Color.WHITE, second.getBackground());
		assertEquals( Color.WHITE, label.getBackground());
		assertTrue( label.isOpaque());

		int size = label.getFont().getSize();
		InstallUtil.setAdjustedFont( label, Font.BOLD, 3 );
		assertEquals( Font.BOLD, label.getFont().getStyle());
		assertEquals( size + 3, label.getFont().getSize());
	}

	/**
	 * Only the leading numeric parts count: 10.15.7-beta yields 10 and 15. The property is
	 * restored in finally because it is JVM-wide.
	 */
	@Test
	void osVersionParsesNumericParts() {
		String old = System.getProperty( "os.version" );
		try {
			System.setProperty( "os.version", "10.15.7-beta" );
			assertArrayEquals( new int[] { 10, 15 }, InstallUtil.getOsVersion());
		} finally {
			System.setProperty( "os.version", old );
		}
	}
}
