package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's config server. POST /config answers with stubs/server/config.json;
 * GET /icons/<name> serves the icon files beside it. Requests are counted and the last request
 * body is kept, so a run can see what the app sent.
 */
public class ConfigServer {
	final HttpServer server;
	final File dir;
	public volatile int requests = 0;
	public volatile String lastBody = null;

	public ConfigServer( int port, File dir ) throws IOException {
		this.dir = dir;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/config", ex -> {
			requests++;
			lastBody = new String( ex.getRequestBody().readAllBytes(), "UTF-8" );
			send( ex, "POST".equals( ex.getRequestMethod() ) ? new File( dir, "config.json" ) : null, "application/json" );
		} );
		server.createContext( "/icons/", ex -> send( ex, new File( dir, ex.getRequestURI().getPath().substring( 1 ) ), "image/png" ) );
	}

	static void send( HttpExchange ex, File f, String type ) throws IOException {
		if( f == null || !f.isFile() ) {
			ex.sendResponseHeaders( 404, -1 );
			ex.close();
			return;
		}
		byte[] body = Files.readAllBytes( f.toPath() );
		ex.getResponseHeaders().set( "Content-Type", type );
		ex.sendResponseHeaders( 200, body.length );
		try( OutputStream os = ex.getResponseBody() ) {
			os.write( body );
		}
	}

	public ConfigServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop( 0 );
	}
}
