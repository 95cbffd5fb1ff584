/*
 * Accepts POSTed messages over HTTP, stores each body as a file and runs a processing pipeline on
 * it. The checks run in this order: a token must match an account (else 401), the Content-Type
 * must be JSON, XML or CSV (else 415), and the path must have a last part (else 400) that names a
 * message type for the account (else 404). The body is then written to a file in that type's
 * archive directory, and a pipeline class named in the type's record processes the file and
 * supplies the response.
 */
package nl.veltetra.roe.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApiEndpoint extends HttpServlet {
	
	private static final long serialVersionUID = 1110740781445567188L;
	private static final Logger LOGGER = LogManager.getLogger(ApiEndpoint.class);
	/** The last file name handed out, so two POSTs in the same millisecond get different names. */
	private static final AtomicLong LAST_GWID = new AtomicLong();
	/**
	 * One lookup object serves every request this servlet instance handles, for both the token
	 * check and the message type lookup.
	 */
	private XamWrapper iXAM = new XamWrapper();
	
	@Override
	@SuppressWarnings("java:S2095")
	protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
		
		JdbcUtil.JdbcMap lAccount = authorizeAccount(pReq);
		
		if(lAccount == null) {
			pResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		String lContentType = pReq.getHeader("Content-Type");
		String lFileExtension;
		
		if(lContentType == null) {
			pResp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
			
		//Filter on Content-Type and extract correct file extension
		final ContentType lContentMimeType = ContentType.parse(lContentType);
		LOGGER.debug("Get mimetype: " + lContentMimeType.getMimeType());
		if(lContentMimeType.getMimeType().equals(ContentType.APPLICATION_JSON.getMimeType())) lFileExtension = ".json"; else 
		if(lContentMimeType.getMimeType().equals(ContentType.APPLICATION_XML.getMimeType())) lFileExtension = ".xml"; else
		if(lContentMimeType.getMimeType().equals("text/csv")) lFileExtension = ".csv"; else {
			pResp.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		
		String lPathInfo = pReq.getPathInfo();
		// Trailing empty parts are dropped, so "/orders/invoice/" gives "invoice" as the last
		// part, while "/" or no path at all gives no parts and a 400.
		String[] lPathParts = lPathInfo == null ? new String[0] : lPathInfo.split("/");
		
		if(lPathParts.length >= 1) {
			
			String lType = lPathParts[lPathParts.length - 1];
			// The type is looked up in upper case, e.g. "/orders/invoice" looks up "INVOICE".
			lType = lType.toUpperCase();
			
			// The account's instance_id is passed with the type name to select the message type.
			int lAccountId = lAccount.getInt("instance_id");
			JdbcUtil.JdbcMap lMessageType; 
			
			try {
				lMessageType = iXAM.getMessageType(lAccountId, lType);
			} catch (ApiException e) {
				throw new ServletException(e);
			}
			
			if(lMessageType == null || lMessageType.isEmpty()) {
				pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// The file name is the epoch time in milliseconds plus the extension, e.g.
			// "1700000000000.xml", one higher than the last one when that time was handed out already.
			String lGWID = String.valueOf(LAST_GWID.updateAndGet(l -> Math.max(l + 1, new Date().getTime())));
			String lOrderStore = lMessageType.getString("archivedir");
			
			// The body is written before the pipeline class is loaded, so the file stays on disk
			// even when the pipeline cannot be created.
			File lFile = new File(lOrderStore + File.separator + lGWID + lFileExtension);
			
			LOGGER.info("Write body to file: " + lFile.getAbsolutePath());
			
			try (OutputStream lOut = new FileOutputStream(lFile))
			{
				IOUtil.copy(pReq.getInputStream(), lOut);
			} catch (IOException e) {
				throw new ServletException(e);
			}
			
			AbstractPipeline lPipeline;
			
			try {
				// The class name comes from the message type's pipeline column, and the class is
				// created through its no-argument constructor; a wrong name or a class that cannot
				// be instantiated ends the request with a ServletException.
				lPipeline = (AbstractPipeline) Class.forName(lMessageType.getString("pipeline")).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new ServletException(e);
			}
			
			// The pipeline is initialised, given the stored file's absolute path and executed, in
			// that order, before its response is read.
			lPipeline.init();
			lPipeline.setFilename(lFile.getAbsolutePath());
			lPipeline.execute();
			
			pResp.setStatus(HttpServletResponse.SC_OK);
			pResp.setHeader("Content-Type", lPipeline.getResponseContentType().toString());
			
			IOUtils.write(lPipeline.getResponse(), pResp.getOutputStream());
			
		}
		else
		{
			pResp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * @param pReq
	 * @return JdbcMap
	 * @throws ServletException
	 */
	private JdbcUtil.JdbcMap authorizeAccount(HttpServletRequest pReq) throws ServletException {
		
		// Every occurrence of "Bearer " is removed, so a header without that prefix is used
		// unchanged as the token.
		String lToken = Optional.ofNullable(pReq.getHeader("Authorization"))
				.map(h -> h.replaceAll("Bearer ", ""))
				.orElse(null);
		
		if(lToken == null)
		{
			LOGGER.error("No token provided in Authorization header");
			return null;
		}
		
		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Token provided in Authorization header");
		}
		
		JdbcUtil.JdbcMap lAccount;
		
		try {
			lAccount = iXAM.getLeverancierByToken(lToken);
			// An empty result means no account has this token, so it becomes null, which doPost
			// answers with 401.
			if(lAccount.isEmpty()) {
				LOGGER.error("Invallid token");
				lAccount = null;
			}
		} catch (ApiException e) {
			String lMessage = "Can not validate token";
			LOGGER.error(lMessage);
			throw new ServletException(lMessage);
		}
		
		return lAccount;
	}
}
