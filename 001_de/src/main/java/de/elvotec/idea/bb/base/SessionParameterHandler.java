package de.elvotec.idea.bb.base;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Iterator;

import org.apache.commons.collections.iterators.EnumerationIterator;

/**
 * SessionParameterHandler encapsulates session (context.session)
 */
@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SessionParameterHandler extends AbstractParameterHandler
{

	private static final long serialVersionUID = 3347796772635868847L;
	private CoaSession session;



  public SessionParameterHandler( CoaSession session)
	{
		super();
		this.session = session;
	}


  @Override
  public ParameterHandlerConstants.ParameterHandlerType getType()
  {
		return ParameterHandlerConstants.ParameterHandlerType.SESSION;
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
  public void setSession( CoaSession session)
  {
    this.session = session;
  }


  /**
   * Liefere alle Werte zum gegebenen Schluessel
   * @param aName Parameter-Name
   * @return Array von Parameter-Werten
   */
  @Override
  public String[] getParameterValues(String aName)
  {
		String[] result = null;

		// Returns null if the attribute is absent, not an empty array.
		Serializable value = session.getAttribute( aName);
		if( value != null)
		{
			// einfache Attribute werden auf ein String-Array abgebildet
			if( value instanceof String[])
			{
				// Copied so the caller cannot modify the array stored in the session.
				result = BasicStringTool.copy( ( String[])value);
			}
			else if( value.getClass().isArray())
			{
				int len = Array.getLength( value);
				result = new String[len];
				// Elemente per toString() umwandeln, null wird zum Leerstring
				for( int i = 0; i < len; i++)
				{
					Object obj = Array.get( value, i);
					if( obj == null)
					{
						obj = "";
					}
					result[i] = obj.toString();
				}
			}
			else
			{
				// A non-array value becomes a one-element array, for example Integer 5 gives
				// {"5"}.
				result = new String[1];
				result[0] = value.toString();
			}
		}

		return result;
  }



  /** Remove a parameter value<br>
   * Der alte Wert, falls vorhanden, wird zurueckgeliefert.
   *
   * @param aName Parameter name
   */
  @Override
  public String[] removeParameter(String aName)
  {
		String[] result = getParameterValues(aName);
		this.session.removeAttribute( aName);
		return result;
  }


  /**
   * @param key name
   * @param values value array
   *
   * @return previous value
   */
  @Override
  public String[] setParameter(String key, String[] values)
  {
		// Reads the old value first so it can be returned as the previous value.
		String[] result = getParameterValues(key);

		if( BasicStringTool.isStringArrayEmpty( values))
		{
			this.session.removeAttribute( key);
		}
		else if( values.length == 1)
		{
			// A single value is stored as a plain String, so it reads back through the non-array
			// branch.
			this.session.setAttribute( key, values[0]);
		}
		else
		{
			// Stores a copy so later changes to the caller's array do not reach the session.
			this.session.setAttribute( key, BasicStringTool.copy( values));
		}
		return result;
  }


  /**
   * @return Iterator fuer Atribut-Namen
   */
  @Override
  public Iterator<String> iterator()
  {
    EnumerationIterator iter = new EnumerationIterator(this.session.getAttributeKeysEnumeration());
    return iter;
  }




	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SessionParameterHandler other = (SessionParameterHandler) obj;
		// Any two instances compare equal regardless of session; hashCode matches this with a
		// constant.
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		return hash;
	}
}
