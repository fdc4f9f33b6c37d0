package com.minonor.protocol;

import com.minonor.domain.Campaign;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtocolCodecTest {
    private static final String CAMPAIGN = "{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"A\",\"description\":\"d\","
            + "\"systemKey\":\"k\",\"systemData\":{},\"status\":\"ACTIVE\",\"version\":3}";

    private final ProtocolCodec codec = new ProtocolCodec();

    @Test
    void readRefusesUnknownDuplicateTrailingAndNullPrimitive() throws Exception {
        assertEquals(3, codec.read(CAMPAIGN, Campaign.class).version());

        for (String json : new String[] {
                CAMPAIGN.replace("\"version\":3", "\"version\":3,\"extra\":1"),
                CAMPAIGN.replace("{}", "{\"tone\":1,\"tone\":2}"),
                CAMPAIGN + " {}",
                CAMPAIGN.replace("\"version\":3", "\"version\":null")}) {
            assertThrows(ProtocolException.class, () -> codec.read(json, Campaign.class), json);
        }
    }

    @Test
    void serverMessagesAreChosenByType() throws Exception {
        UUID eventId = UUID.randomUUID();
        UUID resourceId = UUID.randomUUID();
        RealtimeMessages.ServerMessage message = codec.readServerMessage("{\"type\":\"resource.invalidated\",\"eventId\":\""
                + eventId + "\",\"resourceType\":\"CHARACTER\",\"resourceId\":\"" + resourceId + "\",\"resourceVersion\":4}");

        assertEquals(new RealtimeMessages.ResourceInvalidated(
                eventId, RealtimeMessages.ResourceType.CHARACTER, resourceId, 4), message);
        assertThrows(ProtocolException.class, () -> codec.readServerMessage("{\"type\":\"resource.deleted\"}"));
    }

    @Test
    void systemDataMustBeAnObject() throws Exception {
        assertEquals(1, codec.readSystemData("{\"level\":1}").get("level").asInt());
        assertThrows(ProtocolException.class, () -> codec.readSystemData("[{\"level\":1}]"));
        assertThrows(ProtocolException.class, () -> codec.readSystemData("3"));
    }

    @Test
    void patchCharacterSendsAssignmentOnlyWhenSetEvenAsNull() throws Exception {
        String untouched = codec.write(new ApiDtos.PatchCharacterRequest.Builder().name("A").build());
        String unassigned = codec.write(new ApiDtos.PatchCharacterRequest.Builder().name("A").assignedMemberId(null).build());

        assertFalse(untouched.contains("assignedMemberId"), untouched);
        assertTrue(unassigned.contains("\"assignedMemberId\":null"), unassigned);
        assertFalse(codec.read(untouched, ApiDtos.PatchCharacterRequest.class).assignsMember());
        ApiDtos.PatchCharacterRequest read = codec.read(unassigned, ApiDtos.PatchCharacterRequest.class);
        assertTrue(read.assignsMember());
        assertNull(read.assignedMemberId());
        assertEquals("A", read.name());
    }
}
