// Plain stand-in for the Dinamica framework's controller servlet, which no registry serves.
package dinamica;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Maps /action/path to the folder /WEB-INF/action/path/, whose config.xml names the transaction
 * class in its classname element; runs it with the request parameters as a one-row Recordset (an
 * empty parameter is null) and answers its return code, or 500 with the message when it throws.
 */
public class Controller extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String folder = "/WEB-INF/action" + req.getPathInfo() + "/";
		InputStream config = req.getPathInfo() == null ? null
				: getServletContext().getResourceAsStream(folder + "config.xml");
		if (config == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No action at " + req.getRequestURI());
			return;
		}
		try {
			String className;
			try {
				className = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
						.getElementsByTagName("classname").item(0).getTextContent().trim();
			} finally {
				config.close();
			}
			Recordset inputs = new Recordset();
			HashMap<String, Object> row = new HashMap<String, Object>();
			for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
				inputs.append(p.getKey(), Types.VARCHAR);
				String value = p.getValue()[0];
				row.put(p.getKey().toLowerCase(), value.isEmpty() ? null : value);
			}
			inputs.addRow(row);
			inputs.first();
			GenericTransaction t = (GenericTransaction) Class.forName(className).newInstance();
			t.init(getServletContext(), folder);
			int rc = t.service(inputs);
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().println(rc);
		} catch (Throwable e) {
			log("Action " + req.getPathInfo() + " failed", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}
}
