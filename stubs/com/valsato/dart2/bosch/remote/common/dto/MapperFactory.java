/* Stand-in for the shared remote message library: MapperFactory. */
package com.valsato.dart2.bosch.remote.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Point;
import java.awt.Rectangle;

/** Builds the JSON mapper for the messages. */
public final class MapperFactory {

    /** Rectangle and Point travel as their public int fields only. */
    @JsonAutoDetect(fieldVisibility = Visibility.PUBLIC_ONLY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    private abstract static class PublicFieldsOnly {
    }

    private MapperFactory() {
    }

    public static ObjectMapper newMapper() {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .addMixIn(Rectangle.class, PublicFieldsOnly.class)
                .addMixIn(Point.class, PublicFieldsOnly.class);
    }
}
