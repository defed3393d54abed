package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.Iterator;

/**
 * WebComponentValidateUtils provides support of checking validation of the content of Web-Component
 *
 * <b>Revision Information:</b><br>
 * $Revision: 61735 $<br>
 * $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentValidateUtils {
    /**
     * Eagerly created singleton; the class holds no per-call state, so one shared instance serves
     * all callers.
     */
    private static final WebComponentValidateUtils INSTANCE =
        new WebComponentValidateUtils();

    /**
     * type of duplicate Web-Component standard page with status 'not active' 
     */
    private static final int DUPLICATE_NOT_ACTIVE_PAGE = 1;
    
    /**
     * type of duplicate Web-Component standard page with status 'access denied' 
     */
    private static final int DUPLICATE_ACCESS_DENIED_PAGE = 2;
    
    private WebComponentValidateUtils() {
    }


    public static WebComponentValidateUtils getInstance() {
        return WebComponentValidateUtils.INSTANCE;
    }
    
    
    /**
     * checks standard pages of a Web-Component. 
     * Checks that no duplicate standard pages with status not active or access denied exists, 
     * checks standard pages for every module and for a component itself  
     * 
     * @param session
     * @param currentItem Web-Component item
     * @param attrName standard pages root name 
     * @return message or <code>null</code>
     */
    public Message checkStandardPages(WebletSession session, Attribute currentItem, String attrName) {
        CisResourceBundle rsrc = session.getResourceBundle();
        Message result = null;
        String msgText = null;
        String moduleName = null;
        
        Attribute componentStandardPagesRoot = 
            BAO.Attribute().getChildByNameNoEx(currentItem, "webComponentStandardContents");
        
        // Component-level duplicates are checked first; if one is found and its resource text
        // exists, the module loop below is skipped entirely.
        int checkResult =
            checkDuplicatePages(componentStandardPagesRoot);
        
        switch (checkResult) {
            case DUPLICATE_NOT_ACTIVE_PAGE :
                msgText = "msgDuplicateWebComponentNotActivePage";
                break;
            case DUPLICATE_ACCESS_DENIED_PAGE :
                 msgText = "msgDuplicateWebComponentAccessDeniedPage";
                break;
            default :
                break;
        }
        
        // The switch leaves msgText as a bundle key; it becomes display text only here, and a null
        // from the bundle lets the module checks run instead.
        if (msgText != null) {
            msgText = rsrc.get(msgText);
        }
        
        if (msgText == null) {
            // Unlike the other lookups this uses getChildByName rather than the NoEx variant, so a
            // missing "webModules" child may not simply yield null.
            Attribute modulesRoot = BAO.Attribute().getChildByName(currentItem, "webModules");
            if (modulesRoot != null) {
                Iterator iter = BAO.Attribute().getChildIterator(modulesRoot);
                // The loop never breaks, so msgText and moduleName end up from the last module
                // that has a duplicate; earlier findings are overwritten.
                while (iter.hasNext()) {
                    Attribute itemAttr = (Attribute) iter.next();
                    Attribute nameAttr = 
                        BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
                    
                    Attribute moduleStandardPagesRoot = 
                        BAO.Attribute().getChildByNameNoEx(itemAttr, "webModuleStandardContents");
                    
                    checkResult =
                        checkDuplicatePages(moduleStandardPagesRoot);
                    
                    switch (checkResult) {
                        case DUPLICATE_NOT_ACTIVE_PAGE :
                            msgText = "msgDuplicateWebModuleNotActivePage";
                            // nameAttr comes from a NoEx lookup and is dereferenced only when a
                            // duplicate is reported, so a module without "name" fails only in that
                            // case.
                            moduleName = nameAttr.getValue();
                            break;
                        case DUPLICATE_ACCESS_DENIED_PAGE :
                            msgText = "msgDuplicateWebModuleAccessDeniedPage";
                            moduleName = nameAttr.getValue();
                            break;
                        default :
                            break;
                    }
                    
                }
                
                // Resolving the key only when moduleName is set keeps the "{moduleName}"
                // placeholder from being filled with nothing.
                if (msgText != null && moduleName != null) {
                    msgText = rsrc.get(msgText);
                    msgText = BasicStringTool.replace(msgText, "{moduleName}", moduleName);
                }
                
            }
        }
        
        // A non-null msgText here means a problem was found; with no duplicates anywhere the
        // method returns null.
        if (msgText != null) {
            result = new Message(
                2,
                0,
                "WCW0003F",
                msgText);
        }
        return result;
    }
    
    
    /**
     * checks that no duplicate standard pages with status not active or access denied exists    
     * 
     * @param pagesRootAttr standard pages root
     * @return code of a Web-Component chunk type with duplicate page
     *     or 0, if no duplicate pages are found   
     */
    private int checkDuplicatePages(Attribute pagesRootAttr) {
        // Returns on the first duplicate found: a second "notActive" gives 1, a second
        // "accessDenied" gives 2, otherwise 0. A null root counts as no duplicates.
        int result = 0;
        if (pagesRootAttr != null) {
            boolean notActivePage = false;
            boolean accessDeniedPage = false;
            Iterator iter = BAO.Attribute().getChildIterator(pagesRootAttr);
            while (iter.hasNext()) {
                Attribute itemAttr = (Attribute) iter.next();
                // Every page item is expected to have a "standardPageType" child; typeAttr is
                // dereferenced without a null check.
                Attribute typeAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "standardPageType");
                // Comparing with the literal first means a null type value just fails to match.
                if ("notActive".equals(typeAttr.getValue())) {
                    if (notActivePage == true) {
                        result = DUPLICATE_NOT_ACTIVE_PAGE;
                        break;
                    } else {
                        notActivePage = true;
                    }
                }
                if ("accessDenied".equals(typeAttr.getValue())) {
                    if (accessDeniedPage == true) {
                        result = DUPLICATE_ACCESS_DENIED_PAGE;
                        break;
                    } else {
                        accessDeniedPage = true;
                    }
                }
            }
        }
        
        return result;
    }
    
}
