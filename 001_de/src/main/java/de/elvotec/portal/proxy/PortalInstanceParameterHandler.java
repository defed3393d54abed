/*
 * Exposes the portal application instances held in the current session's user data as parameters,
 * using paths of the form "appkey.scope.key". Each public read, write or remove call first parses
 * the path through getData into a Data holder of instance, scope and key. It then hands that
 * holder to a private overload, which uses runtime properties when the scope is "runtime" and the
 * declared properties map for any other scope. Writes and removals return the values held before
 * the change, read through getParameterValues.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.portal.app.IPortalApplicationInstance;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 64746 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalInstanceParameterHandler extends AbstractParameterHandler {

	private static final long serialVersionUID = 5672642535933991192L;

	/**
	 * Its user data is looked up again on every call, so the handler sees the session's current
	 * portal instances rather than a copy taken at construction.
	 */
	private final Session session;

	public PortalInstanceParameterHandler(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Consumes the first token as the application key and resolves it through the session's portal
	 * application data. Returns null when no token is left.
	 */
	private IPortalApplicationInstance getPortalApplication(final StringTokenizer tokenizer) {
		IPortalApplicationInstance result = null;
		if (tokenizer.hasMoreTokens()) {
			final String applicationkey = tokenizer.nextToken();
			final AbstractSessionUserData userData = (AbstractSessionUserData) session.getSessionUserData();
			result = userData.getSessionPortalApplicationData().getPortalApplicationInstance(session, applicationkey);
		}
		return result;
	}

	/**
	 * Splits on dots: "news.runtime.page.title" gives instance "news", scope "runtime" and key
	 * "page.title", rejoined by appendTokens. Returns null when the session has no instance map,
	 * the path is null, the key resolves to no instance, or scope or key is missing.
	 */
	private Data getData(final String attributePath) {
		Data result = null;
		final AbstractSessionUserData userData = (AbstractSessionUserData) session.getSessionUserData();
		if (userData.getSessionPortalApplicationData().getPortalApplicationInstances() != null && attributePath != null) {
			final StringTokenizer tokenizer = new StringTokenizer(attributePath, ".");
			final IPortalApplicationInstance portalApplication = getPortalApplication(tokenizer);
			if (portalApplication != null && tokenizer.hasMoreTokens()) {
				final String scope = tokenizer.nextToken();
				final String key = appendTokens(tokenizer, ".");
				// "news.runtime" and "news.runtime." both leave an empty key here, since
				// StringTokenizer drops empty tokens, so no Data is built.
				if (key.length() > 0) {
					result = new Data(portalApplication, scope, key);
				}
			}
		}
		return result;
	}

	@Override
	public String[] getParameterValues(final String attributePath) {
		final Data data = getData(attributePath);
		return getParameterValues(data, attributePath);
	}

	/**
	 * Null data yields null. A scope such as "properties" reads the declared properties. Stored
	 * objects that are neither String nor array also come back as null from objectToStringArray.
	 */
	private String[] getParameterValues(final Data data, final String attributePath) {
		String[] result = null;
		if (data != null) {
			final Object property;
			if ("runtime".equals(data.getScope())) {
				property = data.getPortalApplication().getRuntimeProperty(data.getKey());
			} else {
				property = data.getPortalApplication().getDeclaredProperty(data.getKey());
			}
			result = objectToStringArray(property);
		}
		return result;
	}

	@Override
	public String[] setParameter(final String attributePath, final String[] values) {
		final Data data = getData(attributePath);
		return setParameter(data, attributePath, values);
	}

	private String[] setParameter(final Data data, final String attributePath, final String[] values) {
		// Old values are read before anything changes so the caller gets what was replaced.
		final String[] result = getParameterValues(data, attributePath);
		final AbstractSessionUserData userData = (AbstractSessionUserData) session.getSessionUserData();
		if (data != null && userData.getSessionPortalApplicationData().getPortalApplicationInstances() != null) {
			// A null or empty value array removes the entry instead of storing it.
			if (BasicStringTool.isStringArrayEmpty(values)) {
				removeParameter(data, attributePath);
			} else {
				Object property = values;
				// One value is stored as a plain String, several as the array itself;
				// objectToStringArray reads both forms back as a String array.
				if (values.length == 1) {
					property = values[0];
				}
				if ("runtime".equals(data.getScope())) {
					data.getPortalApplication().setRuntimeProperty(data.getKey(), property);
				} else {
					// The write goes into the map returned by getDeclaredProperties rather than
					// through a setter.
					data.getPortalApplication().getDeclaredProperties().put(data.getKey(), property);
				}
			}
		}
		return result;
	}

	@Override
	public String[] removeParameter(final String attributePath) {
		final Data data = getData(attributePath);
		return removeParameter(data, attributePath);
	}

	private String[] removeParameter(final Data data, final String attributePath) {
		// Returns the values present before removal, or null when the path did not parse.
		final String[] result = getParameterValues(data, attributePath);
		if (data != null) {
			if ("runtime".equals(data.getScope())) {
				data.getPortalApplication().removeRuntimeProperty(data.getKey());
			} else {
				data.getPortalApplication().getDeclaredProperties().remove(data.getKey());
			}
		}
		return result;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.PORTALINSTANCE;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addAll(final Set<String> target, final Set source, final String prefix) {
		final Iterator iterator = source.iterator();
		while (iterator.hasNext()) {
			target.add(prefix + iterator.next());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Iterator<String> iterator() {
		final Set<String> result = new HashSet<String>();
		final AbstractSessionUserData userData = (AbstractSessionUserData) session.getSessionUserData();
		if (userData.getSessionPortalApplicationData().getPortalApplicationInstances() != null) {
			final Map portalApplications = userData.getSessionPortalApplicationData().getPortalApplicationInstances();
			result.addAll(portalApplications.keySet());
			for (final Iterator portalApplicationIterator = portalApplications.entrySet().iterator(); portalApplicationIterator.hasNext();) {
				final Map.Entry entry = (Map.Entry) portalApplicationIterator.next();
				final IPortalApplicationInstance portalApplicationInstance = (IPortalApplicationInstance) entry.getValue();
				final Map runtimeProperties = portalApplicationInstance.getRuntimeProperties();
				if (runtimeProperties != null) {
					addAll(result, runtimeProperties.keySet(), entry.getKey() + ".runtime.");
				}
				final Map declaredProperties = portalApplicationInstance.getDeclaredProperties();
				if (declaredProperties != null) {
					addAll(result, declaredProperties.keySet(), entry.getKey() + ".properties.");
				}
			}
		}
		return result.iterator();
	}

	@RevisionInfo(revision = "$Revision: 64746 $", name = "$Name: 16.0.0.687_201612052302 $")
	private static class Data {
		private IPortalApplicationInstance portalApplication;
		private String scope;
		private String key;

		public Data(final IPortalApplicationInstance portalApplication, final String scope, final String key) {
			super();
			this.portalApplication = portalApplication;
			this.scope = scope;
			this.key = key;
		}

		public IPortalApplicationInstance getPortalApplication() {
			return portalApplication;
		}

		public String getScope() {
			return scope;
		}

		public String getKey() {
			return key;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PortalInstanceParameterHandler other = (PortalInstanceParameterHandler) obj;
		return true;
	}

	@Override
	public int hashCode() {
		final int hash = 7;
		return hash;
	}

	/**
	 * A String becomes a one-element array. Arrays of any component type, primitives included
	 * through reflection, are converted element by element, and null elements stay null. Any other
	 * object yields null.
	 */
	private String[] objectToStringArray(final Object object) {
		String[] result = null;
		if (object != null) {
			if (object instanceof String) {
				result = new String[] { (String) object };
			} else if (object.getClass().isArray()) {
				final int length = Array.getLength(object);
				result = new String[length];
				for (int i = 0; i < length; i++) {
					final Object value = Array.get(object, i);
					if (value != null) {
						result[i] = value.toString();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Joins the remaining tokens with separator: tokens "page" and "title" give "page.title", and
	 * no tokens give "". Doubled dots collapse, so "a..b" becomes "a.b".
	 */
	private String appendTokens(final StringTokenizer tokenizer, final String separator) {
		final StringBuilder result = new StringBuilder();
		if (tokenizer.hasMoreTokens()) {
			result.append(tokenizer.nextToken());
			while (tokenizer.hasMoreTokens()) {
				result.append(separator).append(tokenizer.nextToken());
			}
		}
		return result.toString();
	}

}
