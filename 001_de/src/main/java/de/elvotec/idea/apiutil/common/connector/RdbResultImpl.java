/*
 * Wraps an RdbResponse as an RdbResult and forwards the column, row and table counts, column
 * descriptions, row reading, iteration, equality, hash code and string form to that response. It
 * also holds a DocumentRequestProtocol that callers attach through the setter and read back
 * through the getter. The protocol is stored apart from the wrapped response.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.RdbResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.rdb.RdbResponse;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdbResultImpl extends RdbResult implements DRPHolder {

  private static final long serialVersionUID = -6368537167931799335L;
  /**
   * The wrapped response that every delegated query reads; if it is null, any delegated call
   * throws a NullPointerException.
   */
  private RdbResponse data;
  private DocumentRequestProtocol documentRequestProtocol;

  public RdbResultImpl(RdbResponse data) {
    this.data = data;
  }

  /**
   * Starts with a new empty RdbResponse so that delegated calls have a target.
   */
  public RdbResultImpl() {
    this.data = new RdbResponse();
  }

  public boolean equals(Object obj) {

    // Another wrapper is unwrapped to its response, so two wrappers are equal when their responses
    // are equal; any other argument goes to data.equals unchanged.
    if (obj instanceof RdbResultImpl) {
      obj = ((RdbResultImpl) obj).data;
    }
    return data.equals(obj);

  }

  public int getColumnCount() {

    return data.getColumnCount();

  }

  public int getColumnCount(int tableNr) {

    return data.getColumnCount(tableNr);

  }

  public String getDbDescription() {

    return data.getDbDescription();

  }

  public String getColumnDescription(int column) {

    return data.getDescription(column);

  }

  public String getColumnDescription(int tableNr, int column) {

    return data.getDescription(tableNr, column);

  }

  public int getTableCount() {

    // The table count is the response's result count.
    return data.getResultCount();

  }

  public int getRowCount() {

    return data.getRowCount();

  }

  public int getRowCount(int tableNr) {

    return data.getRowCount(tableNr);

  }

  public int hashCode() {

    return data.hashCode();

  }

  public boolean hasNextRow() {

    return data.hasNextRow();

  }

  public boolean hasNextRow(int tableNr) {

    return data.hasNextRow(tableNr);

  }

  public Iterator iterator() {

    return data.iterator();

  }

  public Iterator iterator(int tableNr) {

    return data.iterator(tableNr);

  }

  public String[] nextRow() {

    return data.nextRow();

  }

  public String[] nextRow(int tableNr) {

    return data.nextRow(tableNr);

  }

  public String toString() {

    return data.toString();

  }


  @Override
  public DocumentRequestProtocol getDocumentRequestProtocol() {
    return documentRequestProtocol;
  }

  @Override
  public DocumentRequestProtocol forceDocumentRequestProtocol(Object owner) {
    // TODO Not Supported!
    return null;
  }

  /**
   * The getter returns null until this is called.
   */
  @Override
  public void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
    this.documentRequestProtocol = documentRequestProtocol;
  }
}
