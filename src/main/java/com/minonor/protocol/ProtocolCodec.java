/*
 * Wraps one strictly configured Jackson mapper and turns every failure into a checked
 * ProtocolException whose message names the target type. readServerMessage and readSystemData both
 * go through read, and readSystemData adds a check on the parsed shape.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** Strict JSON codec for the API's bodies and realtime messages. */
public final class ProtocolCodec {
    /**
     * Rejects repeated keys, unknown properties, content after the first value and null for
     * primitive fields; for example, {"a":1,"a":2} fails, as does {} followed by more text.
     * java.time values are written as ISO text, not numbers.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** The codec's own strict mapper. */
    public ObjectMapper mapper() {
        // Returns the shared instance itself, so configuring it changes every later read and write
        // of this codec.
        return mapper;
    }

    public String write(Object value) throws ProtocolException {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception error) {
            throw new ProtocolException("Value could not be written as JSON", error);
        }
    }

    public <T> T read(String json, Class<T> type) throws ProtocolException {
        try {
            return mapper.readValue(json, type);
        } catch (Exception error) {
            throw new ProtocolException("JSON is not a valid " + type.getSimpleName(), error);
        }
    }

    public RealtimeMessages.ServerMessage readServerMessage(String json) throws ProtocolException {
        return read(json, RealtimeMessages.ServerMessage.class);
    }

    /** Reads free-form system data, which must be a single JSON object. */
    public ObjectNode readSystemData(String json) throws ProtocolException {
        JsonNode node = read(json, JsonNode.class);
        // Valid JSON that is not an object, such as [], 42 or null, is refused.
        if (!(node instanceof ObjectNode object)) {
            throw new ProtocolException("System data must be a JSON object", null);
        }
        return object;
    }
}
