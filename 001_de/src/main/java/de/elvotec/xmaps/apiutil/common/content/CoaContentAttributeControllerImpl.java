/*
 * Copies, moves, reads and writes content attributes for the content API through parameter
 * handlers. A single eagerly created instance resolves its session helper and handler factory once
 * from DSHelperProvider. Copy unwraps both contents, validates the path pair and then copies the
 * attribute once per project locale; move runs that copy and then deletes the source attribute.
 * The proxy methods turn an API session into a real session, open a locale-aware handler on the
 * given content path and read values or apply a write operation.
 */
package de.elvotec.xmaps.apiutil.common.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentAttributeController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;

import java.util.List;
import java.util.Locale;

@RevisionInfo(revision="$Revision: 61919 $", name="$Name: 16.0.0.687_201612052302 $")
public class CoaContentAttributeControllerImpl implements CoaContentAttributeController {

	/**
	 * Created when the class loads, so DSHelperProvider must already supply both dependencies at
	 * that point.
	 */
	private static CoaContentAttributeControllerImpl instance = new CoaContentAttributeControllerImpl();
	
	// Dependencies
	private SessionHelper sessionHelper;
	private ParameterHandlerFactory parameterHandlerFactory;
	
	private CoaContentAttributeControllerImpl() {
		this.sessionHelper = DSHelperProvider.get(SessionHelper.class);
		this.parameterHandlerFactory = DSHelperProvider
			.get(ParameterHandlerFactory.class);
	}
	
	
	public static CoaContentAttributeController getInstance() {
		return instance;
	}

	public void copyCoaContentAttribute(CoaSession sessionParam,
		CoaContent srcContentParam, CoaContent dstContentParam,
		String healthFileSrcXpath, String healthFileDstXpath) throws LockNotGrantedException {
		
		// Simple null checks
		if (
			srcContentParam == null || dstContentParam == null ||
			healthFileSrcXpath == null || healthFileDstXpath == null
		) {
			throw new IllegalArgumentException(
				"Can not copy from source path to destination path."
			);
		}
		
		// Get the implementation objects
		CoaContentImpl dstContent = ((InternalCoaContent) dstContentParam)
			.getWrappedCoaContent();
		// The casts assume both contents are InternalCoaContent wrappers; any other implementation
		// causes a ClassCastException.
		CoaContentImpl srcContent = ((InternalCoaContent) srcContentParam)
			.getWrappedCoaContent();
		
		// Create parameter handlers
		LocalePolicyContentParameterHandler srcParameterHandler =
			new LocalePolicyContentParameterHandler(
				srcContent.getRealContent(), LocalePolicy.NONE, null, false
			);
		// The destination handler differs from the source handler only in the final flag, true
		// instead of false.
		LocalePolicyContentParameterHandler dstParameterHandler =
			new LocalePolicyContentParameterHandler(
				dstContent.getRealContent(), LocalePolicy.NONE, null, true
			);
		
		// Create name beans
		NameBean sourceNameBean = new NameBean(
			AttributeConstants.Source.CONTENT, healthFileSrcXpath
		);
		NameBean destinationNameBean = new NameBean(
			AttributeConstants.Source.CONTENT, healthFileDstXpath
		);
		
		// Do the copy
		if (
			BasicParameterHandlerHelper.checkCopy(
				srcParameterHandler, sourceNameBean,
				dstParameterHandler, destinationNameBean
			)
		) {
			// checkCopy has approved the pair, so the value is copied locale by locale: both
			// handlers are switched to the same project locale of the source before each copy, so
			// with two project locales the copy runs twice.
			List<Locale> locales = srcParameterHandler.getProjectLocales();
			for (int index = 0; index < locales.size(); ++index) {
				Locale locale = locales.get(index);
				srcParameterHandler.setLocale(locale);
				dstParameterHandler.setLocale(locale);
				BasicParameterHandlerHelper.copy(
					srcParameterHandler, sourceNameBean,
					dstParameterHandler, destinationNameBean
				);
			}
		} else {
			// A rejected path pair throws before anything is written.
			throw new IllegalArgumentException(
				"Can not copy from source path to destination path."
			);
		}
	}
	
	
	public void moveCoaContentAttribute(CoaSession sessionParam,
		CoaContent srcContentParam, CoaContent dstContentParam,
		String healthFileSrcXpath, String healthFileDstXpath) throws LockNotGrantedException {
		
		// Copy runs first; if deleting the source then fails, the destination already holds the
		// copied value.
		this.copyCoaContentAttribute(sessionParam,
			srcContentParam, dstContentParam,
			healthFileSrcXpath, healthFileDstXpath);
		
		try {
			srcContentParam.deleteAttribute(healthFileSrcXpath);
		} catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
			// The live-server lock exception is rethrown as the API's LockNotGrantedException,
			// keeping only its message.
			throw new LockNotGrantedException(e.getMessage());
		}
	}

	
	public String[] proxyGetAttributeValues(CoaSession session, String project, String contentpath, int status, String attributePath, Locale locale, String localePolicyString) {
        // Parses the policy name through EnumHelper with LocalePolicy.DEFAULT passed as the
        // fallback value.
        LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class, localePolicyString, LocalePolicy.DEFAULT);
        
		Session s = sessionHelper.getRealSession(session);
        ParameterHandler ph = parameterHandlerFactory.newLocalePolicyContentParameterHandler(s, project, contentpath, localePolicy, locale, false);
        return ph.getParameterValues(attributePath);
    }
	
	public void proxyOperation(CoaContent content, String attributePath, Locale locale, int operationId, String value) {
	    CoaContentImpl ci = ((InternalCoaContent) content).getWrappedCoaContent();
	    // Unwraps the content and delegates with its own session, project, path and status.
	    proxyOperation(ci.getSession(), ci.getProjectId(), ci.getPath(), ci.getStatus(), attributePath, locale, operationId, value);
    }
	public void proxyOperation(CoaSession session, String project, String contentpath, int status, String attributePath, Locale locale, int operationId, String value) {
		Session s = sessionHelper.getRealSession(session);
		// Writes use LocalePolicy.NONE with the given locale, and the name bean uses
		// Source.UNSPECIFIED rather than Source.CONTENT as in copy.
		ParameterHandler handler = parameterHandlerFactory.newLocalePolicyContentParameterHandler(s, project, contentpath, LocalePolicy.NONE, locale, false);
		ParameterHandlerHelper.write(handler, new NameBean(AttributeConstants.Source.UNSPECIFIED, attributePath), operationId, value);
	}
}
