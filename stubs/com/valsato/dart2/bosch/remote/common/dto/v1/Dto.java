/* Stand-in for the shared remote message library: Dto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Common type of all messages; the JSON names the concrete class. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface Dto {}
