/*
 * Fetches a URL over HTTP into a newly created temporary file and reports percentage progress to
 * an optional listener. The caller gets the file on success. After any failure the method prints
 * the stack trace, deletes the partial file and returns null.
 */
package com.calremex.install4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	public interface DownloaderListener {
		void reportProgress( int percentCompleted );
	}

	public static File downloadToTempFile( String url, String prefix, DownloaderListener listener ) {
		File file = null;
		try {
			URL u = new URL( url );
			// The suffix comes from the extension of the last path segment: /files/toolbar.xpi
			// gives a temp file ending in .xpi, and a segment with no dot gives .tmp.
			String name = u.getPath().substring( u.getPath().lastIndexOf( '/' ) + 1 );
			int dot = name.lastIndexOf( '.' );
			file = File.createTempFile( prefix, dot < 0 ? ".tmp" : name.substring( dot ));

			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout( 30000 );
			connection.setReadTimeout( 30000 );
			// Any status other than 200, such as 404, becomes an IOException, which the catch
			// turns into a null result.
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				throw new IOException( "HTTP " + connection.getResponseCode() + " for " + url );
			}

			long length = connection.getContentLengthLong();
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream( file );
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int len;
				while (( len = is.read( buf )) != -1 ) {
					os.write( buf, 0, len );
					done += len;
					// Progress needs a known positive length, since getContentLengthLong gives -1
					// when none is sent. For example, 4096 of 8192 bytes reports 50.
					if ( listener != null && length > 0 ) {
						listener.reportProgress( (int) ( done * 100 / length ));
					}
				}
			} finally {
				os.close();
				is.close();
			}
			// 100 is reported even when the length was unknown and no earlier value was sent.
			if ( listener != null ) {
				listener.reportProgress( 100 );
			}
			return file;
		} catch ( Throwable e ) {
			e.printStackTrace();
			if ( file != null ) {
				file.delete();
			}
			return null;
		}
	}
}
