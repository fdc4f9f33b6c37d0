// A stand-in for the MinoNor API v1 server (and for the Antimatter Zone sign-in page), for development and tests
// only. It keeps everything in memory and is not the real service: no persistence, no real identity provider.
package com.minonor.stubs;

import com.minonor.client.core.ProductionAuth.*;
import com.minonor.domain.*;
import com.minonor.protocol.ApiDtos.*;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages.*;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.*;
import io.undertow.websockets.core.protocol.version13.Hybi13Handshake;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import java.util.function.Predicate;

import static com.minonor.domain.MemberRole.GM;
import static com.minonor.domain.MemberRole.OWNER;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.*;
import static com.minonor.protocol.RealtimeMessages.ResourceType.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory MinoNor API v1 under {@code /api/v1}, realtime WebSocket and {@code /stand-in/authorize}. */
public final class StandInServer {
    private static final String API = "/api/v1";
    private static final AttachmentKey<Conn> JOINING = AttachmentKey.create(Conn.class);
    private static final Duration MFA_WINDOW = Duration.ofMinutes(10);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object lock = new Object();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final String bootstrapSecret;
    private final Map<UUID, Account> users = new LinkedHashMap<>();
    private final Map<UUID, Camp> campaigns = new LinkedHashMap<>();
    private final Map<UUID, Flow> flows = new HashMap<>();
    private final Set<UUID> deletionPending = new HashSet<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, Refresh> refreshTokens = new HashMap<>();
    private final WebSocketProtocolHandshakeHandler webSocket;
    private Undertow undertow;
    private int port;

    private record Account(User user, String handle) {
    }

    /** One campaign with its members, characters, invitations, deletion requests and live connections. */
    private static final class Camp {
        Campaign campaign;
        final Map<UUID, CampaignMember> members = new LinkedHashMap<>();
        final Map<UUID, CampaignCharacter> characters = new LinkedHashMap<>();
        final Map<UUID, OwnerInvitation> invitations = new HashMap<>();
        final Map<UUID, Deletion> deletions = new HashMap<>();
        final List<Conn> conns = new ArrayList<>();

        CampaignMember memberOf(UUID userId) {
            return members.values().stream().filter(m -> m.userId().equals(userId)).findFirst().orElse(null);
        }

        long owners() {
            return members.values().stream().filter(m -> m.role() == OWNER).count();
        }
    }

    private static final class Deletion {
        final UUID id = UUID.randomUUID();
        CampaignDeletionStatus status = PENDING_APPROVAL;
        final Set<UUID> approvers = new HashSet<>();
    }

    /** A sign-in flow; {@code approvedUser} is set once the sign-in page approved it. */
    private record Flow(FlowRequest request, UUID approvedUser) {
    }

    /** An access token: its user, its session family (null for development sessions) and its MFA deadline. */
    private record Access(UUID userId, UUID family, Instant mfaUntil) {
    }

    private record Refresh(UUID userId, UUID family) {
    }

    /** A realtime connection; before the upgrade it is attached to the exchange without its channel. */
    private record Conn(UUID id, UUID campaignId, UUID userId, String token, WebSocketChannel channel) {
    }

    private record Ctx(Access who, Camp camp, CampaignMember me) {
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
        this.bootstrapSecret = Objects.requireNonNull(bootstrapSecret);
        for (String name : identities) account(name);
        webSocket = new WebSocketProtocolHandshakeHandler(
                List.of(new Hybi13Handshake(Set.of("minonor.realtime.v1"), false)), this::onConnect,
                ex -> error(ex, new Fail(400, "bad_request", "This path needs a WebSocket upgrade")));
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. Each identity becomes a development user. */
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

