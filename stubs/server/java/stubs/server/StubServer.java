/*
 * Stand-in, not part of the product: replaces the app's own server (api.server.example, or the host
 * in the "serverOverride" setting) and the fixed outside hosts its jobs call (stores.json hosts, the
 * link shortener, crash reports, images and resources). It answers on 127.0.0.1 only, from the data
 * set in stubs/server/data, and picks the replaced host by the request's Host header.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the stand-in and keeps every request it received. Paths (data, certificates,
 * state) are relative to the project directory, the working directory or the system property
 * "stubserver.home".
 */
public final class StubServer
{
	static final String HOME = System.getProperty("stubserver.home", ".");
	static final String PASSWORD = "stubpass";

	private static final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();
	private static String base;
	private static Api api;

	private StubServer()
	{
	}

	/**
	 * Starts the stand-in on a free loopback port, and also on ports 80 and 443 when they can be
	 * bound; returns "127.0.0.1:port" for the app's server setting. A running stand-in is reused.
	 */
	public static String start() throws IOException
	{
		return start(0);
	}

	public static synchronized String start(int port) throws IOException
	{
		if (home() != StubServer.class)
		{
			return (String) delegate("start", new Class<?>[] { int.class }, port);
		}
		if (base != null)
			return base;
		keepHostNames();
		api = new Api(new Catalog(new File(HOME, "stubs/server/data"), new File(HOME, "target/stub-server/state.properties")));
		HttpServer main = listen(HttpServer.create(), port);
		base = "127.0.0.1:" + main.getAddress().getPort();
		try
		{
			listen(HttpServer.create(), 80);
		}
		catch (IOException e)
		{
			log("port 80 not bound (" + e + "); fixed hosts are not answered");
		}
		File keyStore = new File(HOME, "target/stub-certs/server.jks");
		if (keyStore.isFile())
		{
			try
			{
				HttpsServer https = HttpsServer.create();
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore))
				{
					/* RSA key exchange: ephemeral EC/XDH keys would come from Conscrypt, which fails */
					@Override
					public void configure(HttpsParameters params)
					{
						params.setProtocols(new String[] { "TLSv1.2" });
						params.setCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384" });
					}
				});
				listen(https, 443);
			}
			catch (Exception e)
			{
				log("port 443 not bound (" + e + ")");
			}
		}
		else
			log("no " + keyStore + " (run stubs/server/make-certs.sh); https is not answered");
		log("listening on " + base);
		return base;
	}

	/**
	 * Looks every name of the hosts file up once and keeps it for the JVM: the JDK reads that file
	 * through a channel an interrupted thread cannot use, and the app interrupts its service thread
	 * to wake it, which would fail a lookup there.
	 */
	private static void keepHostNames() throws IOException
	{
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts == null)
			return;
		Security.setProperty("networkaddress.cache.ttl", "-1");
		for (String line : java.nio.file.Files.readAllLines(new File(hosts).toPath()))
		{
			String[] fields = line.trim().split("\\s+");
			if (!line.startsWith("#") && fields.length > 1)
				InetAddress.getAllByName(fields[1]);
		}
	}

	/** Stops every listener; the data and the kept requests stay until the JVM ends. */
	public static synchronized void stop()
	{
		if (home() != StubServer.class)
		{
			delegate("stop", new Class<?>[0]);
			return;
		}
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		base = null;
	}

	/**
	 * Requests received so far whose path, or host and path ("short.newsreader.example/"), starts
	 * with prefix. Each is a map of its parameters (repeated ones joined with ",") plus ":method",
	 * ":host", ":path" and ":body".
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> calls(String prefix)
	{
		if (home() != StubServer.class)
		{
			return (List<Map<String, String>>) delegate("calls", new Class<?>[] { String.class }, prefix);
		}
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (calls)
		{
			for (Map<String, String> call : calls)
			{
				if (call.get(":path").startsWith(prefix) || (call.get(":host") + call.get(":path")).startsWith(prefix))
					found.add(call);
			}
		}
		return found;
	}

	/** Publishes a new article, dated now, in a feed of the catalog, as its site would; returns its id. */
	public static long publish(long feed, String title)
	{
		if (home() != StubServer.class)
		{
			return (Long) delegate("publish", new Class<?>[] { long.class, String.class }, feed, title);
		}
		return api.publish(feed, title);
	}

	/** Command line: java -cp target/test-classes stubs.server.StubServer [port, default 8080] */
	public static void main(String[] args) throws Exception
	{
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		Thread.currentThread().join();
	}

	/*
	 * Robolectric loads test classes once per sandbox, so each sandbox would get its own copy of
	 * this class; the copy on the system class path is the one that runs the server.
	 */
	private static Class<?> home()
	{
		try
		{
			return Class.forName(StubServer.class.getName(), false, ClassLoader.getSystemClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			return StubServer.class;
		}
	}

	private static Object delegate(String name, Class<?>[] types, Object... args)
	{
		try
		{
			Method method = home().getMethod(name, types);
			return method.invoke(null, args);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static HttpServer listen(HttpServer server, int port) throws IOException
	{
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::exchange);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		// the dispatcher thread takes its daemon flag from the thread that starts it
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try
		{
			starter.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		servers.add(server);
		return server;
	}

	/* Pinned to SunJSSE: under Robolectric Conscrypt is the first provider and fails as a server. */
	private static SSLContext sslContext(File keyStore) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStore))
		{
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		// The JDK's TLS classes set up their EC groups once, at the first engine, from the first
		// provider that has "EC"; Conscrypt fails on some groups, so the providers before the
		// JDK's own step aside meanwhile.
		List<Provider> ahead = new ArrayList<Provider>();
		for (Provider p : Security.getProviders())
		{
			if (p.getName().equals("SUN"))
				break;
			ahead.add(p);
			Security.removeProvider(p.getName());
		}
		try
		{
			context.createSSLEngine();
		}
		finally
		{
			for (int i = 0; i < ahead.size(); i++)
				Security.insertProviderAt(ahead.get(i), i + 1);
		}
		return context;
	}

	private static void exchange(HttpExchange ex) throws IOException
	{
		Resp resp;
		Req req = null;
		try
		{
			req = new Req(ex);
			calls.add(req.record());
			resp = route(req);
		}
		catch (Exception e)
		{
			log("failed: " + (req == null ? ex.getRequestURI() : req) + ": " + e);
			e.printStackTrace();
			resp = Resp.json(500, Json.obj("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		if (resp.location != null)
			ex.getResponseHeaders().set("Location", resp.location);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(resp.body);
		}
	}

	/** Picks the replaced host by the Host header; later stand-ins for other hosts go here too. */
	private static Resp route(Req r)
	{
		switch (r.host)
		{
			case "127.0.0.1":
			case "localhost":
			case "10.0.2.2":
			case "api.server.example":
				return api.handle(r);
			case "short.newsreader.example":
				return api.shorten(r);
			case "shortlink.example":
				return api.shortLink(r);
			case "newsreader.example":
				return api.itemLink(r, "http://" + base);
			case "www.instapaper.com":
			case "readitlaterlist.com":
				return ReadLater.handle(r);
			case "reports.example":
				return r.path.equals("/api/exceptionReport") ? kept(r) : unknown(r);
			case "cdn.feedapp.example":
			case "resources.storedata.example":
			case "resources.streams.example":
				return api.stores(r);
			case "accounts.google.com":
			case "www.google.com":
				return GoogleReader.handle(r, api.external(), base);
			case "images.example":
			case "resources.example":
				return r.path.matches(".*\\.(png|jpg|jpeg|gif)") ? Images.png(r) : unknown(r);
			default:
				Resp social = Social.handle(r);
				return social != null ? social : unknown(r);
		}
	}

	/** Events and reports: answered with 200 and kept, like every request, for calls(). */
	static Resp kept(Req r)
	{
		log("kept " + r);
		return Resp.json(200, Json.obj());
	}

	static Resp unknown(Req r)
	{
		log("UNKNOWN " + r);
		return Resp.json(404, Json.obj());
	}

	static void log(String line)
	{
		System.out.println("[stub-server] " + line);
	}

	/** One request: host name without port, path, and query and form parameters merged. */
	static final class Req
	{
		final String method;
		final String host;
		final String hostHeader;
		final String authorization;
		final String path;
		final String body;
		final boolean formBody;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Req(HttpExchange ex) throws IOException
		{
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			hostHeader = h == null ? "127.0.0.1" : h;
			host = hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			path = ex.getRequestURI().getRawPath();
			try (InputStream in = ex.getRequestBody())
			{
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			formBody = type == null || type.startsWith("application/x-www-form-urlencoded");
			if (formBody)
				parse(body);
		}

		private void parse(String query)
		{
			if (query == null || query.isEmpty())
				return;
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				params.computeIfAbsent(name, k -> new ArrayList<String>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}

		private static String decode(String s)
		{
			try
			{
				return URLDecoder.decode(s, "UTF-8");
			}
			catch (Exception e)
			{
				return s;
			}
		}

		String p(String name)
		{
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> all(String name)
		{
			List<String> values = params.get(name);
			return values == null ? Collections.<String>emptyList() : values;
		}

		long l(String name, long def)
		{
			try
			{
				return Long.parseLong(p(name).trim());
			}
			catch (Exception e)
			{
				return def;
			}
		}

		/** The absolute base of this server as the client named it, e.g. "http://127.0.0.1:8080". */
		String base()
		{
			return "http://" + hostHeader;
		}

		Map<String, String> record()
		{
			Map<String, String> call = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> e : params.entrySet())
				call.put(e.getKey(), String.join(",", e.getValue()));
			call.put(":method", method);
			call.put(":host", host);
			call.put(":path", path);
			call.put(":body", body);
			return Collections.unmodifiableMap(call);
		}

		@Override
		public String toString()
		{
			return method + " " + hostHeader + path + (params.isEmpty() ? "" : " " + params) + (formBody || body.isEmpty() ? "" : " body=" + body);
		}
	}

	static final class Resp
	{
		final int status;
		final String type;
		final byte[] body;
		String location;

		Resp(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** Sets the Location header (of a redirect). */
		Resp at(String url)
		{
			location = url;
			return this;
		}

		static Resp json(int status, Object value)
		{
			return text(status, "application/json; charset=utf-8", Json.write(value));
		}

		static Resp text(int status, String type, String body)
		{
			return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
