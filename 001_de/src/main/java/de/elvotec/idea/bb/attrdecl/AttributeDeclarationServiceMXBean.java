/*
 * Management interface whose MXBean suffix lets JMX expose it. It offers a set of project strings
 * and a raw, untyped declaration store map.
 */
package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;
import java.util.Set;

/**
 * Interface for the management properties of the de.elvotec.idea.bb.attrdecl.AttributeDeclarationService.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface AttributeDeclarationServiceMXBean {

    Set<String> getProjects();

    Map getDeclarationStore();

}
