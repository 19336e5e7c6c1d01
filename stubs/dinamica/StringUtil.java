// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;

public class StringUtil {

	/** Replaces every occurrence of find; a null source stays null and a null replacement is empty. */
	public static String replace(String src, String find, String with) {
		if (src == null) {
			return null;
		}
		return src.replace(find, with == null ? "" : with);
	}

	public static String formatDate(Date d, String pattern) {
		return new SimpleDateFormat(pattern).format(d);
	}

	/** Throws IllegalArgumentException when the value is not a number. */
	public static String formatNumber(Object value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	/** Reads a file of the web app, such as /WEB-INF/..., in the platform's encoding. */
	public static String getResource(ServletContext ctx, String path) throws IOException {
		return new String(read(ctx, path));
	}

	public static String getResource(ServletContext ctx, String path, String encoding)
			throws IOException, UnsupportedEncodingException {
		return new String(read(ctx, path), encoding);
	}

	private static byte[] read(ServletContext ctx, String path) throws IOException {
		InputStream in = ctx.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("Invalid path to resource: " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len = in.read(buf); len != -1; len = in.read(buf)) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
