/*
 * Typed map-store entry that holds, per locale, the date formats used for guessing dates;
 * DeliveryServerAgent fetches it from DBDataStore by this class.
 */
package com.weldero.deliveryserver.searchservice.base;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Store class as wrapper for MapStore.
 * 
 *
 */
@RevisionInfo(revision="$Revision: 65570 $", name="$Name: 16.0.0.687_201612052302 $")
public class DateGuessDateFormats extends MapStoreEntry<Locale, Collection<SynchronizedSimpleDateFormat>> {

    public DateGuessDateFormats(Map<Locale, Collection<SynchronizedSimpleDateFormat>> data) {
        super(data);
    }
    
    
}
