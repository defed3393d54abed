/*
 * Supplies a default ValueChoiceProvider whose choice, header and validation methods give empty or
 * null results, plus helpers for subclasses. setSelectedValueForKey copies the request's
 * "selected.value" parameter into the task attribute and flags it as changed. getProjectChoices
 * turns the project names into a sorted one-column table. findValueOf and getAttributeFor scan the
 * children of an items root for a matching ParamKey and return the ParamValue text or attribute.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeEditorAdapter;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ValueChoiceProviderAdaptor implements ValueChoiceProvider {

    private static final long serialVersionUID = 8036869007819346747L;

    /**
     * Shared empty arrays give callers a non-null result without allocating a new one.
     */
    protected static final String[][] EMPTY_D_ARRAY = new String[0][];
    protected static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Two single-column rows in the same shape as getChoiceList rows, for subclasses offering a
     * boolean choice.
     */
    protected static final String[][] TRUE_FALSE = new String[][] {
		new String[]{"true"},
		new String[]{"false"}
	};

    @Override
    public boolean providesChoicesDirectlyFor(String key) {
        // Every key, including null, is reported as directly supplied.
        return true;
    }

    @Override
    public Message validateDirectChoiceList(AttributeEditorAdapter callingWeblet,
            WebletSession session, WebletRequestImpl req,
            WebletResponseImpl res, String ikey, Attribute taskAttr) throws Exception {
        // A null message means validation found nothing to report.
        return null;
    }

    @Override
    public String[][] getChoiceList(AttributeEditorAdapter callingWeblet,
            WebletSession session, WebletRequestImpl req, String key, Attribute taskAttr) throws Exception {

        // An empty row array rather than null, so callers iterating rows see none.
        final String[][] result = new String[][]{};
        return result;
    }

    @Override
    public Message performAlternativeRequest(AttributeEditorAdapter callingWeblet,
            WebletSession session, WebletRequestImpl req,
            WebletResponseImpl res, String ikey, Attribute taskAttr) throws Exception {

        throw new UnsupportedOperationException("performAlternativeRequest " +
            "not supported in this implementation");
    }

    @Override
    public void setSelectedValueForKey(AttributeEditorAdapter callingWeblet,
            WebletSession session, WebletRequestImpl req,
            WebletResponseImpl res, String ikey, Attribute taskAttr) throws Exception {

        String key = req.getParameter("selected.value");
        // A missing or empty value leaves the attribute untouched and the changed flag unset; the
        // value is set before the weblet is told of the change.
        if (key != null && key.length()>0) {
            BAO.Attribute().setValue(taskAttr, key);
            callingWeblet.setChangedFlag(session, taskAttr);
        }
    }

    @Override
    public String[] getLocalizedHeaders(WebletSession session, String key) {
        return EMPTY_ARRAY;
    }

    @Override
    public String getParameterNameHelpID() {
        return "PT00007H";
    }

    @Override
    public String getParameterValueHelpID() {
        return "PT00007H";
    }

	protected final String[][] getProjectChoices(WebletSession session) {
		// Copying into an ArrayList lets the names be sorted whatever collection getProjectNames
		// returns.
		List<String> tmp = new ArrayList<String>(ProjectPropertyUtils.getProjectNames());
		Collections.sort(tmp);
		// Each row holds one column, e.g. names "beta", "alpha" give {{"alpha"},{"beta"}}; no
		// projects give a zero-row array.
		String[][] ret = new String[tmp.size()][1];
		for (int i=0; i<tmp.size(); i++) {
			ret[i][0] = tmp.get(i);
		}
		return ret;
	}

	protected final String findValueOf(final Attribute itemsRoot, final String key) {
		String ret = null;
		// A null iterator counts as no children, so the result stays null.
		for (Iterator<Attribute> children = BAO.Attribute().getChildIterator(itemsRoot);
				children!=null && children.hasNext();
				) {
			Attribute itemAttr = children.next();
			Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamKey");
			String keyName = BAO.Attribute().get(keyAttr);
			// Calling equals on key lets a child without a ParamKey value just fail to match, but
			// key itself must not be null; the first match wins.
			if (key.equals(keyName)) {
				Attribute valueAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamValue");
				ret = BAO.Attribute().get(valueAttr);
				break;
			}
		}
		return ret;
	}

	protected final Attribute getAttributeFor(final Attribute itemsRoot, final String key) {
		Attribute ret = null;
		for (Iterator<Attribute> children = BAO.Attribute().getChildIterator(itemsRoot);
				children!=null && children.hasNext();
				) {
			Attribute itemAttr = children.next();
			Attribute keyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamKey");
			String keyName = BAO.Attribute().get(keyAttr);
			if (key.equals(keyName)) {
				// Returns the ParamValue attribute itself, so callers can change it, rather than
				// its text as findValueOf does.
				ret = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "ParamValue");
				break;
			}
		}
		return ret;
	}
}
