package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;

/**
 * Callback for walking a directory tree; enterDirectory decides whether a directory's contents are
 * visited.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface IDirectoryVisitor
{
    /**
     * @param directory the directory to enter
     * @return true to continue with that directory
     */
    public boolean enterDirectory(File directory);

    public void leaveDirectory(File directory);

    public void processFile(File file);
}
