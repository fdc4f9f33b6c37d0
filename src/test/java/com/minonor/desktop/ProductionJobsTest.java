package com.minonor.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.stubs.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.minonor.client.core.ProductionAuth.Assurance.BASELINE;
import static com.minonor.client.core.ProductionAuth.Assurance.MFA;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.CANCELLED;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.PENDING_APPROVAL;
import static com.minonor.protocol.ApiDtos.CampaignDeletionStatus.SCHEDULED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The production jobs of the desktop client, end to end against the in-process server stand-in. */
class ProductionJobsTest {
    private static final String SECRET = "stand-in-secret";
    private static final Path POWERSHELL =
            Path.of("stubs/windows/System32/WindowsPowerShell/v1.0/powershell.exe").toAbsolutePath();
    private final HttpClient browser = HttpClient.newHttpClient();
    private final JdkDurableTransport transport = new JdkDurableTransport();
    @TempDir
    Path dir;
    private StandInServer server;
    private ServerProfile profile;
    private Path tokenFile;
    private WindowsDpapiRefreshTokenStore store;
    private ProductionAuthCoordinator coordinator;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(0, SECRET, List.of());
        profile = new ServerProfile(server.baseUri());
        tokenFile = dir.resolve("refresh-token.dpapi");
        store = new WindowsDpapiRefreshTokenStore(tokenFile, POWERSHELL);
        coordinator = new ProductionAuthCoordinator(transport, store, ProductionAuth.ClientKind.DESKTOP);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    @Test
    void signInSurvivesARestartThroughTheProtectedStoreAndRotatesTheRefreshToken() throws Exception {
        AuthSession mira = signIn(coordinator, profile, "mira", BASELINE);
        assertEquals("mira", mira.user().displayName());
        String refreshToken = new String(store.load().orElseThrow());
        String onDisk = new String(Files.readAllBytes(tokenFile), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains(refreshToken), "the refresh token was written without DPAPI");

        WindowsDpapiRefreshTokenStore restartedStore = new WindowsDpapiRefreshTokenStore(tokenFile, POWERSHELL);
        ProductionAuthCoordinator restarted = new ProductionAuthCoordinator(new JdkDurableTransport(),
                restartedStore, ProductionAuth.ClientKind.DESKTOP);
        assertTrue(restarted.storedSessionAvailable());
        AuthSession restored = done(restarted.restore(profile));
        assertEquals(mira.user(), restored.user());
        done(transport.listCampaigns(profile, restored));
        assertEquals(mira.user(), done(restarted.restore(profile)).user(), "the rotated token was not kept");
    }

    @Test
    void signOutWithTheServerDownStaysPendingUntilARetryReachesIt() throws Exception {
        signIn(coordinator, profile, "mira", BASELINE);
        int port = server.port();
        server.close();

        assertThrows(ExecutionException.class, () -> done(coordinator.logout(profile)));
        assertTrue(coordinator.session().isEmpty());
        assertTrue(coordinator.revocationPending());
        assertTrue(store.load().isPresent());
        assertFalse(coordinator.storedSessionAvailable());

        server = StandInServer.start(port, SECRET, List.of());
        done(coordinator.logout(profile));
        assertFalse(coordinator.revocationPending());
        assertTrue(store.load().isEmpty());
    }

    @Test
    void anInvitedMemberAcceptsOwnershipAndAnOwnerDemotesThemself() throws Exception {
        AuthSession ben = signIn(coordinator, profile, "ben", MFA);
        AuthSession ada = signIn(coordinator, profile, "ada", MFA);
        Campaign campaign = create(ada, "Ember Road");

        CampaignMember benPlayer = done(transport.addMemberByHandle(profile, ada, campaign.id(), "ben",
                MemberRole.PLAYER));
        assertEquals(MemberRole.OWNER, promote(ada, ben, campaign.id(), benPlayer.id()).role());

        CampaignMember adaOwner = done(transport.listMembers(profile, ada, campaign.id())).stream()
                .filter(member -> member.userId().equals(ada.user().id())).findFirst().orElseThrow();
        CampaignMember adaGm = done(transport.selfDemoteOwner(profile, ada, campaign.id(), adaOwner.version(),
                MemberRole.GM));
        assertEquals(MemberRole.GM, adaGm.role());
    }

