/*
 * Declares the asynchronous calls the client makes to the server for development sign-in,
 * campaigns, their members and their characters; each returns a future that completes with the
 * decoded server answer or fails. Every call after sign-in takes the AuthSession obtained from
 * createDevelopmentSession or from production sign-in. Every change to an existing campaign,
 * member or character passes the version the caller last read, so the server can compare it with
 * its own.
 */
package com.minonor.client.core;

import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The server-authoritative HTTP calls of the workspace; changes carry the version last seen. */
public interface DurableTransport {
    /**
     * Listing users and creating a development session are the only calls here that send the
     * bootstrap secret instead of a bearer token.
     */
    CompletableFuture<List<User>> listDevelopmentUsers(ServerProfile profile, char[] bootstrapSecret);

    CompletableFuture<AuthSession> createDevelopmentSession(ServerProfile profile, User user, char[] bootstrapSecret);

    CompletableFuture<List<Campaign>> listCampaigns(ServerProfile profile, AuthSession session);

    CompletableFuture<Campaign> getCampaign(ServerProfile profile, AuthSession session, UUID campaignId);

    CompletableFuture<Campaign> createCampaign(ServerProfile profile, AuthSession session,
                                               ApiDtos.CreateCampaignRequest request);

    /**
     * In the JDK implementation the expected version travels as a quoted If-Match value, and a
     * refusal surfaces as a TransportException whose versionConflict() is true for 409
     * version_conflict.
     */
    CompletableFuture<Campaign> updateCampaign(ServerProfile profile, AuthSession session, UUID campaignId,
                                               long expectedVersion, ApiDtos.PatchCampaignRequest request);

    CompletableFuture<List<CampaignMember>> listMembers(ServerProfile profile, AuthSession session, UUID campaignId);

    CompletableFuture<CampaignMember> addMember(ServerProfile profile, AuthSession session, UUID campaignId,
                                                ApiDtos.AddMemberRequest request);

    CompletableFuture<CampaignMember> updateMember(ServerProfile profile, AuthSession session, UUID campaignId,
                                                   UUID memberId, long expectedVersion,
                                                   ApiDtos.ChangeMemberRoleRequest request);

    /**
     * Removal and deletion complete with null on success; like the updates, they send the expected
     * version.
     */
    CompletableFuture<Void> removeMember(ServerProfile profile, AuthSession session, UUID campaignId, UUID memberId,
                                         long expectedVersion);

    CompletableFuture<List<CampaignCharacter>> listCharacters(ServerProfile profile, AuthSession session,
                                                              UUID campaignId);

    CompletableFuture<CampaignCharacter> getCharacter(ServerProfile profile, AuthSession session, UUID campaignId,
                                                      UUID characterId);

    CompletableFuture<CampaignCharacter> createCharacter(ServerProfile profile, AuthSession session, UUID campaignId,
                                                         ApiDtos.CreateCharacterRequest request);

    CompletableFuture<CampaignCharacter> updateCharacter(ServerProfile profile, AuthSession session, UUID campaignId,
                                                         UUID characterId, long expectedVersion,
                                                         ApiDtos.PatchCharacterRequest request);

    CompletableFuture<Void> deleteCharacter(ServerProfile profile, AuthSession session, UUID campaignId,
                                            UUID characterId, long expectedVersion);
}
