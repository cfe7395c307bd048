package com.calremex.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calremex.install4j.stubs.ExampleInstaller;
import com.calremex.install4j.stubs.InstallerServer;
import com.calremex.install4j.stubs.RunningClient;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;

class InstallerFlowTest {

	/**
	 * This static temp directory is shared by all tests, and the server serves its contents under
	 * /files/.
	 */
	@TempDir
	static File files;

	@TempDir
	File dir;

	/**
	 * The server keeps this map by reference, so test changes alter what /mycc/ answers at once.
	 */
	static final Map<String, String> countries = new HashMap<String, String>();
	static InstallerServer server;
	InstallerContext context;

	@BeforeAll
	static void startServer() throws Exception {
		InstallerUtil.setConsole( true );
		server = new InstallerServer( 0, files, "toolbar,tuneup", countries );
		// Passing port 0 lets the server bind any free port. Only plain http requests go through
		// this proxy.
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( server.getPort()));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		System.clearProperty( "http.proxyHost" );
		System.clearProperty( "http.proxyPort" );
	}

	@BeforeEach
	void newContext() throws Exception {
		context = ExampleInstaller.createContext( dir );
		// Variables live in the static InstallerVariables across contexts, so an id left by an
		// earlier test is cleared.
		context.setVariable( "vuze.installation_id", null );
		new File( dir, "installer.log" ).createNewFile();
		server.events.clear();
		countries.put( "127.0.0.1", "US" );
		InstallUtil.userCountryComputed = false;
	}

	/**
	 * Checks the event list up to 100 times, 100 ms apart (about ten seconds), and returns the
	 * first event of the type. The loop holds the synchronized list's lock while iterating, as
	 * such a list requires.
	 */
	private Map<String, String> awaitEvent( String type ) throws InterruptedException {
		for ( int i = 0; i < 100; i++ ) {
			synchronized ( server.events ) {
				for ( Map<String, String> event : server.events ) {
					if ( type.equals( event.get( "event-type" ))) {
						return event;
					}
				}
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "no " + type + " event reached the server" );
	}

	@Test
	void toolbarUnpacksIntoEveryFirefoxProfileAndLogsFailedDownload() throws Exception {
		try ( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( new File( files, "toolbar.xpi" )))) {
			zos.putNextEntry( new ZipEntry( "chrome/toolbar.jar" ));
			zos.write( "jar".getBytes());
		}
		File profiles = new File( dir, "home" + InstallUtil.FIREFOX_OSX_PROFILES );
		new File( profiles, "a.default" ).mkdirs();
		new File( profiles, "b.work" ).mkdirs();
		context.setVariable( "sys.userHome", new File( dir, "home" ).getPath());
		ToolbarOfferScreen screen = new ToolbarOfferScreen();
		// This call comes first because it registers the screen. The setters below change that
		// same registered object.
		screen.setInstallerContext( context );
		screen.setFirefoxToolbarMacDownloadURL( "http://127.0.0.1:" + server.getPort() + "/files/toolbar.xpi" );
		screen.setFirefoxExtensionID( "tb@example.com" );
		try {
			new ToolbarInstallAction().install( context );

			for ( String profile : new String[] { "a.default", "b.work" } ) {
				File jar = new File( profiles, profile + "/extensions/tb@example.com/chrome/toolbar.jar" );
				assertEquals( "jar", new String( Files.readAllBytes( jar.toPath())));
				assertFalse( Files.getPosixFilePermissions( jar.toPath()).contains( PosixFilePermission.OTHERS_WRITE ));
			}
			assertEquals( 100, context.getProgressInterface().getPercentCompleted());

			screen.setFirefoxToolbarMacDownloadURL( "http://127.0.0.1:" + server.getPort() + "/files/missing.xpi" );
			new ToolbarInstallAction().install( context );
			awaitEvent( "TOOLBAR_DL_FAILED_FF" );
		} finally {
			// sys.userHome sits in the shared variables, so it is cleared for later tests.
			context.setVariable( "sys.userHome", null );
		}
	}

	@Test
	void installEventCarriesInstallationIdKeptInInstallerLog() throws Exception {
		InstallUtil.logInstallEvent( context, "TEST_EVENT" );
		String id = awaitEvent( "TEST_EVENT" ).get( "installation-id" );
		assertEquals( 24, id.length());
		assertEquals( "id=" + id, new String( Files.readAllBytes( new File( dir, "installer.log" ).toPath())).trim());

		context.setVariable( "vuze.installation_id", null );
		InstallUtil.logInstallEvent( context, "SECOND_EVENT" );
		assertEquals( id, awaitEvent( "SECOND_EVENT" ).get( "installation-id" ));
	}

	@Test
	void offerAllowedUntilAccepted() {
		assertTrue( InstallUtil.isOfferAllowed( "toolbar" ));
		assertFalse( InstallUtil.isOfferAllowed( "other" ));
		InstallUtil.offerAccepted( "toolbar" );
		assertFalse( InstallUtil.isOfferAllowed( "toolbar" ));
	}

	@Test
	void countryFromServer() {
		assertEquals( "us", InstallUtil.getUserCountry());
		assertTrue( InstallUtil.isInCountry( "GB,US" ));
		assertFalse( InstallUtil.isInCountry( "fr,de" ));

		countries.clear();
		InstallUtil.userCountryComputed = false;
		assertFalse( InstallUtil.isInCountry( "us,gb" ));
	}

	@Test
	void tuneUpOfferNeedsItsCountries() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buf, true ));
		try {
			TuneUpOfferScreen.main( new String[0] );
			countries.put( "127.0.0.1", "JP" );
			InstallUtil.userCountryComputed = false;
			TuneUpOfferScreen.main( new String[0] );
		} finally {
			System.setOut( out );
		}
		String printed = buf.toString();
		assertTrue( printed.contains( "isInTuneupCountry : true" ), printed );
		assertTrue( printed.contains( "isInTuneupCountry : false" ), printed );
	}

	@Test
	void raptrOfferForcedByDebugVariable() {
		System.setProperty( "DEBUG_RAPTR", "true" );
		try {
			assertTrue( RaptrOfferScreen.isOfferAllowed( context ));
		} finally {
			System.clearProperty( "DEBUG_RAPTR" );
		}
	}

	@Test
	void activationCodesRefusedAndStoredOnce() throws Exception {
		assertFalse( VuzePlus.validateLicense( context, "ABCD-1234" ));
		awaitEvent( "INSTALL_LICENSE_FAILED" );

		VuzePlus.writeVuzeLicense( context, "abcd-1234" );
		VuzePlus.writeVuzeLicense( context, "ABCD-1234" );
		assertEquals( 1, VuzePlus.getVuzeLicenses( context ).length );
		assertNull( VuzePlus.getFirstValidVuzeLicense( context ));
	}

	@Test
	void installationDirectoryKeptWhenPresentElseStandard() {
		InstallUtil.setInstallationDirectory( context );
		assertEquals( dir, context.getInstallationDirectory());

		System.setProperty( "sys.fullName", "Example App" );
		try {
			context.setInstallationDirectory( new File( dir, "missing" ));
			InstallUtil.setInstallationDirectory( context );
			assertEquals( new File( Util.getStandardApplicationsDirectory(), "Example App" ), context.getInstallationDirectory());
		} finally {
			System.clearProperty( "sys.fullName" );
		}
	}

	@Test
	void shutdownWaitsForRunningClientToClose() throws Exception {
		final RunningClient client = new RunningClient();
		Thread thread = new Thread( () -> {
			try {
				client.serve();
			} catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		});
		thread.start();

		InstallUtil.shutdownRunningClientInstance( context );

		thread.join( 1000 );
		assertFalse( thread.isAlive());
	}

	@Test
	void booleanCompilerVariableSpellings() {
		for ( String yes : new String[] { " TRUE ", "yes", "1" } ) {
			System.setProperty( "TEST_FLAG", yes );
			assertTrue( InstallUtil.getBooleanCompilerVariable( context, "TEST_FLAG" ), yes );
		}
		System.setProperty( "TEST_FLAG", "no" );
		assertFalse( InstallUtil.getBooleanCompilerVariable( context, "TEST_FLAG" ));
		System.clearProperty( "TEST_FLAG" );
		assertFalse( InstallUtil.getBooleanCompilerVariable( context, "TEST_FLAG" ));
		assertFalse( InstallUtil.getBooleanCompilerVariable( null, "TEST_FLAG" ));
	}
}
