/*
 * Declares the criteria of a content search as paired setters and getters, together with display
 * options and paging state: a maximum size, an extent size, reading backwards from a seed content,
 * and whether the result is at its beginning or has more. The interface holds no state or logic of
 * its own. Turning the criteria into a database Filter or a filter string, and checking them for a
 * mode, depend entirely on the implementing class.
 */
package de.elvotec.xmaps.content;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import java.util.Date;
import java.util.Locale;

/**
 * The criteria of a content search: name, type, group, status, dates, attribute value and the
 * paging of the result (maximum size, reading backwards, whether more results exist).
 */
public interface ContentQuery {

    void setType(String aType);

    String getType();

    void setCreator(String aCreator);

    String getCreator();

    void setName(String aName);

    String getName();

    void setGroupPath(String aGroupName);

    /**
     * The seed content's setter sits here among the group path accessors, but its getter,
     * getSeedContentName, is declared further down next to the paging flags.
     */
    void setSeedContentName(String aSeedContentName);

    String getGroupPath();

    void setDescription(String aDescription);

    String getDescription();

    void setAttributePath(final String attributePath);

    String getAttributePath();

    void setAttributeValue(final String attributeValue);

    String getAttributeValue();

    void setAttributeLocale(String attributeLocale);

    String getAttributeLocale();

    void setDefinition(String aDefinition);

    String getDefinition();

    void setLeasing(String aLeasing);

    String getLeasing();

    long getLeasingLong();

    String getLeasingSek();

    void setStatus(int aStatus);

    int getStatus();

    void setCreationBegin(Date aCreationBegin);

    Date getCreationBegin();

    void setCreationEnd(Date aCreationEnd);

    Date getCreationEnd();

    void setUpdateFrom(Date aUpdateFrom);

    Date getUpdateFrom();

    void setUpdateTo(Date aUpdateTo);

    Date getUpdateTo();

    void setAppearanceBegin(Date aAppearanceBegin);

    Date getAppearanceBegin();

    void setAppearanceEnd(Date aAppearanceEnd);

    Date getAppearanceEnd();

    String getDialogForm();

    void setDialogForm(String aDialogForm);

    String getWebFormId();

    void setWebFormId(String aWebFormId);

    String getHelpId();

    void setHelpId(String aHelpId);

    String getReturnUrl();

    void setReturnUrl(String aReturnUrl);

    boolean isDisplayResult();

    void setDisplayResult(boolean aDisplayResult);

    boolean isDisplayLRU();

    void setDisplayLRU(boolean aDisplayLRU);

    boolean isAdditionalAction();

    void setAdditionalAction(boolean aAdditionalAction);

    boolean isSmallTable();

    void setSmallTable(boolean aSmallTable);

    /**
     * Both forms of the criteria exist, getDbFilter here and getFilterString below, so an
     * implementation changing one should keep the other consistent.
     */
    Filter getDbFilter(boolean seedToo);

    boolean check(String mode);

    void setMaxSize(int aSize);

    int getMaxSize();

    void setReplicationMode(int aReplicationMode);

    int getReplicationMode();

    void setComparatorLocale(Locale aComparatorLocale);

    Locale getComparatorLocale();

    void setProjectName(String aProjectName);

    String getProjectName();

    boolean hasSeed();

    boolean getBackwards();

    void setBackwards(boolean b);

    boolean isBeginning();

    /**
     * The setter is named setIsBeginning rather than setBeginning, so JavaBeans introspection does
     * not pair it with isBeginning. Keep both names as they are when implementing or calling.
     */
    void setIsBeginning(boolean aIsBeginning);

    boolean isMore();

    void setIsMore(boolean aIsMore);

    String getSeedContentName();

    boolean isReadBackFromLast();

    boolean hasCriteria();

    /**
     * Both extent size methods take a WebletSession, so the result can depend on the session as
     * well as on the value given to setExtentSize.
     */
    int forceExtentSize(WebletSession session);

    int getExtentSize(WebletSession session);

    int getExtentSize();

    void setExtentSize(int anExtentSize);

    String getFilterString(WebletSession session);

    void resetQuery();

    void setShowProjectCondition(boolean showProjectCondition);

    void setResultParamName(String resultParamName);

    String getResultParamName();

    boolean isFinalStatusVisible();

    void setFinalStatusVisible(boolean finalStatusVisible);
}