    /** Arguments: {@code <port> <bootstrapSecret> <identity>...}; runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
        System.out.println("MinoNor stand-in listening on " + server.baseUri());
        Thread.currentThread().join();
    }

    // HTTP plumbing

    private void handle(HttpServerExchange ex) throws Exception {
        ex.getResponseHeaders().put(new HttpString("X-Request-Id"), UUID.randomUUID().toString());
        String path = ex.getRequestPath();
        boolean get = "GET".equals(ex.getRequestMethod().toString());
        if (get && path.equals("/stand-in/authorize")) {
            authorize(ex);
        } else if (get && path.matches(API + "/campaigns/[^/]+/realtime")) {
            realtime(ex, path.split("/")[4]);
        } else if (path.startsWith(API + "/")) {
            ex.getRequestReceiver().receiveFullString(this::respond, UTF_8);
        } else {
            error(ex, notFound("No such page"));
        }
    }

    private void respond(HttpServerExchange ex, String body) {
        try {
            Reply reply;
            synchronized (lock) {
                reply = route(ex, body);
            }
            send(ex, reply.status(), reply.body());
        } catch (Fail fail) {
            error(ex, fail);
        } catch (RuntimeException bug) {
            error(ex, new Fail(500, "internal_error", "The stand-in failed: " + bug));
        }
    }

    private void send(HttpServerExchange ex, int status, Object body) {
        ex.setStatusCode(status);
        if (body == null) {
            ex.endExchange();
            return;
        }
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        ex.getResponseSender().send(write(body), UTF_8);
    }

    private void error(HttpServerExchange ex, Fail fail) {
        send(ex, fail.status, new ErrorResponse(fail.code, fail.getMessage()));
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

    /** Compares secrets in constant time; a missing one never matches. */
    private static boolean same(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(UTF_8), given.getBytes(UTF_8));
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
    private Reply route(HttpServerExchange ex, String body) {
        List<UUID> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(ex.getRequestMethod().toString()).append(' ');
        for (String segment : ex.getRequestPath().substring(API.length()).split("/")) {
            if (segment.isEmpty()) continue;
            UUID id = uuid(segment);
            if (id != null) ids.add(id);
            key.append('/').append(id != null ? "*" : segment);
        }
        return switch (key.toString()) {
            case "GET /development/users" -> ok(developmentUsers(ex));
            case "POST /development/sessions" -> developmentSession(ex, body);
            case "POST /auth/flows" -> startFlow(body);
            case "POST /auth/flows/*/poll" -> poll(ids.get(0), body);
            case "POST /auth/refresh" -> refresh(body);
            case "POST /auth/logout" -> logout(body);
            case "GET /campaigns" -> ok(listCampaigns(ex));
            case "POST /campaigns" -> createCampaign(ex, body);
            case "GET /campaigns/*" -> ok(ctx(ex, ids, false, false).camp().campaign);
            case "PATCH /campaigns/*" -> patchCampaign(ex, ids, body);
            case "GET /campaigns/*/members" -> ok(List.copyOf(ctx(ex, ids, false, false).camp().members.values()));
            case "POST /campaigns/*/members" -> addMember(ex, ids, body, false);
            case "POST /campaigns/*/members/by-handle" -> addMember(ex, ids, body, true);
            case "POST /campaigns/*/members/self-demote" -> selfDemote(ex, ids, body);
            case "PATCH /campaigns/*/members/*" -> changeRole(ex, ids, body);
            case "DELETE /campaigns/*/members/*" -> removeMember(ex, ids);
            case "GET /campaigns/*/characters" -> ok(ctx(ex, ids, false, false).camp().characters.values().stream()
                    .filter(c -> c.deletedAt() == null).toList());
            case "POST /campaigns/*/characters" -> createCharacter(ex, ids, body);
            case "GET /campaigns/*/characters/*" -> ok(character(ctx(ex, ids, false, false), ids.get(1)));
            case "PATCH /campaigns/*/characters/*" -> patchCharacter(ex, ids, body);
            case "DELETE /campaigns/*/characters/*" -> deleteCharacter(ex, ids);
            case "POST /campaigns/*/owner-invitations" -> inviteOwner(ex, ids, body);
            case "POST /campaigns/*/owner-invitations/*/accept" -> acceptOwner(ex, ids);
            case "POST /campaigns/*/deletion-requests" -> requestDeletion(ex, ids);
            case "POST /campaigns/*/deletion-requests/*/approve" -> changeDeletion(ex, ids, true);
            case "POST /campaigns/*/deletion-requests/*/cancel" -> changeDeletion(ex, ids, false);
            case "GET /account/export" -> ok(export(ex));
            case "POST /account/deletion" -> deleteAccount(ex);
            default -> throw notFound("No such API call: " + key);
        };
    }

