/*
 * Stand-in for the file servers that the upload jobs call: a Quickr library, a Files library and
 * an attachment viewer (not the real servers). It stores what it is sent in a folder and answers
 * with an Atom entry describing it:
 *   POST a body                  stored under the name its Slug header gives (=?UTF-8?B?...?=),
 *                                else under upload-<n>; 201
 *   POST a multipart form        its "file" part stored under its "label" (else the file's name); 201
 *   POST a multipart form to     the stored document of that id updated; 200 (an id is the hex
 *     /files/form/api/myuserlibrary/document/<id>/entry    of the name's UTF-8 bytes)
 *   HEAD /files/form/api/myuserlibrary/document/<label>/entry?identifier=label
 *                                200 with the document's entry URL as Location, 404 when nothing
 *                                has that label
 *   GET /files/<name>/media      the stored bytes; GET /files/<name>/entry the Atom entry
 *
 *   java stubs.files.FileServer [storage folder, default target/files] [port, default 8090]
 */
package stubs.files;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FileServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String DOCUMENT = "/files/form/api/myuserlibrary/document/";

	private static final Pattern ENTRY = Pattern.compile(Pattern.quote(DOCUMENT) + "([^/]+)/entry");

	private static final Pattern STORED = Pattern.compile("/files/([^/]+)/(media|entry)");

	private final File folder;

	private final AtomicInteger uploads = new AtomicInteger();

	private Server server;

	public FileServer(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		FileServer files = new FileServer(new File(args.length > 0 ? args[0] : "target/files"));
		files.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
		System.out.println("Storing in " + files.folder + ", serving at http://127.0.0.1:" + files.getPort() + "/");
		files.server.join();
	}

	public void start(int port) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(this), "/*");
		server.setHandler(context);
		server.start();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The stored bytes of name, or null. */
	public byte[] read(String name) throws IOException {
		File file = file(name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private File file(String name) throws IOException {
		return new File(folder, URLEncoder.encode(name, "UTF-8"));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Matcher entry = ENTRY.matcher(req.getRequestURI());
		String name;
		byte[] data;
		int status = HttpServletResponse.SC_CREATED;
		if (ServletFileUpload.isMultipartContent(req)) {
			FileItem file = null;
			String label = null;
			try {
				for (FileItem item : (List<FileItem>) new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
					if ("file".equals(item.getFieldName())) {
						file = item;
					} else if ("label".equals(item.getFieldName())) {
						label = item.getString("UTF-8");
					}
				}
			} catch (FileUploadException e) {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			}
			if (file == null) {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file part");
				return;
			}
			name = label != null ? label : file.getName();
			data = file.get();
			if (entry.matches()) {
				name = name(entry.group(1));
				if (!file(name).isFile()) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				status = HttpServletResponse.SC_OK;
			}
		} else {
			String slug = req.getHeader("Slug");
			name = slug != null ? MimeUtility.decodeText(slug) : "upload-" + uploads.incrementAndGet();
			data = IOUtils.toByteArray(req.getInputStream());
		}
		Files.write(file(name).toPath(), data);
		res.setStatus(status);
		res.setHeader("Location", base(req) + DOCUMENT + id(name) + "/entry");
		writeEntry(req, res, name);
	}

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse res) throws IOException, javax.servlet.ServletException {
		Matcher entry = ENTRY.matcher(req.getRequestURI());
		if (entry.matches() && "label".equals(req.getParameter("identifier"))) {
			String label = URLDecoder.decode(entry.group(1), "UTF-8");
			if (file(label).isFile()) {
				res.setHeader("Location", base(req) + DOCUMENT + id(label) + "/entry");
			} else {
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		super.doHead(req, res);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Matcher stored = STORED.matcher(req.getRequestURI());
		String name = stored.matches() ? URLDecoder.decode(stored.group(1), "UTF-8") : null;
		if (name == null || !file(name).isFile()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else if ("entry".equals(stored.group(2))) {
			writeEntry(req, res, name);
		} else {
			String type = getServletContext().getMimeType(name);
			res.setContentType(type == null ? "application/octet-stream" : type);
			res.getOutputStream().write(read(name));
		}
	}

	/** A document's id in entry URLs: the hex digits of its name's UTF-8 bytes. */
	private static String id(String name) {
		StringBuilder id = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			id.append(String.format("%02x", b));
		}
		return id.toString();
	}

	private static String name(String id) {
		byte[] bytes = new byte[id.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static String base(HttpServletRequest req) {
		return req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort();
	}

	private void writeEntry(HttpServletRequest req, HttpServletResponse res, String name) throws IOException {
		String path = "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		String title = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		res.setContentType("application/atom+xml;charset=UTF-8");
		res.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"" + base(req) + "\">\n"
				+ "<id>" + path + "</id>\n<title type=\"text\">" + title + "</title>\n"
				+ "<link rel=\"alternate\" href=\"" + path + "/entry\"/>\n"
				+ "<link rel=\"enclosure\" href=\"" + path + "/media\" length=\"" + file(name).length() + "\"/>\n"
				+ "</entry>\n").getBytes(StandardCharsets.UTF_8));
	}
}
