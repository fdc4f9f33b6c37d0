// A stand-in for the MinoNor API v1 server (and for the Antimatter Zone sign-in page), for development and tests
// only. It keeps everything in memory and is not the real service: no persistence, no real identity provider.
package com.minonor.stubs;

import com.minonor.client.core.ProductionAuth;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.CampaignStatus;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.core.protocol.version13.Hybi13Handshake;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import static com.minonor.domain.MemberRole.GM;
import static com.minonor.domain.MemberRole.OWNER;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.CANCELLED;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.PENDING_APPROVAL;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.SCHEDULED;
import static com.minonor.protocol.RealtimeMessages.ResourceType.CAMPAIGN;
import static com.minonor.protocol.RealtimeMessages.ResourceType.CHARACTER;
import static com.minonor.protocol.RealtimeMessages.ResourceType.MEMBER;
import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory MinoNor API v1 under {@code /api/v1}, its realtime WebSocket and the sign-in page. */
public final class StandInServer {
    private static final String API = "/api/v1";
    private static final AttachmentKey<Connection> JOINING = AttachmentKey.create(Connection.class);
    private static final Duration MFA_WINDOW = Duration.ofMinutes(10);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object lock = new Object();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final String bootstrapSecret;
    private final Map<UUID, Account> users = new LinkedHashMap<>();
    private final Map<UUID, HostedCampaign> campaigns = new LinkedHashMap<>();
    private final Map<UUID, Flow> flows = new HashMap<>();
    private final Set<UUID> deletionPending = new HashSet<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, Refresh> refreshTokens = new HashMap<>();
    private final WebSocketProtocolHandshakeHandler webSocket;
    private Undertow undertow;
    private int port;

    private record Account(User user, String handle) {
    }

    /**
     * One campaign with its members, characters, invitations, deletion requests and live
     * connections.
     */
    private static final class HostedCampaign {
        Campaign campaign;
        final Map<UUID, CampaignMember> members = new LinkedHashMap<>();
        final Map<UUID, CampaignCharacter> characters = new LinkedHashMap<>();
        final Map<UUID, ApiDtos.OwnerInvitation> invitations = new HashMap<>();
        final Map<UUID, Deletion> deletions = new HashMap<>();
        final List<Connection> connections = new ArrayList<>();

        CampaignMember memberOf(UUID userId) {
            return members.values().stream().filter(member -> member.userId().equals(userId)).findFirst().orElse(null);
        }

        long owners() {
            return members.values().stream().filter(member -> member.role() == OWNER).count();
        }
    }

    private static final class Deletion {
        final UUID id = UUID.randomUUID();
        ApiDtos.CampaignDeletionStatus status = PENDING_APPROVAL;
        final Set<UUID> approvers = new HashSet<>();
    }

    /** A sign-in flow; {@code approvedUser} is set once the sign-in page approved it. */
    private record Flow(ProductionAuth.FlowRequest request, UUID approvedUser) {
    }

    /**
     * An access token: its user, its session family (null for development sessions) and its MFA
     * deadline.
     */
    private record Access(UUID userId, UUID family, Instant mfaUntil) {
    }

    private record Refresh(UUID userId, UUID family) {
    }

    /**
     * A realtime connection; before the upgrade it is attached to the exchange without its channel.
     */
    private record Connection(UUID id, UUID campaignId, UUID userId, String token, WebSocketChannel channel) {
    }

    private record RequestContext(Access who, HostedCampaign hosted, CampaignMember me) {
    }

