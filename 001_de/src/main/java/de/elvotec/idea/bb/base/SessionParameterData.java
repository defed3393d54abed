package de.elvotec.idea.bb.base;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterData;
import de.elvotec.idea.util.ParameterHandlerConstants;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.collections.iterators.EnumerationIterator;

/**
 * SessionParameterData stellt die Attribute einer Session ueber die ParameterData-Schnittstelle zur Verfuegung.
 */

@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SessionParameterData implements ParameterData
{
  /**
   * Every call delegates to this session; it must be non-null before any access.
   */
  private CoaSession session;

  public SessionParameterData(CoaSession session)
  {
    this.session = session;
  }


  //----------------------------------------------------------
  /** Get parameter value
   * @param name Parameter name
   */
  @Override
  public Serializable getAttribute(String name)
  {
    return session.getAttribute(name);
  }


  //----------------------------------------------------------
  /** Set parameter value.<br>
   * Ein alter Wert, falls vorhanden, wird zurueckgeliefert.
   *
   * @param name Parameter name
   * @param value parameter value
   */
  @Override
  public Serializable setAttribute(String name, Serializable value)
  {
    return session.setAttribute(name, value);
  }


  //----------------------------------------------------------
  /** Remove a parameter value<br>
   * Der alte Wert, falls vorhanden, wird zurueckgeliefert.
   *
   * @param name Parameter name
   */
  @Override
  public Serializable removeAttribute(String name)
  {
    return this.session.removeAttribute(name);
  }


  //----------------------------------------------------------
  /** Liefere einen Iterator, der ueber die Atribut-Namen iteriert
   * @return Iterator fuer Atribut-Namen
   */
  @Override
  public Iterator<String> iterator()
  {
    // Raw EnumerationIterator is unchecked; the keys are assumed to be Strings.
    return new EnumerationIterator(session.getAttributeKeysEnumeration());
  }


  //----------------------------------------------------------
  /** Identifiziert den Parameter Handler-Typ. Sinnvoll, um verschiedene
   *  Implementierungen gleichzeitig zu verwenden.
   * @return Der Parameter Handler-Typ
   */
  @Override
  public ParameterHandlerConstants.ParameterHandlerType getType()
  {
    // SESSIONDATA distinguishes this adapter from SessionParameterHandler, which reports SESSION.
    return ParameterHandlerConstants.ParameterHandlerType.SESSIONDATA;
  }

  /**
   * @return Returns the session.
   */
  public CoaSession getSession()
  {
    return this.session;
  }

  /**
   * @param session The session to set.
   */
  public void setSession(CoaSession session)
  {
    // Rebinds the adapter; later calls go to the new session.
    this.session = session;
  }

}
