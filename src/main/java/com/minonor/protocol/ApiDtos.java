/*
 * Groups the JSON request and answer bodies that Jackson maps by component name, along with
 * protocol copies of the domain's status and role enums. PatchCampaignRequest leaves its null
 * fields out of the JSON. PatchCharacterRequest instead tracks whether assignedMemberId was set at
 * all, which lets a patch tell "leave as is" apart from "unassign". Code fills it through its
 * Builder, and its own json method decides what is written.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.minonor.domain.User;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Request and answer bodies of MinoNor API v1 that are not domain records. */
public final class ApiDtos {
    private ApiDtos() {
    }

    /**
     * The constant names match the domain's CampaignStatus and MemberRole one to one.
     */
    public enum CampaignStatusDto { ACTIVE, ARCHIVED }

    public enum MemberRoleDto { OWNER, GM, PLAYER }

    public enum OwnerInvitationStatus { PENDING, ACCEPTED }

    public enum CampaignDeletionStatus { PENDING_APPROVAL, SCHEDULED, CANCELLED }

    public record ErrorResponse(String error, String message) {
    }

    public record DevelopmentSessionRequest(UUID userId) {
    }

    public record DevelopmentSessionResponse(String accessToken, User user) {
    }

    public record CreateCampaignRequest(String name, String description, String systemKey,
                                        Map<String, Object> systemData) {
    }

    /** Absent (null) fields leave the campaign's value unchanged and are not sent. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record PatchCampaignRequest(CampaignStatusDto status, String name, String description, String systemKey,
                                       Map<String, Object> systemData) {
    }

    public record AddMemberRequest(UUID userId, MemberRoleDto role) {
    }

    public record AddMemberByHandleRequest(String handle, MemberRoleDto role) {
    }

    public record ChangeMemberRoleRequest(MemberRoleDto role) {
    }

    public record CreateCharacterRequest(String name, String notes, UUID assignedMemberId,
                                         Map<String, Object> systemData) {
    }

    /**
     * Absent fields leave the character unchanged. {@code assignedMemberId} is sent only when the
     * builder set it, and then even as null, which unassigns the character.
     */
    public static final class PatchCharacterRequest {
        /**
         * The three annotated fields let Jackson fill a request when reading; assignedMemberId is
         * set only through assignMember, so the flag follows it.
         */
        @JsonProperty private String name;
        @JsonProperty private String notes;
        @JsonProperty private Map<String, Object> systemData;
        private UUID assignedMemberId;
        /**
         * True once assignMember has run, with an id or with null; false means the field is absent
         * from the JSON.
         */
        private boolean assignsMember;

        private PatchCharacterRequest() {
        }

        public String name() { return name; }
        public String notes() { return notes; }
        public Map<String, Object> systemData() { return systemData; }
        public UUID assignedMemberId() { return assignedMemberId; }
        public boolean assignsMember() { return assignsMember; }

        /**
         * Jackson calls this whenever incoming JSON has the key, even with an explicit null, so a
         * request read back keeps the same distinction.
         */
        @JsonProperty("assignedMemberId")
        private void assignMember(UUID memberId) {
            assignedMemberId = memberId;
            assignsMember = true;
        }

        /**
         * Drops a null name, notes or systemData, but writes assignedMemberId whenever the flag is
         * set. Example: a build with only assignedMemberId(null) gives {"assignedMemberId":null},
         * one with only name("Ana") gives {"name":"Ana"}, and one with nothing set gives {}.
         */
        @JsonValue
        private Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>();
            if (name != null) json.put("name", name);
            if (notes != null) json.put("notes", notes);
            if (systemData != null) json.put("systemData", systemData);
            if (assignsMember) json.put("assignedMemberId", assignedMemberId);
            return json;
        }

        public static final class Builder {
            /**
             * The builder edits this one scratch request; build copies it into a fresh instance,
             * so calling setters later does not change requests already built.
             */
            private final PatchCharacterRequest request = new PatchCharacterRequest();

            public Builder name(String name) { request.name = name; return this; }
            public Builder notes(String notes) { request.notes = notes; return this; }
            public Builder systemData(Map<String, Object> systemData) { request.systemData = systemData; return this; }
            public Builder assignedMemberId(UUID memberId) { request.assignMember(memberId); return this; }

            public PatchCharacterRequest build() {
                PatchCharacterRequest built = new PatchCharacterRequest();
                built.name = request.name;
                built.notes = request.notes;
                built.systemData = request.systemData;
                built.assignedMemberId = request.assignedMemberId;
                built.assignsMember = request.assignsMember;
                return built;
            }
        }
    }

    public record OwnerInvitationRequest(UUID memberId) {
    }

    public record OwnerInvitation(UUID id, UUID campaignId, UUID memberId, OwnerInvitationStatus status) {
    }

    public record SelfDemoteRequest(MemberRoleDto role) {
    }

    public record CampaignDeletion(UUID id, UUID campaignId, CampaignDeletionStatus status, int receivedApprovals,
                                   int requiredApprovals) {
    }

    public record AccountDeletion(Instant purgeAfter) {
    }
}
