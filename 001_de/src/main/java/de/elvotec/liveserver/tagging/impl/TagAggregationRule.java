package de.elvotec.liveserver.tagging.impl;

public class TagAggregationRule {
}
