/*
 * Unchecked exception for user import errors; its constructors take no detail, a message, or a
 * message with a cause, and callers need not declare it.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class UserImportException extends RuntimeException {
    private static final long serialVersionUID = 8249781676236058117L;

    public UserImportException() {
    }

    public UserImportException(String message) {
        super(message);
    }

    public UserImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