    @Test
    void campaignDeletionIsRequestedApprovedByTheOtherOwnerOrCancelled() throws Exception {
        AuthSession ben = signIn(coordinator, profile, "ben", MFA);
        AuthSession ada = signIn(coordinator, profile, "ada", MFA);
        Campaign campaign = create(ada, "Ember Road");
        CampaignMember benPlayer = done(transport.addMemberByHandle(profile, ada, campaign.id(), "ben",
                MemberRole.PLAYER));
        promote(ada, ben, campaign.id(), benPlayer.id());

        archive(ada, campaign);
        ApiDtos.CampaignDeletion requested = done(transport.requestCampaignDeletion(profile, ada, campaign.id()));
        assertEquals(PENDING_APPROVAL, requested.status());
        assertEquals(SCHEDULED, done(transport.approveCampaignDeletion(profile, ben, campaign.id(),
                requested.id())).status());

        Campaign other = archive(ada, create(ada, "Salt Marsh"));
        ApiDtos.CampaignDeletion otherRequest = done(transport.requestCampaignDeletion(profile, ada, other.id()));
        assertEquals(CANCELLED, done(transport.cancelCampaignDeletion(profile, ada, other.id(),
                otherRequest.id())).status());
    }

    @Test
    void accountIsExportedAndItsDeletionBlocksSignInUntilCancelledWithMfa() throws Exception {
        AuthSession ada = signIn(coordinator, profile, "ada", MFA);
        Campaign campaign = create(ada, "Ember Road");
        Path export = dir.resolve("export.json");
        try (OutputStream output = Files.newOutputStream(export)) {
            done(transport.exportAccount(profile, ada, output));
        }
        JsonNode exported = new ProtocolCodec().mapper().readTree(export.toFile());
        assertEquals(ada.user().id().toString(), exported.path("user").path("id").asText());
        assertEquals(campaign.id().toString(), exported.path("campaigns").path(0).path("id").asText());

        AuthSession ben = signIn(coordinator, profile, "ben", MFA);
        done(transport.requestAccountDeletion(profile, ben));
        approve(done(coordinator.begin(profile, BASELINE)), "ben");
        Throwable refused = assertThrows(ExecutionException.class, () -> done(coordinator.poll(profile))).getCause();
        assertTrue(refused.getMessage().endsWith("(409 account_deletion_pending)"), refused.getMessage());
        assertFalse(coordinator.pending());

        approve(done(coordinator.beginDeletionCancellation(profile)), "ben");
        awaitComplete(() -> coordinator.pollDeletionCancellation(profile));
        assertEquals(ben.user(), coordinator.session().orElseThrow().user());
    }

    /** Signs in as AppController does, with the test as the browser that approves the flow. */
    private AuthSession signIn(ProductionAuthCoordinator coordinator, ServerProfile profile, String handle,
                               ProductionAuth.Assurance assurance) throws Exception {
        approve(done(coordinator.begin(profile, assurance)), handle);
        awaitComplete(() -> coordinator.poll(profile));
        return coordinator.session().orElseThrow();
    }

    private void approve(ProductionAuth.Launch launch, String handle) throws Exception {
        HttpRequest page = HttpRequest.newBuilder(URI.create(launch.authorizationUrl() + "&handle=" + handle)).build();
        assertEquals(200, browser.send(page, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    private static void awaitComplete(Supplier<CompletableFuture<ProductionAuth.PollState>> poll) throws Exception {
        for (int attempt = 0; attempt < 50; attempt++) {
            if (done(poll.get()) == ProductionAuth.PollState.COMPLETE) return;
            Thread.sleep(100);
        }
        fail("The flow never completed");
    }

    private CampaignMember promote(AuthSession owner, AuthSession invitee, UUID campaignId, UUID memberId)
            throws Exception {
        ApiDtos.OwnerInvitation invitation = done(transport.inviteOwner(profile, owner, campaignId, memberId));
        return done(transport.acceptOwnerInvitation(profile, invitee, campaignId, invitation.id()));
    }

    private Campaign create(AuthSession owner, String name) throws Exception {
        return done(transport.createCampaign(profile, owner,
                new ApiDtos.CreateCampaignRequest(name, null, null, null)));
    }

    private Campaign archive(AuthSession owner, Campaign campaign) throws Exception {
        return done(transport.updateCampaign(profile, owner, campaign.id(), campaign.version(),
                new ApiDtos.PatchCampaignRequest(ApiDtos.CampaignStatusDto.ARCHIVED, null, null, null, null)));
    }

    private static <T> T done(CompletableFuture<T> call) throws Exception {
        return call.get(20, TimeUnit.SECONDS);
    }
}