    // Authentication and access checks

    private Access auth(HttpServerExchange ex, boolean mfa) {
        String header = ex.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        Access access = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (access == null) {
            throw new Fail(401, "unauthorized", "The bearer token is missing or not valid");
        }
        if (mfa && (access.mfaUntil() == null || Instant.now().isAfter(access.mfaUntil()))) {
            throw new Fail(403, "mfa_required", "This needs a recent multi-factor sign-in");
        }
        return access;
    }

    /** Checks in order: 401 (and MFA), 404 campaign, 403 membership and role, 409 read-only for a change. */
    private Ctx ctx(HttpServerExchange ex, List<UUID> ids, boolean change, boolean mfa, MemberRole... roles) {
        Access who = auth(ex, mfa);
        Camp camp = campaigns.get(ids.get(0));
        if (camp == null) throw notFound("No such campaign");
        CampaignMember me = camp.memberOf(who.userId());
        if (me == null) throw new Fail(403, "forbidden", "You are not a member of this campaign");
        if (roles.length > 0 && !List.of(roles).contains(me.role())) {
            throw new Fail(403, "forbidden", "Your role in this campaign may not do this");
        }
        if (change && camp.campaign.status() == CampaignStatus.ARCHIVED) {
            throw conflict("campaign_read_only", "The campaign is archived and read-only");
        }
        return new Ctx(who, camp, me);
    }

    private static void ifMatch(HttpServerExchange ex, long version) {
        String header = ex.getRequestHeaders().getFirst(Headers.IF_MATCH);
        if (header == null || !header.matches("\"\\d{1,18}\"")) {
            throw new Fail(428, "precondition_required", "A change needs If-Match: \"<version>\"");
        }
        if (Long.parseLong(header.substring(1, header.length() - 1)) != version) {
            throw conflict("version_conflict", "The current version is " + version);
        }
    }

    private static CampaignMember member(Ctx c, UUID memberId) {
        CampaignMember member = c.camp().members.get(memberId);
        if (member == null) throw notFound("No such member");
        return member;
    }

    private static CampaignCharacter character(Ctx c, UUID characterId) {
        CampaignCharacter character = c.camp().characters.get(characterId);
        if (character == null || character.deletedAt() != null) throw notFound("No such character");
        return character;
    }

