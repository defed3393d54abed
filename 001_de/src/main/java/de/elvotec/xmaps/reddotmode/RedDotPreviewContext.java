/*
 * Holds the per-session state of a preview or debug run: the logged-in user, the project,
 * stylesheet and document being shown, the locales that apply, the URLs being followed, the
 * current request and response, and the collected DocumentRequestProtocol. init puts everything
 * back to defaults, while reset clears only the per-request part and keeps login, project, locales
 * and URLs. setFromSession fills login, locale, project and content ids from a preview session by
 * parsing its preview URL with RedDotURL. setXmlDRP starts a fresh protocol after construction or
 * setNew and merges later ones into it, and getParameterHandler resolves parameter handlers from
 * the stored request and response.
 */
package de.elvotec.xmaps.reddotmode;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dynament.debug.model.AbstractDebugContext;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestResponseHandlers;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 68872 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RedDotPreviewContext extends AbstractDebugContext implements Serializable {
	private static final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	//////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTES
	//////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1L;


	/**
	 * True after construction or setNew; the next setXmlDRP then resets the per-request state
	 * instead of merging into the old protocol.
	 */
	private boolean isNew;
	private boolean isDebug;
	private boolean isExternPreview;
	private boolean showDebug;
	private String startProject;
	private String startLanguage;

	private String login;
	private String newLogin;
	private String newUrl;
	private String lastUrl;
	private Locale locale;
	private String webletName;
	private String currentProject;
	private Locale currentXmlLocale;
	private Locale currentXslLocale;
	private String xmlContent;
	private String xslContent;
	/**
	 * True until setNextUrl is called; init and reset set it back to true.
	 */
	private boolean isFirstUrl;
	/**
	 * -1 means no content type is set; init and reset restore it, and setFromSession only fills
	 * the content ids while it is -1.
	 */
	private int cntType;
	/**
	 * Once set, it is kept; setRequest ignores later calls until reset or init clears it.
	 */
	private WebletRequest request;
	private DSWebletResponse response;
	private DocumentRequestProtocol drp;

	//////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	//////////////////////////////////////////////////////////////////////////////

	public RedDotPreviewContext() {
		init();
	}


	//////////////////////////////////////////////////////////////////////////////
	// IMPLEMENTATION
	//////////////////////////////////////////////////////////////////////////////

	public final void init() {
		// init is final, so the call from the constructor cannot reach a subclass override. It
		// calls super.init first, then sets every field of this class to its default, with
		// webletName defaulting to xchg.
		super.init();
		isNew          = true;
		isDebug        = false;
		startProject   = null;
		startLanguage  = null;
		login          = null;
		newLogin       = null;
		newUrl         = null;
		lastUrl        = null;
		locale         = null;
		webletName     = "xchg";
		currentProject = null;
		currentXmlLocale   = null;
		currentXslLocale   = null;
		xmlContent     = null;
		xslContent     = null;
		request        = null;
		response       = null;
		drp            = null;
		cntType        = -1;
		isFirstUrl     = true;
		isExternPreview = false;
		showDebug = false;
	}


	/**
	 * Clears only what belongs to one rendering pass: the protocol, the element parameter handler,
	 * the request, response, content ids, content type and first-URL flag. Login, project,
	 * locales, URLs and the debug flags survive, and isNew is left unchanged.
	 */
	public void reset() {
		drp            = null;
		setElementParameterHandler(null);

		request        = null;
		response       = null;

		xmlContent     = null;
		xslContent     = null;
		cntType        = -1;
		isFirstUrl     = true;
	}

	public void setStartProject(String aProject) {
		startProject = aProject;
	}

	public String getStartProject() {
		return startProject;
	}


	public String getStartLanguage() {
		return startLanguage;
	}

	public void setStartLanguage(String startLanguage) {
		this.startLanguage = startLanguage;
	}


	/**
	 * Null or blank names fall back to xchg, so getWebletName never returns null.
	 */
	public void setWebletName(String aWebletName) {
		if (aWebletName == null || aWebletName.trim().length() == 0) {
			webletName = "xchg";
		} else {
			webletName = aWebletName;
		}
	}

	public String getWebletName() {
		return webletName;
	}


	public void setCurrentProject(String aProject) {
		currentProject = aProject;
	}

	public String getCurrentProject() {
		return currentProject;
	}


	/**
	 * Switching from one non-null login to a different one, such as user1 then user2, clears
	 * newUrl and lastUrl. Setting the same login, or null on either side, keeps them.
	 */
	public void setLogin(String aLogin) {
		if (login != null && aLogin != null && !login.equals(aLogin)) {
			newUrl  = null;
			lastUrl = null;
		}
		login = aLogin;
	}

	public String getLogin() {
		return login;
	}


	public void setNewLogin(String aNewLogin) {
		newLogin = aNewLogin;
	}

	public String getNewLogin() {
		return newLogin;
	}


	public void setNewUrl(String aNewUrl) {
		newUrl   = aNewUrl;
	}

	public String getNewUrl() {
		return newUrl;
	}

	public void setLastUrl(String aLastUrl) {
		lastUrl = aLastUrl;
	}


	public String getLastUrl() {
		return lastUrl;
	}


	public void setLocale(Locale aLocale) {
		locale = aLocale;
	}


	public Locale getLocale() {
		return locale;
	}

	public void setCurrentXmlLocale(Locale aXmlLocale) {
		currentXmlLocale = aXmlLocale;
	}


	/**
	 * Falls back to the general locale while no XML-specific locale is set, and returns null if
	 * neither is set.
	 */
	public Locale getCurrentXmlLocale() {
		if (currentXmlLocale == null) {
			return locale;
		} else {
			return currentXmlLocale;
		}
	}


	public void setCurrentXslLocale(Locale aXslLocale) {
		currentXslLocale = aXslLocale;
	}


	/**
	 * Same fallback to the general locale as getCurrentXmlLocale.
	 */
	public Locale getCurrentXslLocale() {
		if (currentXslLocale == null) {
			return locale;
		} else {
			return currentXslLocale;
		}
	}


	public void setXmlContent(String aXmlContent) {
		xmlContent = aXmlContent;
	}


	public String getXmlContent() {
		return xmlContent;
	}


	public void setXslContent(String aXslContent) {
		xslContent = aXslContent;
	}


	public String getXslContent() {
		return xslContent;
	}


	public void setContentType(int aCntType) {
		cntType = aCntType;
	}


	public int getContentType() {
		return cntType;
	}


	public void setDebug(boolean aIsDebug) {
		isDebug = aIsDebug;
	}


	public boolean isDebug() {
		return isDebug;
	}

	public void setExternPreview(boolean aExternPreview) {
		isExternPreview = aExternPreview;
	}


	public boolean isExternPreview() {
		return isExternPreview;
	}

	public void setShowDebug(boolean aShowDebug) {
		showDebug = aShowDebug;
	}


	public boolean isShowDebug() {
		return showDebug;
	}

	/**
	 * Only the first request is kept: a non-null request is not replaced until reset or init sets
	 * the field back to null.
	 */
	public void setRequest(WebletRequest aRequest) {
		if (request == null) {
			request = aRequest;
		}
	}


	public WebletRequest getRequest() {
		return request;
	}



	/**
	 * The first call after construction or setNew runs reset, dropping any earlier protocol, and
	 * then adopts aDRP; later calls merge aDRP into the held protocol. The element parameter
	 * handler is dropped each time. Then every element child of the debug document's root gets its
	 * debug child error code set through DynamentProcessingInformation.
	 */
	public void setXmlDRP(DocumentRequestProtocol aDRP) {
		if (isNew) {
			reset();
		}
		if (drp != null) {
			drp.mergeDocumentRequestProtocol(aDRP);
		} else {
			drp = aDRP;
		}
		setElementParameterHandler(null);
        //-- set debug child errorcode
		if(drp.getDebugDocument() != null){
		  NodeList documents = drp.getDebugDocument().getDocumentElement().getChildNodes();
		  for(int i = 0; i<documents.getLength();i++){
		    // Only element children are evaluated; text and comment children are skipped.
		    if (!(documents.item(i) instanceof Element)) {
		      continue;
		    }
		    Element document = (Element)documents.item(i);
		    DynamentProcessingInformation.setDebugChildErrorCode(document);
		  }
		}
		// Cleared only at the end, so later calls keep merging until setNew is called again.
		isNew          = false;
	}



	public DocumentRequestProtocol getDocumentRequestProtocol() {
		return drp;
	}


	/**
	 * Does nothing unless the session is a preview session and prjId is non-null. The login goes
	 * through setLogin, so a changed user clears the stored URLs. A project named in the preview
	 * URL takes precedence over prjId.
	 */
	public void setFromSession(WebletSession previewSession, String prjId) {
		if (SessionUtils.isPreviewSession(previewSession) && prjId != null) {
			setLogin(previewSession.getSessionUserData().getUser().getLogin());
			setLocale(previewSession.getLocale());
			String aUrl = SessionUtils.getPreviewUrl(previewSession);
			RedDotURL redDotURL = new RedDotURL(aUrl);
			String aProject = redDotURL.getProject();
			String aXsl     = redDotURL.getXsl();
			String aXml     = redDotURL.getXml();
			if (aProject != null) {
				currentProject = aProject;
			} else {
				currentProject = prjId;
			}
			// With no project in the URL, or with neither document nor stylesheet, the registry
			// defaults of prjId are used. If reading them fails, the error is logged and the
			// content ids stay as they were.
			if (aProject == null || (aXml == null && aXsl == null)) {
				// fall back to the project's default stylesheet and document
				try {
					ParameterHandler parameterHandler =  RegistryUtils.getParameterHandler("reddot.xmaps.projects." + prjId);
					String xslID = parameterHandler.getParameter("default.stylesheet");
					String xmlID = parameterHandler.getParameter("default.document");
					setXslContent(xslID);
					setXmlContent(xmlID);
				} catch (Exception ex) {
					logLogger.info("", ex);
					exchange_requestLogger.info("Cannot determine default settings {}", new Object[]{ex.getMessage()});
				}
			} else {
				// A content type that is already set keeps the current ids. A URL with only a
				// stylesheet segment has that segment used as the document, with no stylesheet.
				if (cntType == -1) {
					if (aXml == null) {
						setXslContent(null);
						setXmlContent(aXsl);
					}
					else {
						setXslContent(aXsl);
						setXmlContent(aXml);
					}
				}
			}
		}
	}


	public void setNew() {
		isNew = true;
	}

	/**
	 * With aSid, the result is what follows the session id and one separator character. Without
	 * it, the result is what follows anInfo and one character, provided aUrl starts with anInfo.
	 * The query part is cut off, and null is returned when nothing matches. For example,
	 * /rde/xchg/S1/prj/doc?x=1 with sid S1 gives prj/doc.
	 */
	public static String getShortUrl(String aUrl, String anInfo, String aSid) {
		String result = null;
		if (aUrl != null) {
			if (aSid != null) {
				int idx = aUrl.indexOf(aSid);
				if (idx > -1) {
					result = aUrl.substring(idx + aSid.length() + 1);
				}
			} else if (anInfo != null && aUrl.startsWith(anInfo)) {
				result = aUrl.substring(anInfo.length() + 1);
			}
			if (result != null) {
				int idx = result.indexOf('?');
				if (idx > -1) {
					result = result.substring(0, idx);
				}
			}
		}
		return result;
	}

	public void setNextUrl() {
		isFirstUrl = false;
	}

	public boolean isFirstUrl() {
		return isFirstUrl;
	}



	public DSWebletResponse getResponse() {
		return response;
	}


	public void setResponse(DSWebletResponse aResponse) {
		response = aResponse;
	}



	public String getInfo() {
		return "";
	}


	/**
	 * USER mode builds a handler set from the session and the stored request and response, with
	 * decryption off; every other mode asks the superclass first. A null result then falls back to
	 * building a request, response or cookie handler from the stored objects. REQUEST and RESPONSE
	 * stay null when their object is missing, COOKIE is built even with a null request, and any
	 * other mode returns null.
	 */
	public ParameterHandler getParameterHandler(RedDotConstants.AttributeMode mode) {
		WebletSession session = getSession();
		ParameterHandler beanHandler;

		if (mode == RedDotConstants.AttributeMode.USER) {
			SessionRequestResponseHandlers handlers = new SessionRequestResponseHandlers(session, request, response);
			handlers.setDecrypt(false);
			beanHandler = handlers.get(NameBean.USER_BEAN);
		} else {
			beanHandler = super.getParameterHandler(mode);
		}

		if (beanHandler == null) {
			switch (mode) {
			case REQUEST:
				WebletRequest requestImpl = getRequest();
				if (requestImpl != null) {
					beanHandler = ParameterHandlerHelper.getHandler(session, requestImpl, null, NameBean.REQUEST_BEAN);
				}
				break;
			case RESPONSE:
				WebletResponse responseImpl = getResponse();
				if (responseImpl != null) {
					beanHandler = ParameterHandlerHelper.getHandler(session, null, responseImpl, NameBean.RESPONSE_BEAN);
				}
				break;
			case COOKIE:
				requestImpl = getRequest();
				beanHandler = ParameterHandlerHelper.getHandler(session, requestImpl, null, NameBean.COOKIE_BEAN);
				break;
			}
		}
		return beanHandler;
	}
}
