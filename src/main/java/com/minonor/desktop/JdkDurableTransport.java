/*
 * Implements the workspace, sign-in and governance calls over the JDK HTTP client, exchanging JSON
 * through ProtocolCodec. Each public method composes a request builder from request, then
 * development or authorized for credentials, ifMatch for the expected version and json for a body,
 * and hands it to call. call decodes a 2xx answer and turns any other status into a
 * TransportException through failure. Account export alone bypasses call, so that it can stream
 * its answer.
 */
package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * MinoNor API v1 over the JDK HTTP client: the workspace calls, production sign-in and governance.
 */
public final class JdkDurableTransport implements DurableTransport, ProductionAuth {
    /**
     * Each request waits at most 20 seconds for an answer, besides the 10-second connect timeout
     * set on the client; expiry fails the future with the JDK's timeout IOException, not with a
     * TransportException.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private final HttpClient client;
    private final ProtocolCodec codec;

    public JdkDurableTransport() {
        // The client keeps the default redirect policy, which follows none, so a 3xx answer
        // reaches call and fails through failure.
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        this.codec = new ProtocolCodec();
    }

    @Override
    public CompletableFuture<List<User>> listDevelopmentUsers(ServerProfile profile, char[] bootstrapSecret) {
        // The answer is decoded as an array and wrapped by List.of, which yields an unmodifiable
        // list and fails on a null element.
        return call(development(profile, "/development/users", bootstrapSecret).GET(), User[].class).thenApply(List::of);
    }

    @Override
    public CompletableFuture<AuthSession> createDevelopmentSession(ServerProfile profile, User user,
                                                                   char[] bootstrapSecret) {
        // Only the user id is sent; the returned session pairs the user the server reports with
        // its access token.
        return call(json(development(profile, "/development/sessions", bootstrapSecret), "POST",
                        new ApiDtos.DevelopmentSessionRequest(user.id())), ApiDtos.DevelopmentSessionResponse.class)
                .thenApply(created -> new AuthSession(created.user(), created.accessToken()));
    }

    @Override
    public CompletableFuture<List<Campaign>> listCampaigns(ServerProfile profile, AuthSession session) {
        // Decoded as an array and wrapped by List.of, as with users.
        return call(authorized(profile, session, "/campaigns").GET(), Campaign[].class).thenApply(List::of);
    }

    @Override
    public CompletableFuture<Campaign> getCampaign(ServerProfile profile, AuthSession session, UUID campaignId) {
        return call(authorized(profile, session, campaign(campaignId)).GET(), Campaign.class);
    }

    @Override
    public CompletableFuture<Campaign> createCampaign(ServerProfile profile, AuthSession session,
                                                      ApiDtos.CreateCampaignRequest request) {
        return call(json(authorized(profile, session, "/campaigns"), "POST", request), Campaign.class);
    }

    @Override
    public CompletableFuture<Campaign> updateCampaign(ServerProfile profile, AuthSession session, UUID campaignId,
                                                      long expectedVersion, ApiDtos.PatchCampaignRequest request) {
        // Example: expectedVersion 7 sends If-Match "7"; the PATCH body is the encoded request.
        return call(json(ifMatch(authorized(profile, session, campaign(campaignId)), expectedVersion), "PATCH",
                request), Campaign.class);
    }

    @Override
    public CompletableFuture<List<CampaignMember>> listMembers(ServerProfile profile, AuthSession session,
                                                               UUID campaignId) {
        return call(authorized(profile, session, campaign(campaignId) + "/members").GET(), CampaignMember[].class)
                .thenApply(List::of);
    }

    @Override
    public CompletableFuture<CampaignMember> addMember(ServerProfile profile, AuthSession session, UUID campaignId,
                                                       ApiDtos.AddMemberRequest request) {
        return call(json(authorized(profile, session, campaign(campaignId) + "/members"), "POST", request),
                CampaignMember.class);
    }

    @Override
    public CompletableFuture<CampaignMember> updateMember(ServerProfile profile, AuthSession session, UUID campaignId,
                                                          UUID memberId, long expectedVersion,
                                                          ApiDtos.ChangeMemberRoleRequest request) {
        return call(json(ifMatch(authorized(profile, session, campaign(campaignId) + "/members/" + memberId),
                expectedVersion), "PATCH", request), CampaignMember.class);
    }

    @Override
    public CompletableFuture<Void> removeMember(ServerProfile profile, AuthSession session, UUID campaignId,
                                                UUID memberId, long expectedVersion) {
        // DELETE carries no body, and its answer is discarded because Void.class makes call return
        // null.
        return call(ifMatch(authorized(profile, session, campaign(campaignId) + "/members/" + memberId),
                expectedVersion).DELETE(), Void.class);
    }

    @Override
    public CompletableFuture<List<CampaignCharacter>> listCharacters(ServerProfile profile, AuthSession session,
                                                                     UUID campaignId) {
        return call(authorized(profile, session, campaign(campaignId) + "/characters").GET(),
                CampaignCharacter[].class).thenApply(List::of);
    }

    @Override
    public CompletableFuture<CampaignCharacter> getCharacter(ServerProfile profile, AuthSession session,
                                                             UUID campaignId, UUID characterId) {
        return call(authorized(profile, session, campaign(campaignId) + "/characters/" + characterId).GET(),
                CampaignCharacter.class);
    }

    @Override
    public CompletableFuture<CampaignCharacter> createCharacter(ServerProfile profile, AuthSession session,
                                                                UUID campaignId,
                                                                ApiDtos.CreateCharacterRequest request) {
        return call(json(authorized(profile, session, campaign(campaignId) + "/characters"), "POST", request),
                CampaignCharacter.class);
    }

    @Override
    public CompletableFuture<CampaignCharacter> updateCharacter(ServerProfile profile, AuthSession session,
                                                                UUID campaignId, UUID characterId,
                                                                long expectedVersion,
                                                                ApiDtos.PatchCharacterRequest request) {
        return call(json(ifMatch(authorized(profile, session, campaign(campaignId) + "/characters/" + characterId),
                expectedVersion), "PATCH", request), CampaignCharacter.class);
    }

    @Override
    public CompletableFuture<Void> deleteCharacter(ServerProfile profile, AuthSession session, UUID campaignId,
                                                   UUID characterId, long expectedVersion) {
        return call(ifMatch(authorized(profile, session, campaign(campaignId) + "/characters/" + characterId),
                expectedVersion).DELETE(), Void.class);
    }

    @Override
    public CompletableFuture<Launch> startFlow(ServerProfile profile, FlowRequest request) {
        // Sign-in calls use request without Authorization, since no session exists yet; they
        // decode into the nested records of ProductionAuth.
        return call(json(request(profile, "/auth/flows"), "POST", request), Launch.class);
    }

    @Override
    public CompletableFuture<PollResult> pollFlow(ServerProfile profile, UUID flowId, String pollSecret) {
        // A non-2xx answer here becomes a TransportException, which ProductionAuthCoordinator
        // treats as ending the flow, while an unreachable server or an undecodable body fails with
        // another cause and leaves the flow to poll again.
        return call(json(request(profile, "/auth/flows/" + flowId + "/poll"), "POST", new PollRequest(pollSecret)),
                PollResult.class);
    }

    @Override
    public CompletableFuture<Tokens> refresh(ServerProfile profile, String refreshToken) {
        // The Tokens answer carries the rotated refresh token that the coordinator stores in place
        // of the one sent.
        return call(json(request(profile, "/auth/refresh"), "POST", new RefreshRequest(refreshToken)), Tokens.class);
    }

    @Override
    public CompletableFuture<Void> logout(ServerProfile profile, String refreshToken) {
        // Logout completes with null; the coordinator clears its stored token only after this
        // future succeeds.
        return call(json(request(profile, "/auth/logout"), "POST", new RefreshRequest(refreshToken)), Void.class);
    }

    public CompletableFuture<CampaignMember> addMemberByHandle(ServerProfile profile, AuthSession session,
                                                               UUID campaignId, String handle, MemberRole role) {
        // MemberRole is mapped to MemberRoleDto by constant name, so both enums must keep the same
        // names; an unmatched name throws IllegalArgumentException before any request is sent.
        return call(json(authorized(profile, session, campaign(campaignId) + "/members/by-handle"), "POST",
                new ApiDtos.AddMemberByHandleRequest(handle, ApiDtos.MemberRoleDto.valueOf(role.name()))),
                CampaignMember.class);
    }

    public CompletableFuture<ApiDtos.OwnerInvitation> inviteOwner(ServerProfile profile, AuthSession session,
                                                                  UUID campaignId, UUID memberId) {
        return call(json(authorized(profile, session, campaign(campaignId) + "/owner-invitations"), "POST",
                new ApiDtos.OwnerInvitationRequest(memberId)), ApiDtos.OwnerInvitation.class);
    }

    public CompletableFuture<CampaignMember> acceptOwnerInvitation(ServerProfile profile, AuthSession session,
                                                                   UUID campaignId, UUID invitationId) {
        // Accepting takes no body, so no Content-Type is set; the invitation id is part of the
        // path.
        return call(authorized(profile, session, campaign(campaignId) + "/owner-invitations/" + invitationId
                + "/accept").POST(HttpRequest.BodyPublishers.noBody()), CampaignMember.class);
    }

    public CompletableFuture<CampaignMember> selfDemoteOwner(ServerProfile profile, AuthSession session,
                                                             UUID campaignId, long expectedVersion, MemberRole role) {
        // Unlike the other POSTs, self-demotion sends the expected version in If-Match, as the
        // updates do.
        return call(json(ifMatch(authorized(profile, session, campaign(campaignId) + "/members/self-demote"),
                expectedVersion), "POST", new ApiDtos.SelfDemoteRequest(ApiDtos.MemberRoleDto.valueOf(role.name()))),
                CampaignMember.class);
    }

    public CompletableFuture<ApiDtos.CampaignDeletion> requestCampaignDeletion(ServerProfile profile,
                                                                               AuthSession session, UUID campaignId) {
        return call(authorized(profile, session, campaign(campaignId) + "/deletion-requests")
                .POST(HttpRequest.BodyPublishers.noBody()), ApiDtos.CampaignDeletion.class);
    }

    public CompletableFuture<ApiDtos.CampaignDeletion> approveCampaignDeletion(ServerProfile profile,
                                                                               AuthSession session, UUID campaignId,
                                                                               UUID requestId) {
        // Approve and cancel differ only in the path suffix that changeDeletion appends.
        return changeDeletion(profile, session, campaignId, requestId, "/approve");
    }

    public CompletableFuture<ApiDtos.CampaignDeletion> cancelCampaignDeletion(ServerProfile profile,
                                                                              AuthSession session, UUID campaignId,
                                                                              UUID requestId) {
        return changeDeletion(profile, session, campaignId, requestId, "/cancel");
    }

    private CompletableFuture<ApiDtos.CampaignDeletion> changeDeletion(ServerProfile profile, AuthSession session,
                                                                       UUID campaignId, UUID requestId, String action) {
        // Example: action "/cancel" posts an empty body to
        // /campaigns/{campaignId}/deletion-requests/{requestId}/cancel.
        return call(authorized(profile, session, campaign(campaignId) + "/deletion-requests/" + requestId + action)
                .POST(HttpRequest.BodyPublishers.noBody()), ApiDtos.CampaignDeletion.class);
    }

    /** Streams the export document into {@code output}; the caller closes it. */
    public CompletableFuture<Void> exportAccount(ServerProfile profile, AuthSession session, OutputStream output) {
        // The body is taken as a stream, so the export is copied to output piece by piece; the
        // copy runs inside the completion stage and blocks the thread that completes it.
        return client.sendAsync(authorized(profile, session, "/account/export").GET().build(),
                HttpResponse.BodyHandlers.ofInputStream()).thenApply(response -> {
                    try (InputStream body = response.body()) {
                        // On a non-2xx status the whole body is read as UTF-8 text so that failure
                        // can parse the server's error document.
                        if (response.statusCode() / 100 != 2) {
                            throw failure(response, new String(body.readAllBytes(), StandardCharsets.UTF_8));
                        }
                        body.transferTo(output);
                        return null;
                    } catch (IOException error) {
                        // Read and write errors, including those of output, fail the future as
                        // UncheckedIOException; the try closes the response stream either way, but
                        // output stays open.
                        throw new UncheckedIOException(error);
                    }
                });
    }