    private static MemberRole grantable(MemberRoleDto role) {
        if (role == null || role == MemberRoleDto.OWNER) {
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
        return users.values().stream().filter(a -> a.handle().equals(handle)).findFirst().orElse(null);
    }

    /** The user with that handle, created on first use. */
    private Account account(String handle) {
        Account account = or(byHandle(handle), new Account(new User(UUID.randomUUID(), handle), handle));
        users.putIfAbsent(account.user().id(), account);
        return account;
    }

    // Development workspace

    private void developmentSecret(HttpServerExchange ex) {
        String secret = ex.getRequestHeaders().getFirst("X-Development-Secret");
        if (!same(bootstrapSecret, secret)) {
            throw new Fail(401, "unauthorized", "Development secret is not valid");
        }
    }

    private List<User> developmentUsers(HttpServerExchange ex) {
        developmentSecret(ex);
        return users.values().stream().map(Account::user).toList();
    }

    private Reply developmentSession(HttpServerExchange ex, String body) {
        developmentSecret(ex);
        UUID userId = read(body, DevelopmentSessionRequest.class).userId();
        Account account = users.get(userId);
        if (account == null) throw notFound("No such development user");
        if (deletionPending.contains(userId)) throw conflict("account_deletion_pending", "Account is being deleted");
        return created(new DevelopmentSessionResponse(issueAccess(userId, null, false), account.user()));
    }

    // Production sign-in through the Antimatter Zone stand-in

    private Reply startFlow(String body) {
        FlowRequest request = read(body, FlowRequest.class);
        if (request.clientKind() == null || request.assurance() == null || request.purpose() == null
                || request.pollSecret() == null || request.pollSecret().isBlank()) {
            throw new Fail(400, "bad_request", "All four fields are required");
        }
        UUID flowId = UUID.randomUUID();
        flows.put(flowId, new Flow(request, null));
        return created(new Launch(flowId, URI.create(baseUri() + "/stand-in/authorize?flow=" + flowId)));
    }

    private void authorize(HttpServerExchange ex) {
        Deque<String> flowParam = ex.getQueryParameters().get("flow");
        Deque<String> handleParam = ex.getQueryParameters().get("handle");
        String handle = handleParam == null || handleParam.peek().isBlank() ? "stand-in-user" : handleParam.peek();
        synchronized (lock) {
            UUID flowId = flowParam == null ? null : uuid(flowParam.peek());
            Flow flow = flows.get(flowId);
            if (flow == null) {
                error(ex, notFound("No such sign-in flow"));
                return;
            }
            flows.put(flowId, new Flow(flow.request(), account(handle).user().id()));
        }
        String html = handle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html; charset=utf-8");
        ex.getResponseSender().send("<!doctype html><title>Antimatter Zone stand-in</title><p>Sign-in approved for <b>"
                + html + "</b>. You can close this window.</p>\n", UTF_8);
    }

    private Reply poll(UUID flowId, String body) {
        PollRequest request = read(body, PollRequest.class);
        Flow flow = flows.get(flowId);
        if (flow == null) throw notFound("No such sign-in flow; a completed flow is gone");
        if (!same(flow.request().pollSecret(), request.pollSecret())) {
            throw new Fail(403, "forbidden", "The poll secret does not match this flow");
        }
        if (flow.approvedUser() == null) return ok(new PollResult(PollState.PENDING, null, null, null));
        flows.remove(flowId);
        UUID userId = flow.approvedUser();
        boolean cancelsDeletion = flow.request().purpose() == Purpose.CANCEL_ACCOUNT_DELETION;
        if (!cancelsDeletion && deletionPending.contains(userId)) {
            throw conflict("account_deletion_pending", "Account is being deleted");
        }
        if (cancelsDeletion) deletionPending.remove(userId);
        UUID family = UUID.randomUUID();
        String refresh = token();
        refreshTokens.put(refresh, new Refresh(userId, family));
        String access = issueAccess(userId, family, cancelsDeletion || flow.request().assurance() == Assurance.MFA);
        return ok(new PollResult(PollState.COMPLETE, access, refresh, users.get(userId).user()));
    }

    private Reply refresh(String body) {
        String old = read(body, RefreshRequest.class).refreshToken();
        Refresh spent = refreshTokens.remove(old);
        if (spent == null) {
            throw new Fail(401, "unauthorized", "The refresh token is not valid or was already used");
        }
        String refresh = token();
        refreshTokens.put(refresh, spent);
        return ok(new Tokens(issueAccess(spent.userId(), spent.family(), false), refresh,
                users.get(spent.userId()).user()));
    }

    private Reply logout(String body) {
        String token = read(body, RefreshRequest.class).refreshToken();
        Refresh refresh = refreshTokens.remove(token);
        if (refresh != null) revoke(a -> refresh.family().equals(a.family()), r -> false);
        return new Reply(204, null);
    }

    /** Revokes matching tokens and closes the realtime connections of revoked ones with 4401. */
    private void revoke(Predicate<Access> access, Predicate<Refresh> refresh) {
        accessTokens.values().removeIf(access);
        refreshTokens.values().removeIf(refresh);
        for (Camp camp : campaigns.values()) {
            kick(camp, c -> !accessTokens.containsKey(c.token()), 4401, "Session revoked");
        }
    }

    // Campaigns

    private List<Campaign> listCampaigns(HttpServerExchange ex) {
        UUID userId = auth(ex, false).userId();
        List<Campaign> list = new ArrayList<>();
        for (Camp camp : campaigns.values()) if (camp.memberOf(userId) != null) list.add(0, camp.campaign);
        return list;
    }

    private Reply createCampaign(HttpServerExchange ex, String body) {
        Access who = auth(ex, false);
        CreateCampaignRequest request = read(body, CreateCampaignRequest.class);
        if (request.name() == null || request.name().isBlank()) {
            throw new Fail(400, "bad_request", "A campaign needs a name");
        }
        Campaign campaign = new Campaign(UUID.randomUUID(), request.name(), or(request.description(), ""),
                request.systemKey(), or(request.systemData(), Map.of()), CampaignStatus.ACTIVE, 1);
        Camp camp = new Camp();
        camp.campaign = campaign;
        CampaignMember owner = new CampaignMember(UUID.randomUUID(), who.userId(),
                users.get(who.userId()).user().displayName(), OWNER, 1);
        camp.members.put(owner.id(), owner);
        campaigns.put(campaign.id(), camp);
        return created(campaign);
    }

    private Reply patchCampaign(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, false, OWNER, GM);
        Campaign old = c.camp().campaign;
        ifMatch(ex, old.version());
        PatchCampaignRequest p = read(body, PatchCampaignRequest.class);
        if (p.name() != null && p.name().isBlank()) throw new Fail(400, "bad_request", "A campaign needs a name");
        Campaign campaign = new Campaign(old.id(), or(p.name(), old.name()), or(p.description(), old.description()),
                or(p.systemKey(), old.systemKey()), or(p.systemData(), old.systemData()),
                p.status() != null ? CampaignStatus.valueOf(p.status().name()) : old.status(), old.version() + 1);
        c.camp().campaign = campaign;
        invalidate(c.camp(), CAMPAIGN, campaign.id(), campaign.version());
        return ok(campaign);
    }