    private record Reply(int status, Object body) {
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private StandInServer(String bootstrapSecret, List<String> identities) {
        this.bootstrapSecret = bootstrapSecret;
        for (String name : identities) account(name);
        webSocket = new WebSocketProtocolHandshakeHandler(
                List.of(new Hybi13Handshake(Set.of("minonor.realtime.v1"), false)), this::onConnect,
                exchange -> error(exchange, new Fail(400, "bad_request", "This path needs a WebSocket upgrade")));
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 picks a free port. Each identity becomes a
     * development user.
     */
    public static StandInServer start(int port, String bootstrapSecret, List<String> identities) {
        StandInServer server = new StandInServer(bootstrapSecret, identities);
        server.undertow = Undertow.builder().addHttpListener(port, "127.0.0.1").setHandler(server::handle).build();
        server.undertow.start();
        server.port = ((InetSocketAddress) server.undertow.getListenerInfo().get(0).getAddress()).getPort();
        return server;
    }

    public int port() {
        return port;
    }

    public URI baseUri() {
        return URI.create("http://127.0.0.1:" + port);
    }

    public void close() {
        undertow.stop();
    }

    /**
     * Arguments: {@code <port> <bootstrapSecret> <identity>...}; runs until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
        System.out.println("MinoNor stand-in listening on " + server.baseUri());
        Thread.currentThread().join();
    }

    private void handle(HttpServerExchange exchange) throws Exception {
        exchange.getResponseHeaders().put(new HttpString("X-Request-Id"), UUID.randomUUID().toString());
        String path = exchange.getRequestPath();
        boolean get = "GET".equals(exchange.getRequestMethod().toString());
        if (get && path.equals("/stand-in/authorize")) {
            authorize(exchange);
        } else if (get && path.matches(API + "/campaigns/[^/]+/realtime")) {
            realtime(exchange, path.split("/")[4]);
        } else if (path.startsWith(API + "/")) {
            exchange.getRequestReceiver().receiveFullString(this::respond, UTF_8);
        } else {
            error(exchange, notFound("No such page"));
        }
    }

    private void respond(HttpServerExchange exchange, String body) {
        try {
            Reply reply;
            synchronized (lock) {
                reply = route(exchange, body);
            }
            send(exchange, reply.status(), reply.body());
        } catch (Fail fail) {
            error(exchange, fail);
        } catch (RuntimeException bug) {
            error(exchange, new Fail(500, "internal_error", "The stand-in failed: " + bug));
        }
    }

    private void send(HttpServerExchange exchange, int status, Object body) {
        exchange.setStatusCode(status);
        if (body == null) {
            exchange.endExchange();
            return;
        }
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        exchange.getResponseSender().send(write(body), UTF_8);
    }

    private void error(HttpServerExchange exchange, Fail fail) {
        send(exchange, fail.status, new ApiDtos.ErrorResponse(fail.code, fail.getMessage()));
    }

    private String write(Object value) {
        try {
            return codec.write(value);
        } catch (ProtocolException error) {
            throw new IllegalStateException(error);
        }
    }

    private <T> T read(String body, Class<T> type) {
        try {
            T value = codec.read(body, type);
            if (value != null) return value;
        } catch (ProtocolException ignored) {
            // answered below
        }
        throw new Fail(400, "bad_request", "Body is not a valid " + type.getSimpleName());
    }

    private static Fail notFound(String message) {
        return new Fail(404, "not_found", message);
    }

    private static Fail conflict(String code, String message) {
        return new Fail(409, code, message);
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply created(Object body) {
        return new Reply(201, body);
    }

    /** Dispatches on the method and the path with every UUID segment turned into {@code *}. */
    private Reply route(HttpServerExchange exchange, String body) {
        List<UUID> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(exchange.getRequestMethod().toString()).append(' ');
        for (String segment : exchange.getRequestPath().substring(API.length()).split("/")) {
            if (segment.isEmpty()) continue;
            UUID id = uuid(segment);
            if (id != null) ids.add(id);
            key.append('/').append(id != null ? "*" : segment);
        }
        return switch (key.toString()) {
            case "GET /development/users" -> ok(developmentUsers(exchange));
            case "POST /development/sessions" -> developmentSession(exchange, body);
            case "POST /auth/flows" -> startFlow(body);
            case "POST /auth/flows/*/poll" -> poll(ids.get(0), body);
            case "POST /auth/refresh" -> refresh(body);
            case "POST /auth/logout" -> logout(body);
            case "GET /campaigns" -> ok(listCampaigns(exchange));
            case "POST /campaigns" -> createCampaign(exchange, body);
            case "GET /campaigns/*" -> ok(context(exchange, ids, false, false).hosted().campaign);
            case "PATCH /campaigns/*" -> patchCampaign(exchange, ids, body);
            case "GET /campaigns/*/members" ->
                    ok(List.copyOf(context(exchange, ids, false, false).hosted().members.values()));
            case "POST /campaigns/*/members" -> addMember(exchange, ids, body, false);
            case "POST /campaigns/*/members/by-handle" -> addMember(exchange, ids, body, true);
            case "POST /campaigns/*/members/self-demote" -> selfDemote(exchange, ids, body);
            case "PATCH /campaigns/*/members/*" -> changeRole(exchange, ids, body);
            case "DELETE /campaigns/*/members/*" -> removeMember(exchange, ids);
            case "GET /campaigns/*/characters" -> ok(context(exchange, ids, false, false).hosted().characters.values()
                    .stream().filter(character -> character.deletedAt() == null).toList());
            case "POST /campaigns/*/characters" -> createCharacter(exchange, ids, body);
            case "GET /campaigns/*/characters/*" -> ok(character(context(exchange, ids, false, false), ids.get(1)));
            case "PATCH /campaigns/*/characters/*" -> patchCharacter(exchange, ids, body);
            case "DELETE /campaigns/*/characters/*" -> deleteCharacter(exchange, ids);
            case "POST /campaigns/*/owner-invitations" -> inviteOwner(exchange, ids, body);
            case "POST /campaigns/*/owner-invitations/*/accept" -> acceptOwner(exchange, ids);
            case "POST /campaigns/*/deletion-requests" -> requestDeletion(exchange, ids);
            case "POST /campaigns/*/deletion-requests/*/approve" -> changeDeletion(exchange, ids, true);
            case "POST /campaigns/*/deletion-requests/*/cancel" -> changeDeletion(exchange, ids, false);
            case "GET /account/export" -> ok(export(exchange));
            case "POST /account/deletion" -> deleteAccount(exchange);
            default -> throw notFound("No such API call: " + key);
        };
    }

    private Access auth(HttpServerExchange exchange, boolean mfa) {
        String header = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        Access access = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (access == null) {
            throw new Fail(401, "unauthorized", "The bearer token is missing or not valid");
        }
        if (mfa && (access.mfaUntil() == null || Instant.now().isAfter(access.mfaUntil()))) {
            throw new Fail(403, "mfa_required", "This needs a recent multi-factor sign-in");
        }
        return access;
    }

    /**
     * Checks in order: 401 (and MFA), 404 campaign, 403 membership and role, 409 read-only for a
     * change.
     */
    private RequestContext context(HttpServerExchange exchange, List<UUID> ids, boolean change, boolean mfa,
                                   MemberRole... roles) {
        Access who = auth(exchange, mfa);
        HostedCampaign hosted = campaigns.get(ids.get(0));
        if (hosted == null) throw notFound("No such campaign");
        CampaignMember me = hosted.memberOf(who.userId());
        if (me == null) throw new Fail(403, "forbidden", "You are not a member of this campaign");
        if (roles.length > 0 && !List.of(roles).contains(me.role())) {
            throw new Fail(403, "forbidden", "Your role in this campaign may not do this");
        }
        if (change && hosted.campaign.status() == CampaignStatus.ARCHIVED) {
            throw conflict("campaign_read_only", "The campaign is archived and read-only");
        }
        return new RequestContext(who, hosted, me);
    }

    private static void ifMatch(HttpServerExchange exchange, long version) {
        if (!("\"" + version + "\"").equals(exchange.getRequestHeaders().getFirst(Headers.IF_MATCH))) {
            throw conflict("version_conflict", "The current version is " + version);
        }
    }

    private static CampaignMember member(RequestContext context, UUID memberId) {
        CampaignMember member = context.hosted().members.get(memberId);
        if (member == null) throw notFound("No such member");
        return member;
    }

    private static CampaignCharacter character(RequestContext context, UUID characterId) {
        CampaignCharacter character = context.hosted().characters.get(characterId);
        if (character == null || character.deletedAt() != null) throw notFound("No such character");
        return character;
    }

    private static MemberRole grantable(ApiDtos.MemberRoleDto role) {
        if (role == null || role == ApiDtos.MemberRoleDto.OWNER) {
            throw new Fail(400, "bad_request", "The role must be GM or PLAYER");
        }
        return MemberRole.valueOf(role.name());
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String issueAccess(UUID userId, UUID family, boolean mfa) {
        String token = token();
        accessTokens.put(token, new Access(userId, family, mfa ? Instant.now().plus(MFA_WINDOW) : null));
        return token;
    }

    private Account byHandle(String handle) {
        return users.values().stream().filter(account -> account.handle().equals(handle)).findFirst().orElse(null);
    }

    /** The user with that handle, created on first use. */
    private Account account(String handle) {
        Account account = or(byHandle(handle), new Account(new User(UUID.randomUUID(), handle), handle));
        users.putIfAbsent(account.user().id(), account);
        return account;
    }

    private void developmentSecret(HttpServerExchange exchange) {
        String secret = exchange.getRequestHeaders().getFirst("X-Development-Secret");
        if (!bootstrapSecret.equals(secret)) {
            throw new Fail(401, "unauthorized", "Development secret is not valid");
        }
    }

    private List<User> developmentUsers(HttpServerExchange exchange) {
        developmentSecret(exchange);
        return users.values().stream().map(Account::user).toList();
    }

    private Reply developmentSession(HttpServerExchange exchange, String body) {
        developmentSecret(exchange);
        UUID userId = read(body, ApiDtos.DevelopmentSessionRequest.class).userId();
        Account account = users.get(userId);
        if (account == null) throw notFound("No such development user");
        if (deletionPending.contains(userId)) throw conflict("account_deletion_pending", "Account is being deleted");
        return created(new ApiDtos.DevelopmentSessionResponse(issueAccess(userId, null, false), account.user()));
    }

    private Reply startFlow(String body) {
        ProductionAuth.FlowRequest request = read(body, ProductionAuth.FlowRequest.class);
        UUID flowId = UUID.randomUUID();
        flows.put(flowId, new Flow(request, null));
        return created(new ProductionAuth.Launch(flowId, URI.create(baseUri() + "/stand-in/authorize?flow=" + flowId)));
    }

    private void authorize(HttpServerExchange exchange) {
        Deque<String> flowParam = exchange.getQueryParameters().get("flow");
        Deque<String> handleParam = exchange.getQueryParameters().get("handle");
        String handle = handleParam == null || handleParam.peek().isBlank() ? "stand-in-user" : handleParam.peek();
        synchronized (lock) {
            UUID flowId = flowParam == null ? null : uuid(flowParam.peek());
            Flow flow = flows.get(flowId);
            if (flow == null) {
                error(exchange, notFound("No such sign-in flow"));
                return;
            }
            flows.put(flowId, new Flow(flow.request(), account(handle).user().id()));
        }
        exchange.getResponseSender().send("Antimatter Zone stand-in: sign-in approved for " + handle + ".\n", UTF_8);
    }

    private Reply poll(UUID flowId, String body) {
        ProductionAuth.PollRequest request = read(body, ProductionAuth.PollRequest.class);
        Flow flow = flows.get(flowId);
        if (flow == null) throw notFound("No such sign-in flow; a completed flow is gone");
        if (!flow.request().pollSecret().equals(request.pollSecret())) {
            throw new Fail(403, "forbidden", "The poll secret does not match this flow");
        }
        if (flow.approvedUser() == null) return ok(Map.of("state", ProductionAuth.PollState.PENDING));
        flows.remove(flowId);
        UUID userId = flow.approvedUser();
        boolean cancelsDeletion = flow.request().purpose() == ProductionAuth.Purpose.CANCEL_ACCOUNT_DELETION;
        if (!cancelsDeletion && deletionPending.contains(userId)) {
            throw conflict("account_deletion_pending", "Account is being deleted");
        }
        if (cancelsDeletion) deletionPending.remove(userId);
        UUID family = UUID.randomUUID();
        String refresh = token();
        refreshTokens.put(refresh, new Refresh(userId, family));
        String access = issueAccess(userId, family,
                cancelsDeletion || flow.request().assurance() == ProductionAuth.Assurance.MFA);
        return ok(new ProductionAuth.PollResult(ProductionAuth.PollState.COMPLETE, access, refresh,
                users.get(userId).user()));
    }

    private Reply refresh(String body) {
        String old = read(body, ProductionAuth.RefreshRequest.class).refreshToken();
        Refresh spent = refreshTokens.remove(old);
        if (spent == null) {
            throw new Fail(401, "unauthorized", "The refresh token is not valid or was already used");
        }
        String refresh = token();
        refreshTokens.put(refresh, spent);
        return ok(new ProductionAuth.Tokens(issueAccess(spent.userId(), spent.family(), false), refresh,
                users.get(spent.userId()).user()));
    }

    private Reply logout(String body) {
        String token = read(body, ProductionAuth.RefreshRequest.class).refreshToken();
        Refresh refresh = refreshTokens.remove(token);
        if (refresh != null) revoke(access -> refresh.family().equals(access.family()), other -> false);
        return new Reply(204, null);
    }

    /** Revokes matching tokens and closes the realtime connections of revoked ones with 4401. */
    private void revoke(Predicate<Access> access, Predicate<Refresh> refresh) {
        accessTokens.values().removeIf(access);
        refreshTokens.values().removeIf(refresh);
        for (HostedCampaign hosted : campaigns.values()) {
            kick(hosted, connection -> !accessTokens.containsKey(connection.token()), 4401, "Session revoked");
        }
    }

    private List<Campaign> listCampaigns(HttpServerExchange exchange) {
        UUID userId = auth(exchange, false).userId();
        List<Campaign> list = new ArrayList<>();
        for (HostedCampaign hosted : campaigns.values()) {
            if (hosted.memberOf(userId) != null) list.add(0, hosted.campaign);
        }
        return list;
    }

    private Reply createCampaign(HttpServerExchange exchange, String body) {
        Access who = auth(exchange, false);
        ApiDtos.CreateCampaignRequest request = read(body, ApiDtos.CreateCampaignRequest.class);
        Campaign campaign = new Campaign(UUID.randomUUID(), request.name(), or(request.description(), ""),
                request.systemKey(), or(request.systemData(), Map.of()), CampaignStatus.ACTIVE, 1);
        HostedCampaign hosted = new HostedCampaign();
        hosted.campaign = campaign;
        CampaignMember owner = new CampaignMember(UUID.randomUUID(), who.userId(),
                users.get(who.userId()).user().displayName(), OWNER, 1);
        hosted.members.put(owner.id(), owner);
        campaigns.put(campaign.id(), hosted);
        return created(campaign);
    }

    private Reply patchCampaign(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, false, OWNER, GM);
        Campaign old = context.hosted().campaign;
        ifMatch(exchange, old.version());
        ApiDtos.PatchCampaignRequest patch = read(body, ApiDtos.PatchCampaignRequest.class);
        Campaign campaign = new Campaign(old.id(), or(patch.name(), old.name()),
                or(patch.description(), old.description()),
                or(patch.systemKey(), old.systemKey()), or(patch.systemData(), old.systemData()),
                patch.status() != null ? CampaignStatus.valueOf(patch.status().name()) : old.status(),
                old.version() + 1);
        context.hosted().campaign = campaign;
        invalidate(context.hosted(), CAMPAIGN, campaign.id(), campaign.version());
        return ok(campaign);
    }

    private Reply addMember(HttpServerExchange exchange, List<UUID> ids, String body, boolean byHandle) {
        RequestContext context = context(exchange, ids, true, false, OWNER);
        Account account;
        MemberRole granted;
        if (byHandle) {
            ApiDtos.AddMemberByHandleRequest request = read(body, ApiDtos.AddMemberByHandleRequest.class);
            granted = grantable(request.role());
            account = byHandle(request.handle());
        } else {
            ApiDtos.AddMemberRequest request = read(body, ApiDtos.AddMemberRequest.class);
            granted = grantable(request.role());
            account = users.get(request.userId());
        }
        if (account == null) throw notFound("No such user");
        if (context.hosted().memberOf(account.user().id()) != null) {
            throw conflict("already_member", account.user().displayName() + " is already a member");
        }
        return created(putMember(context, new CampaignMember(UUID.randomUUID(), account.user().id(),
                account.user().displayName(), granted, 1)));
    }

    private CampaignMember putMember(RequestContext context, CampaignMember member) {
        context.hosted().members.put(member.id(), member);
        invalidate(context.hosted(), MEMBER, member.id(), member.version());
        return member;
    }

    private static CampaignMember withRole(CampaignMember member, MemberRole role) {
        return new CampaignMember(member.id(), member.userId(), member.displayName(), role, member.version() + 1);
    }

    private Reply changeRole(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, false, OWNER);
        CampaignMember member = member(context, ids.get(1));
        ifMatch(exchange, member.version());
        MemberRole role = grantable(read(body, ApiDtos.ChangeMemberRoleRequest.class).role());
        if (member.role() == OWNER) throw conflict("owner_protected", "An owner is not changed here");
        return ok(putMember(context, withRole(member, role)));
    }