    public CompletableFuture<ApiDtos.AccountDeletion> requestAccountDeletion(ServerProfile profile,
                                                                             AuthSession session) {
        return call(authorized(profile, session, "/account/deletion").POST(HttpRequest.BodyPublishers.noBody()),
                ApiDtos.AccountDeletion.class);
    }

    /**
     * Every campaign-scoped path starts here: /campaigns/ followed by the UUID's canonical text.
     */
    private static String campaign(UUID campaignId) {
        return "/campaigns/" + campaignId;
    }

    private static HttpRequest.Builder request(ServerProfile profile, String path) {
        // Resolves the path through the profile and asks for JSON; callers add credentials,
        // version and body.
        return HttpRequest.newBuilder(profile.api(path)).timeout(TIMEOUT).header("Accept", "application/json");
    }

    private static HttpRequest.Builder development(ServerProfile profile, String path, char[] bootstrapSecret) {
        // The development secret is copied into a String for the header value; the caller's char
        // array is not modified.
        return request(profile, path).header("X-Development-Secret", new String(bootstrapSecret));
    }

    private static HttpRequest.Builder authorized(ServerProfile profile, AuthSession session, String path) {
        // The session's token is sent unchanged as a Bearer credential on every workspace and
        // governance call.
        return request(profile, path).header("Authorization", "Bearer " + session.bearerToken());
    }