    // Members

    private Reply addMember(HttpServerExchange ex, List<UUID> ids, String body, boolean byHandle) {
        Ctx c = ctx(ex, ids, true, false, OWNER);
        Account account;
        MemberRole granted;
        if (byHandle) {
            AddMemberByHandleRequest request = read(body, AddMemberByHandleRequest.class);
            granted = grantable(request.role());
            account = byHandle(request.handle());
        } else {
            AddMemberRequest request = read(body, AddMemberRequest.class);
            granted = grantable(request.role());
            account = users.get(request.userId());
        }
        if (account == null) throw notFound("No such user");
        if (c.camp().memberOf(account.user().id()) != null) {
            throw conflict("already_member", account.user().displayName() + " is already a member");
        }
        return created(putMember(c, new CampaignMember(UUID.randomUUID(), account.user().id(),
                account.user().displayName(), granted, 1)));
    }

    private CampaignMember putMember(Ctx c, CampaignMember member) {
        c.camp().members.put(member.id(), member);
        invalidate(c.camp(), MEMBER, member.id(), member.version());
        return member;
    }

    private static CampaignMember withRole(CampaignMember m, MemberRole role) {
        return new CampaignMember(m.id(), m.userId(), m.displayName(), role, m.version() + 1);
    }

    private Reply changeRole(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, false, OWNER);
        CampaignMember member = member(c, ids.get(1));
        ifMatch(ex, member.version());
        MemberRole role = grantable(read(body, ChangeMemberRoleRequest.class).role());
        if (member.role() == OWNER) throw conflict("owner_protected", "An owner is not changed here");
        return ok(putMember(c, withRole(member, role)));
    }

