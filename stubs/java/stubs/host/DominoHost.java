/*
 * Stand-in for the Domino server that loads this bundle (not the real server). It takes a data
 * directory and a port, starts the Bundle-Activator that the bundle's MANIFEST names (and stops
 * it at shutdown), registers each servlet of the bundle's plugin.xml at <alias>/*, and signs
 * users in from HTTP Basic: the user name only, no password check; without it the user is
 * "Anonymous".
 *
 *   java stubs.host.DominoHost [data directory, default stubs/data] [port, default 8080]
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.EnumSet;
import java.util.jar.Manifest;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.domino.osgi.core.context.ContextInfo;

public class DominoHost {

	private static final String SERVLETS_EXTENSION_POINT = "org.eclipse.equinox.http.registry.servlets";

	private final File dataDirectory;

	private final Server server;

	private BundleActivator activator;

	/** The host stands in for the OSGi framework only as far as handing the activator a context. */
	private final BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(DominoHost.class.getClassLoader(),
			new Class<?>[] { BundleContext.class }, (proxy, method, args) -> "toString".equals(method.getName()) ? "stand-in bundle context" : null);

	public DominoHost(File dataDirectory, int port) {
		this.dataDirectory = dataDirectory;
		this.server = new Server(new InetSocketAddress("127.0.0.1", port));
	}

	public static void main(String[] args) throws Exception {
		DominoHost host = new DominoHost(new File(args.length > 0 ? args[0] : "stubs/data"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Serving " + host.dataDirectory + " at http://127.0.0.1:" + host.getPort() + "/");
		host.server.join();
	}

	public void start() throws Exception {
		ContextInfo.setDataDirectory(dataDirectory.getAbsoluteFile());
		URL pluginXml = DominoHost.class.getClassLoader().getResource("plugin.xml");
		if (pluginXml == null) {
			throw new IllegalStateException("plugin.xml is not on the class path: build the bundle first");
		}
		Manifest manifest;
		try (InputStream in = new URL(pluginXml, "META-INF/MANIFEST.MF").openStream()) {
			manifest = new Manifest(in);
		}
		activator = (BundleActivator) Class.forName(manifest.getMainAttributes().getValue("Bundle-Activator")).newInstance();
		// The context handed over answers null to every call but toString, unlike an OSGi
		// framework's context, so an activator that asks it for its bundle or registers services
		// gets nothing back.
		activator.start(bundleContext);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addFilter(new FilterHolder(new BasicSignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
		org.w3c.dom.Document plugin;
		try (InputStream in = pluginXml.openStream()) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		NodeList extensions = plugin.getElementsByTagName("extension");
		for (int i = 0; i < extensions.getLength(); i++) {
			Element extension = (Element) extensions.item(i);
			if (!SERVLETS_EXTENSION_POINT.equals(extension.getAttribute("point"))) {
				continue;
			}
			NodeList servlets = extension.getElementsByTagName("servlet");
			for (int j = 0; j < servlets.getLength(); j++) {
				Element servlet = (Element) servlets.item(j);
				ServletHolder holder = new ServletHolder((Servlet) Class.forName(servlet.getAttribute("class")).newInstance());
				if (Boolean.parseBoolean(servlet.getAttribute("load-on-startup"))) {
					holder.setInitOrder(1);
				}
				context.addServlet(holder, servlet.getAttribute("alias") + "/*");
			}
		}
		server.setHandler(context);
		server.start();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
		if (activator != null) {
			activator.stop(bundleContext);
			activator = null;
		}
	}

	/** Signs the request's thread in as the user that HTTP Basic names, else as Anonymous. */
	static class BasicSignIn implements Filter {

		public void init(FilterConfig config) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			String authorization = request.getHeader("Authorization");
			String user = null;
			// Only the name before the colon is taken and the password is never checked, unlike
			// Domino, which verifies Basic credentials against its directory before signing the
			// user in.
			if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
				String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
				user = credentials.indexOf(':') < 0 ? credentials : credentials.substring(0, credentials.indexOf(':'));
			}
			final String name = user == null || user.isEmpty() ? null : user;
			ContextInfo.setUserName(name == null ? "Anonymous" : name);
			try {
				chain.doFilter(name == null ? request : new HttpServletRequestWrapper(request) {
					@Override
					public String getAuthType() {
						return HttpServletRequest.BASIC_AUTH;
					}

					@Override
					public String getRemoteUser() {
						return name;
					}

					@Override
					public Principal getUserPrincipal() {
						return () -> name;
					}
				}, res);
			} finally {
				ContextInfo.setUserName(null);
			}
		}
	}
}