    private static HttpRequest.Builder ifMatch(HttpRequest.Builder request, long expectedVersion) {
        // The version is quoted like an entity tag: 12 becomes "12".
        return request.header("If-Match", "\"" + expectedVersion + "\"");
    }

    /**
     * The body is encoded before the request is built, so an encoding failure throws
     * IllegalArgumentException right away instead of failing the returned future.
     */
    private HttpRequest.Builder json(HttpRequest.Builder request, String method, Object body) {
        try {
            return request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(codec.write(body), StandardCharsets.UTF_8));
        } catch (ProtocolException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    /** Sends the request; a 2xx body is read as {@code type} (nothing for Void), else it fails. */
    private <T> CompletableFuture<T> call(HttpRequest.Builder request, Class<T> type) {
        // The whole body is read as a UTF-8 string, since both the success decode and the error
        // parse need it.
        return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // Integer division keeps exactly 200 to 299: 204 gives 2 and passes, 404 gives
                    // 4 and fails. Thrown inside thenApply, the TransportException reaches callers
                    // wrapped in a CompletionException.
                    if (response.statusCode() / 100 != 2) throw failure(response, response.body());
                    // For Void any body is ignored and the future completes with null.
                    if (type == Void.class) return null;
                    try {
                        return codec.read(response.body(), type);
                    } catch (ProtocolException error) {
                        // A 2xx body that cannot be decoded fails with the ProtocolException as
                        // cause, not with a TransportException.
                        throw new CompletionException(error);
                    }
                });
    }

    private TransportException failure(HttpResponse<?> response, String body) {
        // The request id is optional; without the header it stays null.
        String requestId = response.headers().firstValue("X-Request-Id").orElse(null);
        try {
            // The server's error code and message are used when the body parses as an
            // ErrorResponse.
            ApiDtos.ErrorResponse error = codec.read(body, ApiDtos.ErrorResponse.class);
            return new TransportException(response.statusCode(), error.error(), error.message(), requestId);
        } catch (ProtocolException unreadable) {
            // Any body that does not parse, such as an HTML error page, falls back to code
            // http_error; for example status 502 yields the message "Server answered HTTP 502 (502
            // http_error)".
            return new TransportException(response.statusCode(), "http_error",
                    "Server answered HTTP " + response.statusCode(), requestId);
        }
    }
}
