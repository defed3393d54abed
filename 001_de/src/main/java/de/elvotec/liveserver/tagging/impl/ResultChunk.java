package de.elvotec.liveserver.tagging.impl;

public class ResultChunk<T> {
}
