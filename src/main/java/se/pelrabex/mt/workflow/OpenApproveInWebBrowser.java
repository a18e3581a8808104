/*
 * Builds one model's web address from the base address that the account sets for the server and
 * hands it to the desktop browser. Only an MTServerImpl is turned into its account, so any other
 * server, like an account with no address, ends in a warning. Errors are logged and never thrown,
 * so callers get no sign of success.
 */
package se.pelrabex.mt.workflow;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.store.MTServerImpl;

/** Opens a model's page in the server's Approve web application, whose address the account's server.&lt;name&gt;.approveUrl holds. */
public class OpenApproveInWebBrowser {

	private static final Logger LOG = Logger.getLogger(OpenApproveInWebBrowser.class.getName());

	/** Browses &lt;approveUrl&gt;?repository=..&amp;workspace=..&amp;model=..; without an address, or a browser, it only logs. */
	public static void open(long repositoryID, long modelID, long workspaceID, MTServer server) {
		// A server of any other type leaves account null and takes the no-address path below.
		Server account = server instanceof MTServerImpl impl ? impl.getServer() : null;
		String approveUrl = account == null ? null : MTAuth.getApproveUrl(account);
		if (approveUrl == null) {
			LOG.warning("No Approve address is set for this server.");
			return;
		}
		// The ids go in as plain numbers, so repository 3, workspace 7 and model 42 give
		// "<base>?repository=3&workspace=7&model=42".
		String address = approveUrl + "?repository=" + repositoryID + "&workspace=" + workspaceID + "&model=" + modelID;
		try {
			URI uri = URI.create(address);
			// getDesktop throws where there is no desktop, so isDesktopSupported must be checked
			// first; a supported desktop may still lack BROWSE.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				LOG.info("Opening " + uri);
				Desktop.getDesktop().browse(uri);
			} else {
				LOG.warning("No browser to open " + uri);
			}
		} catch (Exception ex) {
			// Covers IllegalArgumentException from URI.create on a malformed address as well as
			// IOException from browse.
			LOG.log(Level.WARNING, "Could not open " + address, ex);
		}
	}
}
