package de.elvotec.liveserver.tagging.impl.db;

public class TagAssignmentOid {
}
