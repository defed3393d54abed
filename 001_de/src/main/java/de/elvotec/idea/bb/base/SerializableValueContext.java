/*
 * Makes ValueContext serializable by adding the marker interface; both constructors only delegate
 * to the matching ValueContext constructor.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * Serialisierbarer ValueContext.
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class SerializableValueContext extends ValueContext implements Serializable
{
  /**
   * A fixed serial version keeps stored instances readable while the class layout stays
   * compatible.
   */
  private static final long serialVersionUID = 1361687282326317547L;

  public SerializableValueContext()
	{
		super();
	}

  public SerializableValueContext( Map<String, Object> values)
	{
		super( values);
	}
}
