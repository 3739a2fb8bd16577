/*
 * Background task that sends a string body to a URL and keeps the text reply. run writes and
 * closes the body, then reads the reply line by line, ending each line with a newline. It marks
 * the task done only on success. On any exception it records the error and leaves done false, and
 * getResponse stays null.
 */
package com.nordelia.analysis;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpPoster extends BackgroundTask
{

	private URL url = null;
	private String body = null;
	private String response = null;

	public HttpPoster( String label, String filePath, URL url, String body )
	{
		super( label, filePath, false );
		this.url = url;
		this.body = body;
	}

	@Override
	public void run()
	{
		try
		{
			URLConnection connection = url.openConnection();
			// On an HTTP URL, enabling output makes the request a POST.
			connection.setDoOutput( true );
			PrintWriter out = new PrintWriter( connection.getOutputStream() );
			out.print( this.body );
			// The body must be fully written and closed before the reply can be read.
			out.close();
			BufferedReader in = new BufferedReader(
					new InputStreamReader( connection.getInputStream() ) );
			String decodedString = null;
			StringBuilder result = new StringBuilder();
			while ( ( decodedString = in.readLine() ) != null )
			{
				result.append( decodedString ).append( "\n" );
			}
			in.close();
			this.response = result.toString();
			this.setDone( true );
		} catch ( Exception e )
		{
			this.setError( e );
			this.setDone( false );
		}
	}

	public String getResponse()
	{
		return this.response;
	}
}
