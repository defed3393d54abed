package de.elvotec.liveserver.importdynament.impl;

/**
 * Per-import helper of the import dynament processing, created with each ImportProcessingContext and
 * kept for the whole import (one instance per import, not shared between imports); reached through
 * ImportProcessingContext.getProcessorHelper().
 */
public class ProcessorHelper {

    /**
     * Holds no state; each import creates its own instance.
     */
    public ProcessorHelper() {
    }
}
