package de.elvotec.liveserver.tagging.impl;

public class BlackListUtils {
}
