package de.elvotec.liveserver.tagging.impl;

public class ContentTagTarget extends BasicTagTarget {
}
