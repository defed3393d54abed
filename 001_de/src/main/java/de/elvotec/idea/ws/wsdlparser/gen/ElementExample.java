/*
 * An example element tree node holding a name, optional type, value, bounds, child ElementExamples
 * and AttributeExamples. Instances come only from newInstance because the constructor is private.
 * The child and attribute collections may be null until something is added. The add methods create
 * them lazily, while the setters store whatever collection they are given.
 */
package de.elvotec.idea.ws.wsdlparser.gen;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * $Name: 11.0.0.329_201201102318 $<br>
 * $Revision: 1.4 $<br>
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ElementExample extends TypeExample {

  /**
   * The given collections are stored as references, not copied, so later changes by the caller
   * show up here. Passing null leaves them null until an add method runs.
   */
  public static ElementExample newInstance(QName name, QName value, int bounds, Collection childs, Collection attributes, QName type) {
	  ElementExample result = new ElementExample();
	  result.setName(name);
	  result.setValue(value);
	  result.setChilds(childs);
	  result.setAttributes(attributes);
    result.setBounds(bounds);
    result.setType(type);
	  return result;
  }
	
	private ElementExample() {
	}

  /**
   * Creates the list on first use so it can be called after newInstance received null for childs.
   */
  public void addAllChilds(Collection childs) {
    if (this.childs == null) this.childs = new ArrayList();
    this.childs.addAll(childs);
  }

  public void addAllAttributes(Collection attributes) {
    if (this.attributes == null) this.attributes = new ArrayList();
    this.attributes.addAll(attributes);
  }

  /** This element uses type attribute */
  private QName type;

	/** Collection of ElementExample objects */
	private Collection childs;

	/** AttributeExample collection */
	private Collection attributes;

	private QName name;

	/**
	 * Defaults to 1 unless newInstance or setBounds supplies another value.
	 */
	private int bounds = 1; 

  public QName getType() {
    return type;
  }

  public void setType(QName type) {
    this.type = type;
  }

  public Collection getAttributes() {
		return attributes;
	}

	public Collection getChilds() {
		return childs;
	}

	public QName getName() {
		return name;
	}

	/**
	 * Replaces the collection outright, dropping any attributes added before.
	 */
	public void setAttributes(Collection collection) {
		attributes = collection;
	}

	public void setChilds(Collection collection) {
		childs = collection;
	}

	public void setName(QName string) {
		name = string;
	}

	/**
	 * Lazily creates the list like addAllChilds, so adding to an element built with null childs
	 * works.
	 */
	public void addChild(ElementExample elemEx) {
    if (childs == null) childs = new ArrayList();
		childs.add(elemEx);
	}

  public int getBounds() {
    return bounds;
  }

  public void setBounds(int i) {
    bounds = i;
  }
}
