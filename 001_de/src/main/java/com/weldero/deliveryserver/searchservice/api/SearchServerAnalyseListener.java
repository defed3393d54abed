package com.weldero.deliveryserver.searchservice.api;

import com.weldero.deliveryserver.searchservice.api.query.Hit;

/**
 * Receives the documents of an index while it is analysed.
 */
public interface SearchServerAnalyseListener {

    /**
     * These are the callbacks of one analysis. isStopped lets the listener end it early.
     */
    void begin();

    void handleHit(Hit hit);

    void end();

    void abort(String message);

    /**
     * @return true if the analysis is to stop
     */
    boolean isStopped();
}
