/*
 * Stand-in for the game's API server, for tests and the example only. Started in-process on the
 * loopback address, it becomes the JVM's default proxy and makes the default HTTPS socket factory
 * trust its certificate (stubs/game-api.p12, for game-api.example and dev.game-api.example), so the
 * attester's requests reach it unchanged: it answers the proxy CONNECT, then serves TLS on that
 * socket itself, one connection at a time.
 */
package gameapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/*----------------------------------------------------------------------------------------------------*/

public final class GameApiServer
{
	private static final char[] PASSWORD = "stand-in".toCharArray();

	/**
	 * Each request's action (under "action") and form fields, in the order they came.
	 */
	public final List<Map<String, String>> requests_ = new CopyOnWriteArrayList<>();

	/**
	 * The enabled state that checkenabled answers: 1, or 0 when set off.
	 */
	public volatile boolean enabled_ = true;

	/**
	 * For tests: an action whose requests are read and left unanswered, the connection closed.
	 */
	public volatile String unanswered_ = null;

	/**
	 * The Base64 nonce issued under each session cookie.
	 */
	private final Map<String, String> nonces_ = new HashMap<>();
	private final SecureRandom random_ = new SecureRandom();
	private final ServerSocket serverSocket_;
	private final SSLSocketFactory socketFactory_;

	/*----------------------------------------------------------------------------------------------------*/

	public GameApiServer() throws Exception
	{
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");

		try (InputStream input = new FileInputStream("stubs/game-api.p12"))
		{
			keyStore.load(input, PASSWORD);
		}
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		keyManagers.init(keyStore, PASSWORD);
		trustManagers.init(keyStore);

		final SSLContext context = SSLContext.getInstance("TLS");

		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		socketFactory_ = context.getSocketFactory();
		serverSocket_ = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverSocket_.getLocalPort())));
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory_);

		final Thread thread = new Thread(this::serve, "game-api stand-in");

		thread.setDaemon(true);
		thread.start();
	}
	/*----------------------------------------------------------------------------------------------------*/

	private void serve()
	{
		while (true)
		{
			try (Socket socket = serverSocket_.accept())
			{
				// The client asks the proxy for a tunnel first: CONNECT host:443 and its headers.
				readLine(socket.getInputStream());
				readHeaders(socket.getInputStream());
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

				try (SSLSocket tls = (SSLSocket)socketFactory_.createSocket(socket, null, socket.getPort(), true))
				{
					tls.setUseClientMode(false);
					handle(tls.getInputStream(), tls.getOutputStream());
				}
			}
			catch (Exception e)
			{
				System.out.println("[game-api stand-in] " + e);
			}
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	private void handle(InputStream input, OutputStream output) throws Exception
	{
		final String target = readLine(input).split(" ")[1];
		final Map<String, String> headers = readHeaders(input);
		final String body = new String(input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.US_ASCII);
		final String action = target.substring(target.lastIndexOf('/') + 1);
		final Map<String, String> fields = new LinkedHashMap<>();

		fields.put("action", action);

		for (String pair : body.split("&"))
		{
			final String[] nameValue = pair.split("=", 2);

			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		requests_.add(fields);
		System.out.println("[game-api stand-in] " + fields);

		if (action.equals(unanswered_))
			return;

		if (action.equals("checkenabled"))
		{
			if (fields.get("pid").matches("[1-9][0-9]*"))
				respond(output, 200, enabled_ ? "1" : "0", "");
			else
				respond(output, 500, "240\n", "");
		}
		else if (action.equals("getnonce"))
		{
			final byte[] nonce = new byte[24];
			final String cookie = "session=" + UUID.randomUUID();

			random_.nextBytes(nonce);
			nonces_.put(cookie, Base64.getEncoder().encodeToString(nonce));
			respond(output, 200, nonces_.get(cookie), "Set-Cookie: " + cookie + "\r\n");
		}
		else if (action.equals("getgift"))
		{
			final int code = checkGift(fields, nonces_.get(headers.get("cookie")));

			respond(output, (code == 0) ? 200 : 500, code + "\n", "");
		}
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * The attester's code for the first check of the JWS payload that fails, or 0.
	 */
	private static int checkGift(Map<String, String> fields, String nonce) throws Exception
	{
		final JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(fields.get("jws").split("\\.")[1]), StandardCharsets.UTF_8));

		if (!payload.getString("nonce").equals(nonce))
			return (170);

		if (!payload.getString("apkPackageName").equals(fields.get("pkg")))
			return (190);

		return (0);
	}
	/*----------------------------------------------------------------------------------------------------*/

	private static void respond(OutputStream output, int status, String body, String moreHeaders) throws Exception
	{
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		output.write(("HTTP/1.1 " + status + " Stand-in\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n" + moreHeaders + "\r\n").getBytes(StandardCharsets.US_ASCII));
		output.write(bytes);
		output.flush();
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * The header lines up to the blank one, by lower-case name.
	 */
	private static Map<String, String> readHeaders(InputStream input) throws Exception
	{
		final Map<String, String> headers = new HashMap<>();

		for (String line = readLine(input); !line.isEmpty(); line = readLine(input))
		{
			final int colon = line.indexOf(':');

			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return (headers);
	}
	/*----------------------------------------------------------------------------------------------------*/

	/**
	 * Reads byte by byte, so that nothing past the line is taken from the stream.
	 */
	private static String readLine(InputStream input) throws Exception
	{
		final StringBuilder line = new StringBuilder();

		for (int c = input.read(); c != -1 && c != '\n'; c = input.read())
		{
			if (c != '\r')
				line.append((char)c);
		}
		return (line.toString());
	}
}
/*----------------------------------------------------------------------------------------------------*/