    private Reply removeMember(HttpServerExchange exchange, List<UUID> ids) {
        RequestContext context = context(exchange, ids, true, false, OWNER);
        HostedCampaign hosted = context.hosted();
        CampaignMember member = member(context, ids.get(1));
        ifMatch(exchange, member.version());
        if (member.role() == OWNER) throw conflict("owner_protected", "An owner is never removed");
        hosted.members.remove(member.id());
        hosted.invitations.values().removeIf(invitation -> invitation.memberId().equals(member.id()));
        kick(hosted, connection -> connection.userId().equals(member.userId()), 4403, "Removed from the campaign");
        invalidate(hosted, MEMBER, member.id(), member.version() + 1);
        Instant now = Instant.now();
        for (CampaignCharacter character : List.copyOf(hosted.characters.values())) {
            if (character.deletedAt() == null && member.id().equals(character.assignedMemberId())) {
                putCharacter(hosted, new CampaignCharacter(character.id(), character.campaignId(), null,
                        character.name(), character.notes(), character.systemData(), character.version() + 1,
                        character.createdAt(), now, null));
            }
        }
        return new Reply(204, null);
    }

    private Reply selfDemote(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, true, OWNER);
        ifMatch(exchange, context.me().version());
        MemberRole role = grantable(read(body, ApiDtos.SelfDemoteRequest.class).role());
        if (context.hosted().owners() < 2) throw conflict("last_owner", "Another owner must remain");
        return ok(putMember(context, withRole(context.me(), role)));
    }

