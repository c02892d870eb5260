/*
 * Jackson-mapped holder for a connect response: the JSON keys "properties" and "destinationId"
 * fill the public fields of the same names, while "broadcast" and "groupId" also carry
 * @JsonIgnore.
 */
package com.valsato.rdc.datatransport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Entity carrying response result of connect response.
 */
public class ConnectResponseEntity {

    /**
     * Values stay untyped Objects, so callers must cast each entry.
     */
    @JsonProperty("properties")
    @SuppressWarnings("UnusedDeclaration")
    public Map<String, Object> properties;

    @JsonProperty("destinationId")
    @SuppressWarnings("UnusedDeclaration")
    public String destinationId;

    @JsonProperty("broadcast")
    @JsonIgnore
    @SuppressWarnings("UnusedDeclaration")
    public String broadcast;

    @JsonProperty("groupId")
    @JsonIgnore
    @SuppressWarnings("UnusedDeclaration")
    public String groupId;
}