    private Reply removeMember(HttpServerExchange ex, List<UUID> ids) {
        Ctx c = ctx(ex, ids, true, false, OWNER);
        Camp camp = c.camp();
        CampaignMember member = member(c, ids.get(1));
        ifMatch(ex, member.version());
        if (member.role() == OWNER) throw conflict("owner_protected", "An owner is never removed");
        camp.members.remove(member.id());
        camp.invitations.values().removeIf(i -> i.memberId().equals(member.id()));
        kick(camp, conn -> conn.userId().equals(member.userId()), 4403, "Removed from the campaign");
        invalidate(camp, MEMBER, member.id(), member.version() + 1);
        Instant now = Instant.now();
        for (CampaignCharacter ch : List.copyOf(camp.characters.values())) {
            if (ch.deletedAt() == null && member.id().equals(ch.assignedMemberId())) {
                putCharacter(camp, new CampaignCharacter(ch.id(), ch.campaignId(), null, ch.name(), ch.notes(),
                        ch.systemData(), ch.version() + 1, ch.createdAt(), now, null));
            }
        }
        return new Reply(204, null);
    }

    private Reply selfDemote(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, true, OWNER);
        ifMatch(ex, c.me().version());
        MemberRole role = grantable(read(body, SelfDemoteRequest.class).role());
        if (c.camp().owners() < 2) throw conflict("last_owner", "Another owner must remain");
        return ok(putMember(c, withRole(c.me(), role)));
    }

    private Reply inviteOwner(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, true, OWNER);
        UUID memberId = read(body, OwnerInvitationRequest.class).memberId();
        CampaignMember member = c.camp().members.get(memberId);
        if (member == null) throw conflict("unknown_member", "No such member in this campaign");
        if (member.role() == OWNER) throw conflict("already_owner", "That member is already an owner");
        OwnerInvitation invitation = new OwnerInvitation(UUID.randomUUID(), c.camp().campaign.id(),
                memberId, OwnerInvitationStatus.PENDING);
        c.camp().invitations.put(invitation.id(), invitation);
        return created(invitation);
    }

    private Reply acceptOwner(HttpServerExchange ex, List<UUID> ids) {
        Ctx c = ctx(ex, ids, true, true);
        OwnerInvitation invitation = c.camp().invitations.get(ids.get(1));
        if (invitation == null || invitation.status() != OwnerInvitationStatus.PENDING) {
            throw notFound("No such pending owner invitation");
        }
        if (!invitation.memberId().equals(c.me().id())) {
            throw new Fail(403, "forbidden", "Only the invited member can accept this invitation");
        }
        c.camp().invitations.put(invitation.id(), new OwnerInvitation(invitation.id(),
                invitation.campaignId(), invitation.memberId(), OwnerInvitationStatus.ACCEPTED));
        return ok(putMember(c, withRole(c.me(), OWNER)));
    }

    // Campaign deletion requests (allowed on an archived campaign; they change no versioned resource)

    private Reply requestDeletion(HttpServerExchange ex, List<UUID> ids) {
        Ctx c = ctx(ex, ids, false, true, OWNER);
        if (c.camp().campaign.status() != CampaignStatus.ARCHIVED) {
            throw conflict("not_archived", "Archive the campaign first");
        }
        Deletion deletion = new Deletion();
        deletion.approvers.add(c.who().userId());
        c.camp().deletions.put(deletion.id, deletion);
        return created(deletionView(c.camp(), deletion));
    }

    private Reply changeDeletion(HttpServerExchange ex, List<UUID> ids, boolean approve) {
        Ctx c = ctx(ex, ids, false, true, OWNER);
        Deletion deletion = c.camp().deletions.get(ids.get(1));
        if (deletion == null) throw notFound("No such deletion request");
        if (!approve) deletion.status = CANCELLED;
        else if (deletion.status == PENDING_APPROVAL) deletion.approvers.add(c.who().userId());
        return ok(deletionView(c.camp(), deletion));
    }

    /** Approvals of current owners against the owner count; all approved means SCHEDULED. */
    private static CampaignDeletion deletionView(Camp camp, Deletion deletion) {
        int required = (int) camp.owners();
        int received = (int) camp.members.values().stream()
                .filter(m -> m.role() == OWNER && deletion.approvers.contains(m.userId())).count();
        if (deletion.status == PENDING_APPROVAL && received >= required) {
            deletion.status = SCHEDULED;
        }
        return new CampaignDeletion(deletion.id, camp.campaign.id(), deletion.status, received, required);
    }

    // Characters

    private Reply createCharacter(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, false);
        CreateCharacterRequest request = read(body, CreateCharacterRequest.class);
        if (request.name() == null || request.name().isBlank()) {
            throw new Fail(400, "bad_request", "A character needs a name");
        }
        assignable(c, request.assignedMemberId());
        Instant now = Instant.now();
        return created(putCharacter(c.camp(), new CampaignCharacter(UUID.randomUUID(), c.camp().campaign.id(),
                request.assignedMemberId(), request.name(), or(request.notes(), ""),
                or(request.systemData(), Map.of()), 1, now, now, null)));
    }

    private static void assignable(Ctx c, UUID memberId) {
        if (memberId != null && !c.camp().members.containsKey(memberId)) {
            throw conflict("unknown_member", "No such member in this campaign");
        }
    }

    private CampaignCharacter putCharacter(Camp camp, CampaignCharacter character) {
        camp.characters.put(character.id(), character);
        invalidate(camp, CHARACTER, character.id(), character.version());
        return character;
    }

    private Reply patchCharacter(HttpServerExchange ex, List<UUID> ids, String body) {
        Ctx c = ctx(ex, ids, true, false);
        CampaignCharacter old = character(c, ids.get(1));
        ifMatch(ex, old.version());
        PatchCharacterRequest p = read(body, PatchCharacterRequest.class);
        if (p.name() != null && p.name().isBlank()) throw new Fail(400, "bad_request", "A character needs a name");
        if (p.assignsMember()) assignable(c, p.assignedMemberId());
        return ok(putCharacter(c.camp(), new CampaignCharacter(old.id(), old.campaignId(),
                p.assignsMember() ? p.assignedMemberId() : old.assignedMemberId(), or(p.name(), old.name()),
                or(p.notes(), old.notes()), or(p.systemData(), old.systemData()), old.version() + 1,
                old.createdAt(), Instant.now(), null)));
    }

    private Reply deleteCharacter(HttpServerExchange ex, List<UUID> ids) {
        Ctx c = ctx(ex, ids, true, false);
        CampaignCharacter old = character(c, ids.get(1));
        ifMatch(ex, old.version());
        Instant now = Instant.now();
        putCharacter(c.camp(), new CampaignCharacter(old.id(), old.campaignId(), old.assignedMemberId(), old.name(),
                old.notes(), old.systemData(), old.version() + 1, old.createdAt(), now, now));
        return new Reply(204, null);
    }

    // Account

    private Map<String, Object> export(HttpServerExchange ex) {
        Account account = users.get(auth(ex, false).userId());
        List<Map<String, Object>> memberships = new ArrayList<>();
        List<Campaign> list = new ArrayList<>();
        List<CampaignCharacter> characters = new ArrayList<>();
        for (Camp camp : campaigns.values()) {
            CampaignMember me = camp.memberOf(account.user().id());
            if (me == null) continue;
            memberships.add(Map.of("campaignId", camp.campaign.id(), "member", me));
            list.add(camp.campaign);
            camp.characters.values().stream()
                    .filter(ch -> ch.deletedAt() == null && me.id().equals(ch.assignedMemberId()))
                    .forEach(characters::add);
        }
        return new TreeMap<>(Map.of("user", account.user(), "memberships", memberships, "campaigns", list,
                "characters", characters));
    }

    private Reply deleteAccount(HttpServerExchange ex) {
        UUID userId = auth(ex, true).userId();
        for (Camp camp : campaigns.values()) {
            CampaignMember me = camp.memberOf(userId);
            if (me != null && me.role() == OWNER) throw conflict("still_owner", "You own " + camp.campaign.name());
        }
        deletionPending.add(userId);
        revoke(a -> a.userId().equals(userId), r -> r.userId().equals(userId));
        return new Reply(202, new AccountDeletion(Instant.now().plus(Duration.ofDays(30))));
    }

    // Realtime

    private void realtime(HttpServerExchange ex, String campaignSegment) throws Exception {
        UUID campaignId = uuid(campaignSegment);
        synchronized (lock) {
            try {
                if (campaignId == null) throw notFound("No such campaign");
                Ctx c = ctx(ex, List.of(campaignId), false, false);
                String token = ex.getRequestHeaders().getFirst(Headers.AUTHORIZATION).substring(7);
                ex.putAttachment(JOINING, new Conn(UUID.randomUUID(), campaignId, c.who().userId(), token, null));
            } catch (Fail fail) {
                error(ex, fail);
                return;
            }
        }
        webSocket.handleRequest(ex);
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        Conn j = exchange.getAttachment(JOINING);
        Conn conn = new Conn(j.id(), j.campaignId(), j.userId(), j.token(), channel);
        synchronized (lock) {
            Camp camp = campaigns.get(conn.campaignId());
            if (camp == null || camp.memberOf(conn.userId()) == null || !accessTokens.containsKey(conn.token())) {
                WebSockets.sendClose(4403, "Access ended", channel, null);
                return;
            }
            camp.conns.add(conn);
            push(conn, new SessionReady(conn.id(), 15));
            push(conn, new PresenceSnapshot(camp.conns.stream().map(o -> presence(camp, o)).toList()));
            for (Conn other : camp.conns) {
                if (other != conn) push(other, new PresenceJoined(presence(camp, conn)));
            }
            channel.addCloseTask(closed -> {
                synchronized (lock) {
                    if (camp.conns.remove(conn)) left(camp, conn);
                }
            });
        }
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                try {
                    codec.read(message.getData(), ClientMessage.class);
                } catch (ProtocolException notV1) {
                    WebSockets.sendClose(1002, "Not a minonor.realtime.v1 message", ch, null);
                }
            }
        });
        channel.resumeReceives();
    }

    private static PresenceConnection presence(Camp camp, Conn conn) {
        CampaignMember member = camp.memberOf(conn.userId());
        return new PresenceConnection(conn.id(), conn.userId(), member.displayName(), member.role());
    }

    private void push(Conn conn, ServerMessage message) {
        WebSockets.sendText(write(message), conn.channel(), null);
    }

    private void left(Camp camp, Conn gone) {
        for (Conn other : camp.conns) push(other, new PresenceLeft(gone.id()));
    }

    /** Removes matching connections, tells the others, and closes them with {@code code}. */
    private void kick(Camp camp, Predicate<Conn> which, int code, String reason) {
        for (Conn conn : camp.conns.stream().filter(which).toList()) {
            camp.conns.remove(conn);
            left(camp, conn);
            WebSockets.sendClose(code, reason, conn.channel(), null);
        }
    }

    private void invalidate(Camp camp, ResourceType type, UUID resourceId, long version) {
        for (Conn conn : camp.conns) {
            push(conn, new ResourceInvalidated(UUID.randomUUID(), type, resourceId, version));
        }
    }
}