    private Reply inviteOwner(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, true, OWNER);
        UUID memberId = read(body, ApiDtos.OwnerInvitationRequest.class).memberId();
        member(context, memberId);
        ApiDtos.OwnerInvitation invitation = new ApiDtos.OwnerInvitation(UUID.randomUUID(),
                context.hosted().campaign.id(), memberId, ApiDtos.OwnerInvitationStatus.PENDING);
        context.hosted().invitations.put(invitation.id(), invitation);
        return created(invitation);
    }

    private Reply acceptOwner(HttpServerExchange exchange, List<UUID> ids) {
        RequestContext context = context(exchange, ids, true, true);
        ApiDtos.OwnerInvitation invitation = context.hosted().invitations.get(ids.get(1));
        if (invitation == null || invitation.status() != ApiDtos.OwnerInvitationStatus.PENDING) {
            throw notFound("No such pending owner invitation");
        }
        if (!invitation.memberId().equals(context.me().id())) {
            throw new Fail(403, "forbidden", "Only the invited member can accept this invitation");
        }
        context.hosted().invitations.put(invitation.id(), new ApiDtos.OwnerInvitation(invitation.id(),
                invitation.campaignId(), invitation.memberId(), ApiDtos.OwnerInvitationStatus.ACCEPTED));
        return ok(putMember(context, withRole(context.me(), OWNER)));
    }

    /** Allowed on an archived campaign: deletion requests change no versioned resource. */
    private Reply requestDeletion(HttpServerExchange exchange, List<UUID> ids) {
        RequestContext context = context(exchange, ids, false, true, OWNER);
        if (context.hosted().campaign.status() != CampaignStatus.ARCHIVED) {
            throw conflict("not_archived", "Archive the campaign first");
        }
        Deletion deletion = new Deletion();
        deletion.approvers.add(context.who().userId());
        context.hosted().deletions.put(deletion.id, deletion);
        return created(deletionView(context.hosted(), deletion));
    }

    private Reply changeDeletion(HttpServerExchange exchange, List<UUID> ids, boolean approve) {
        RequestContext context = context(exchange, ids, false, true, OWNER);
        Deletion deletion = context.hosted().deletions.get(ids.get(1));
        if (deletion == null) throw notFound("No such deletion request");
        if (!approve) deletion.status = CANCELLED;
        else if (deletion.status == PENDING_APPROVAL) deletion.approvers.add(context.who().userId());
        return ok(deletionView(context.hosted(), deletion));
    }

    /** Approvals of current owners against the owner count; all approved means SCHEDULED. */
    private static ApiDtos.CampaignDeletion deletionView(HostedCampaign hosted, Deletion deletion) {
        int required = (int) hosted.owners();
        int received = (int) hosted.members.values().stream()
                .filter(member -> member.role() == OWNER && deletion.approvers.contains(member.userId())).count();
        if (deletion.status == PENDING_APPROVAL && received >= required) {
            deletion.status = SCHEDULED;
        }
        return new ApiDtos.CampaignDeletion(deletion.id, hosted.campaign.id(), deletion.status, received, required);
    }

    private Reply createCharacter(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, false);
        ApiDtos.CreateCharacterRequest request = read(body, ApiDtos.CreateCharacterRequest.class);
        assignable(context, request.assignedMemberId());
        Instant now = Instant.now();
        return created(putCharacter(context.hosted(), new CampaignCharacter(UUID.randomUUID(),
                context.hosted().campaign.id(), request.assignedMemberId(), request.name(), or(request.notes(), ""),
                or(request.systemData(), Map.of()), 1, now, now, null)));
    }

    private static void assignable(RequestContext context, UUID memberId) {
        if (memberId != null && !context.hosted().members.containsKey(memberId)) {
            throw conflict("unknown_member", "No such member in this campaign");
        }
    }

    private CampaignCharacter putCharacter(HostedCampaign hosted, CampaignCharacter character) {
        hosted.characters.put(character.id(), character);
        invalidate(hosted, CHARACTER, character.id(), character.version());
        return character;
    }

    private Reply patchCharacter(HttpServerExchange exchange, List<UUID> ids, String body) {
        RequestContext context = context(exchange, ids, true, false);
        CampaignCharacter old = character(context, ids.get(1));
        ifMatch(exchange, old.version());
        ApiDtos.PatchCharacterRequest patch = read(body, ApiDtos.PatchCharacterRequest.class);
        if (patch.assignsMember()) assignable(context, patch.assignedMemberId());
        return ok(putCharacter(context.hosted(), new CampaignCharacter(old.id(), old.campaignId(),
                patch.assignsMember() ? patch.assignedMemberId() : old.assignedMemberId(), or(patch.name(), old.name()),
                or(patch.notes(), old.notes()), or(patch.systemData(), old.systemData()), old.version() + 1,
                old.createdAt(), Instant.now(), null)));
    }

    private Reply deleteCharacter(HttpServerExchange exchange, List<UUID> ids) {
        RequestContext context = context(exchange, ids, true, false);
        CampaignCharacter old = character(context, ids.get(1));
        ifMatch(exchange, old.version());
        Instant now = Instant.now();
        putCharacter(context.hosted(), new CampaignCharacter(old.id(), old.campaignId(), old.assignedMemberId(),
                old.name(), old.notes(), old.systemData(), old.version() + 1, old.createdAt(), now, now));
        return new Reply(204, null);
    }

    private Map<String, Object> export(HttpServerExchange exchange) {
        Account account = users.get(auth(exchange, false).userId());
        List<Map<String, Object>> memberships = new ArrayList<>();
        List<Campaign> list = new ArrayList<>();
        List<CampaignCharacter> characters = new ArrayList<>();
        for (HostedCampaign hosted : campaigns.values()) {
            CampaignMember me = hosted.memberOf(account.user().id());
            if (me == null) continue;
            memberships.add(Map.of("campaignId", hosted.campaign.id(), "member", me));
            list.add(hosted.campaign);
            hosted.characters.values().stream()
                    .filter(character -> character.deletedAt() == null && me.id().equals(character.assignedMemberId()))
                    .forEach(characters::add);
        }
        return new TreeMap<>(Map.of("user", account.user(), "memberships", memberships, "campaigns", list,
                "characters", characters));
    }

    private Reply deleteAccount(HttpServerExchange exchange) {
        UUID userId = auth(exchange, true).userId();
        for (HostedCampaign hosted : campaigns.values()) {
            CampaignMember me = hosted.memberOf(userId);
            if (me != null && me.role() == OWNER) throw conflict("still_owner", "You own " + hosted.campaign.name());
        }
        deletionPending.add(userId);
        revoke(access -> access.userId().equals(userId), refresh -> refresh.userId().equals(userId));
        return new Reply(202, new ApiDtos.AccountDeletion(Instant.now().plus(Duration.ofDays(30))));
    }

    private void realtime(HttpServerExchange exchange, String campaignSegment) throws Exception {
        UUID campaignId = uuid(campaignSegment);
        synchronized (lock) {
            try {
                if (campaignId == null) throw notFound("No such campaign");
                RequestContext context = context(exchange, List.of(campaignId), false, false);
                String token = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION).substring(7);
                exchange.putAttachment(JOINING,
                        new Connection(UUID.randomUUID(), campaignId, context.who().userId(), token, null));
            } catch (Fail fail) {
                error(exchange, fail);
                return;
            }
        }
        webSocket.handleRequest(exchange);
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        Connection joining = exchange.getAttachment(JOINING);
        Connection connection =
                new Connection(joining.id(), joining.campaignId(), joining.userId(), joining.token(), channel);
        synchronized (lock) {
            HostedCampaign hosted = campaigns.get(connection.campaignId());
            if (hosted == null || hosted.memberOf(connection.userId()) == null
                    || !accessTokens.containsKey(connection.token())) {
                WebSockets.sendClose(4403, "Access ended", channel, null);
                return;
            }
            hosted.connections.add(connection);
            push(connection, new RealtimeMessages.SessionReady(connection.id(), 15));
            push(connection, new RealtimeMessages.PresenceSnapshot(hosted.connections.stream()
                    .map(connected -> presence(hosted, connected)).toList()));
            for (Connection other : hosted.connections) {
                if (other != connection) push(other, new RealtimeMessages.PresenceJoined(presence(hosted, connection)));
            }
            channel.addCloseTask(closed -> {
                synchronized (lock) {
                    if (hosted.connections.remove(connection)) left(hosted, connection);
                }
            });
        }
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel socket, BufferedTextMessage message) {
                try {
                    codec.read(message.getData(), RealtimeMessages.ClientMessage.class);
                } catch (ProtocolException notV1) {
                    WebSockets.sendClose(1002, "Not a minonor.realtime.v1 message", socket, null);
                }
            }
        });
        channel.resumeReceives();
    }

    private static RealtimeMessages.PresenceConnection presence(HostedCampaign hosted, Connection connection) {
        CampaignMember member = hosted.memberOf(connection.userId());
        return new RealtimeMessages.PresenceConnection(connection.id(), connection.userId(), member.displayName(),
                member.role());
    }

    private void push(Connection connection, RealtimeMessages.ServerMessage message) {
        WebSockets.sendText(write(message), connection.channel(), null);
    }

    private void left(HostedCampaign hosted, Connection gone) {
        for (Connection other : hosted.connections) push(other, new RealtimeMessages.PresenceLeft(gone.id()));
    }

    /** Removes matching connections, tells the others, and closes them with {@code code}. */
    private void kick(HostedCampaign hosted, Predicate<Connection> which, int code, String reason) {
        for (Connection connection : hosted.connections.stream().filter(which).toList()) {
            hosted.connections.remove(connection);
            left(hosted, connection);
            WebSockets.sendClose(code, reason, connection.channel(), null);
        }
    }

    private void invalidate(HostedCampaign hosted, RealtimeMessages.ResourceType type, UUID resourceId, long version) {
        for (Connection connection : hosted.connections) {
            push(connection, new RealtimeMessages.ResourceInvalidated(UUID.randomUUID(), type, resourceId, version));
        }
    }
}
