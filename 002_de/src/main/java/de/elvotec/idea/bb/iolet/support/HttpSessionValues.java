package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The {@link HttpSessionValues} are {@link SessionValues} stored in the attributes of an HttpSession.
 *
 * @revision $Revision: 61736 $
 * @name $Name: 16.0.0.687_201612052302 $
 *
 */
@RevisionInfo(
  revision = "$Revision: 61736 $",
  name = "$Name: 16.0.0.687_201612052302 $")
public class HttpSessionValues implements SessionValues {

  /**
   * Serial Version UID
   */
  private static final long serialVersionUID = 1L;

  /**
   * HttpSession the values are stored in the attributes.
   */
  private final transient HttpSession httpSession;

  /**
   * Creates a new {@link HttpSessionValues} based on the given HttpSession
   *
   * @param httpSession HttpSession to use for values
   */
  public HttpSessionValues(final HttpSession httpSession) {
    this.httpSession = httpSession;
  }

  /** {@inheritDoc} */
  public Serializable get(String key) {
    // A non-serializable attribute stored by other code makes this cast throw ClassCastException.
    return (Serializable) this.httpSession.getAttribute(key);
  }

  /** {@inheritDoc} */
  public Serializable put(String key, Serializable value) {
    // The old value is read first because the session setter returns nothing; the result is null
    // if the key was absent.
    Serializable result = get(key);
    this.httpSession.setAttribute(key, value);
    return result;
  }

  /** {@inheritDoc} */
  public Serializable remove(String key) {
    Serializable result = get(key);
    this.httpSession.removeAttribute(key);
    return result;
  }

  /** {@inheritDoc} */
  public void clear() {
    // keySet returns a copy, so removing attributes here does not disturb the session's own name
    // enumeration.
    for (String key : keySet()) {
      this.httpSession.removeAttribute(key);
    }
  }

  /** {@inheritDoc} */
  public Set<String> keySet() {
    // The names are copied into a new set, so later session changes do not show in the returned
    // set.
    return new HashSet<String>(Collections.list(this.httpSession.getAttributeNames()));
  }

  /** {@inheritDoc} */
  public Map<String, Serializable> toMap() {
    Map<String, Serializable> result = new HashMap<String, Serializable>();
    // A value removed between reading the keys and reading it is put into the map as null.
    for (String key : keySet()) {
      Serializable value = get(key);
      result.put(key, value);
    }
    return result;
  }
}
