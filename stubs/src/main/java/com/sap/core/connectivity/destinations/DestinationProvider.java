// Stand-in for the connectivity runtime's provider of the destinations of one type.
package com.sap.core.connectivity.destinations;

import com.sap.core.connectivity.destinations.validation.DestinationValidation;

public interface DestinationProvider {

    DestinationValidation.DestinationType getDestinationType();
}
