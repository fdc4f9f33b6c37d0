/*
 * JavaFX controller for a desktop campaign workspace. Users sign in through local development
 * identities or through a browser-based production flow that is polled until it completes. The
 * controller then lists and edits campaigns, members and characters through a durable transport,
 * while a realtime connection pushes presence and invalidations. Every async result returns to the
 * FX thread through onFx or onFxWorkspace, which also drive the busy indicator. Generation
 * counters are bumped on selection changes, reconnects and fetches, and callbacks drop stale
 * results by comparing captured values. Writes carry the expected version, and local replacements
 * never move a row back to an older version.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.RealtimeReconciler;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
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

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public final class AppController {
    /**
     * One transport instance serves three roles. Generic CRUD calls go through the
     * DurableTransport view. Production-only calls such as handle lookup, owner invitations,
     * deletions and export use the concrete type. The same instance is also handed to the
     * production auth coordinator.
     */
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final DurableTransport durable = platformTransport;
    /**
     * Built during field initialization, so the refresh store is chosen once per controller. If
     * secure storage cannot be created, the coordinator receives a store whose methods all throw.
     * Production sign-in then fails when used, while controller construction still succeeds.
     */
    private final ProductionAuthCoordinator productionAuth =
            new ProductionAuthCoordinator(platformTransport, productionRefreshStore(),
                    ProductionAuth.ClientKind.DESKTOP);
    private final RealtimeTransport realtimeTransport = new JdkRealtimeTransport();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final PresenceState presence = new PresenceState();
    /**
     * Remembers realtime event IDs so that acceptRealtime ignores a ResourceInvalidated it has
     * already seen.
     */
    private final EventIdDeduplicator eventIds = new EventIdDeduplicator();

    /**
     * Backing lists are bound to their controls in initialize; identities is filled only by
     * development discovery.
     */
    private final ObservableList<User> identities = FXCollections.observableArrayList();
    private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();
    /**
     * members backs both the member table and the character assignee combo box, so replacing its
     * contents updates both controls.
     */
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final ObservableList<CampaignCharacter> characters = FXCollections.observableArrayList();

    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private CampaignCharacter currentCharacter;
    /**
     * Optimistic edit state for the selected character. It is recreated on each selection and
     * compared by identity in isCurrentCharacterOperation, so callbacks from an earlier edit are
     * discarded.
     */
    private OptimisticState<CampaignCharacter> optimisticCharacter;
    private RealtimeTransport.Connection realtime;
    /**
     * Bumped by openRealtime and closeRealtime. Realtime listener callbacks and reconnect timers
     * compare their captured value and do nothing once it has moved on.
     */
    private int realtimeGeneration;
    /**
     * Bumped on every campaign selection; onFxWorkspace drops results whose captured generation no
     * longer matches.
     */
    private int workspaceGeneration;
    /**
     * Each fetch counter is incremented when its request starts, so only the response to the
     * newest request of that kind is applied.
     */
    private int campaignFetchGeneration;
    private int memberFetchGeneration;
    private int characterFetchGeneration;
    /**
     * Backoff state. The attempt number feeds the delay ceiling, and the scheduled generation (-1
     * for none) prevents a second timer for the same connection. The nanoTime of the last
     * CONNECTED state (0 when unset) decides when the attempt count resets.
     */
    private int realtimeReconnectAttempt;
    private int reconnectScheduledGeneration = -1;
    private long realtimeHealthySinceNanos;
    /**
     * While reconciling is true, invalidations and resync requests are buffered in the reconciler
     * instead of being applied. reconcileWorkspace consults the reconciler after each full fetch.
     */
    private RealtimeReconciler realtimeReconciler = new RealtimeReconciler();
    private boolean realtimeReconciling;
    /**
     * Set only inside replaceCampaign, so the selection listener ignores the temporary deselection
     * caused by swapping a list row.
     */
    private boolean replacingCampaign;
    /**
     * True for sessions obtained or restored through production auth and false for development
     * sessions. It gates owner, deletion and export actions and the MFA step-up.
     */
    private boolean productionSession;
    /**
     * At most one poll timer is kept, because scheduling a new one stops the previous one.
     */
    private PauseTransition authenticationPoll;
    /**
     * Action to run once an MFA sign-in completes; it is cleared when the flow fails or the user
     * signs out.
     */
    private Runnable afterMfa;

    @FXML private TextField serverUrl;
    @FXML private Label serverUrlLabel;
    @FXML private PasswordField bootstrapSecret;
    @FXML private Label bootstrapSecretLabel;
    @FXML private ComboBox<User> identityChoice;
    @FXML private Label connectionBadge;
    @FXML private TitledPane developmentTools;
    @FXML private Button signInAmzButton;
    @FXML private Button cancelDeletionButton;
    @FXML private Button signOutButton;
    @FXML private Button newCampaignButton;
    @FXML private Button exportAccountButton;
    @FXML private Button deleteAccountButton;
    @FXML private Button emptySignInButton;
    @FXML private Button emptyCreateCampaignButton;
    @FXML private VBox emptyWorkspace;
    @FXML private Label emptyStateTitle;
    @FXML private Label emptyStateBody;
    @FXML private ListView<Campaign> campaignList;
    @FXML private Label campaignTitle;
    @FXML private Label campaignMeta;
    @FXML private Label conflictBanner;
    @FXML private TabPane workspaceTabs;
    @FXML private TextField campaignName;
    @FXML private TextField campaignSystemKey;
    @FXML private TextArea campaignDescription;
    @FXML private TextArea campaignSystemData;
    @FXML private TableView<CampaignMember> memberTable;
    @FXML private TableColumn<CampaignMember, String> memberNameColumn;
    @FXML private TableColumn<CampaignMember, String> memberRoleColumn;
    @FXML private TableColumn<CampaignMember, String> memberVersionColumn;
    @FXML private ComboBox<MemberRole> memberRoleChoice;
    @FXML private ListView<CampaignCharacter> characterList;
    @FXML private TextField characterName;
    @FXML private ComboBox<CampaignMember> characterAssignee;
    @FXML private TextArea characterNotes;
    @FXML private TextArea characterSystemData;
    @FXML private ListView<String> presenceList;
    @FXML private Label statusText;
    @FXML private ProgressIndicator activityIndicator;
    /**
     * Count of in-flight async operations; the activity indicator stays visible while it is above
     * zero.
     */
    private int pendingOperations;

    /**
     * The FXML loader calls this after field injection. It binds the backing lists to their
     * controls, builds the member table cells and wires the selection listeners. It then renders
     * the signed-out state and finally tries to restore a stored production session.
     */
    @FXML
    private void initialize() {
        serverUrlLabel.setLabelFor(serverUrl);
        bootstrapSecretLabel.setLabelFor(bootstrapSecret);
        identityChoice.setItems(identities);
        campaignList.setItems(campaigns);
        memberTable.setItems(members);
        characterList.setItems(characters);
        characterAssignee.setItems(members);
        // OWNER is never offered here; owner changes use the invitation and self-demotion actions.
        memberRoleChoice.setItems(FXCollections.observableArrayList(MemberRole.GM, MemberRole.PLAYER));
        memberRoleChoice.setValue(MemberRole.PLAYER);
        memberNameColumn.setCellValueFactory(features ->
                new ReadOnlyStringWrapper(features.getValue().displayName()));
        // The role shows as the enum name lowercased with Locale.ROOT, so OWNER renders as owner
        // regardless of the user's locale.
        memberRoleColumn.setCellValueFactory(features ->
                new ReadOnlyStringWrapper(features.getValue().role().name().toLowerCase(Locale.ROOT)));
        // The version renders with a prefix, for example v3.
        memberVersionColumn.setCellValueFactory(features ->
                new ReadOnlyStringWrapper("v" + features.getValue().version()));

        // Any selection change, including a cleared selection, resets the workspace through
        // selectCampaign, unless replaceCampaign is swapping the row.
        campaignList.getSelectionModel().selectedItemProperty().addListener((observable, previous, current) -> {
            if (!replacingCampaign) selectCampaign(current);
        });
        // Selecting a character, or clearing the selection, starts a fresh optimistic state for
        // that character.
        characterList.getSelectionModel().selectedItemProperty().addListener((observable, previous, current) ->
                selectCharacter(current));
        renderWorkspaceState();
        setStatus("Signed out. Continue with Antimatter Zone or open local development tools.");
        // Deferred with runLater, so the focus request is queued behind the current work instead
        // of being made while initialize is still running.
        Platform.runLater(signInAmzButton::requestFocus);
        // Runs last because it may change the status text and button state, which depend on the
        // bindings above.
        restoreProductionSession();
    }

    @FXML
    private void signInWithAmz() {
        // A server sign-out that is not yet confirmed blocks new sessions. The warning style is
        // added after setStatus because setStatus strips it.
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before starting a new session.");
            statusText.getStyleClass().add("status-warning");
            renderWorkspaceState();
            return;
        }
        // Baseline assurance with no follow-up action. When polling succeeds, afterMfa is null and
        // campaigns are loaded.
        beginProductionAuthentication(ProductionAuth.Assurance.BASELINE, null);
    }

    /**
     * Cancels a scheduled account deletion through a separate browser flow that requires recent
     * MFA. If such a cancellation is already pending, polling resumes at once instead of opening
     * the browser again.
     */
    @FXML
    private void cancelPendingAccountDeletion() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before cancelling account deletion.");
            statusText.getStyleClass().add("status-warning");
            renderWorkspaceState();
            return;
        }
        var cancellationProfile = productionProfile();
        // The production profile becomes current before the flow starts, so later calls target the
        // same server.
        profile = cancellationProfile;
        if (productionAuth.deletionCancellationPending()) {
            scheduleAuthenticationPoll(cancellationProfile, true, 0);
            return;
        }
        setStatus("Opening Antimatter Zone for recent MFA and account-deletion cancellation…");
        onFx(productionAuth.beginDeletionCancellation(cancellationProfile), launch -> {
            try {
                // Browsing needs both a desktop and BROWSE support. Throwing here sends a missing
                // browser down the same cancel-and-report path as a failed browse call.
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                Desktop.getDesktop().browse(launch.authorizationUrl());
                // The first poll runs after two seconds; scheduleAuthenticationPoll then re-arms
                // itself until the flow completes or stops being pending.
                scheduleAuthenticationPoll(cancellationProfile, true, 2);
                setStatus("Complete recent MFA in your browser to cancel account deletion.");
            } catch (Exception exception) {
                // The pending flow is cancelled so the coordinator does not keep waiting on a
                // browser step that never opened.
                productionAuth.cancelPending();
                showFailure(exception);
            }
        });
    }

    /**
     * Signs out locally first. For production sessions, or after an earlier failed revocation, it
     * then asks the server to revoke; development sessions only drop local state.
     */
    @FXML
    private void signOut() {
        // Dropping afterMfa and stopping the poll timer keeps a scheduled poll from resuming a
        // sign-in the user just abandoned.
        afterMfa = null;
        if (authenticationPoll != null) authenticationPoll.stop();
        // Read before clearLocalWorkspace, which resets productionSession to false.
        boolean retryServerLogout = productionSession || productionAuth.revocationPending();
        // Without a current profile, revocation is sent to the production profile.
        ServerProfile signOutProfile = profile == null ? productionProfile() : profile;
        clearLocalWorkspace();
        if (retryServerLogout) {
            retryServerLogout(signOutProfile);
        } else {
            productionAuth.cancelPending();
            setStatus("Signed out of the local development workspace.");
        }
    }

    /**
     * Resets the session, selection, lists and presence. Realtime is closed first so its
     * generation moves on and late callbacks are ignored. With currentCampaign null,
     * isCurrentWorkspace also rejects outstanding workspace results.
     */
    private void clearLocalWorkspace() {
        closeRealtime();
        productionSession = false;
        session = null;
        currentCampaign = null;
        currentCharacter = null;
        campaigns.clear();
        members.clear();
        characters.clear();
        // An empty snapshot clears the presence model as well as the visible list.
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of()));
        presenceList.getItems().clear();
        connectionBadge.setText("SIGNED OUT");
        connectionBadge.setAccessibleText("MinoNor connection status: signed out");
        connectionBadge.getStyleClass().remove("online");
        if (!connectionBadge.getStyleClass().contains("offline")) {
            connectionBadge.getStyleClass().add("offline");
        }
        renderWorkspaceState();
    }

    /**
     * Runs with the busy indicator on. The finally block pairs endOperation with the earlier
     * beginOperation even if rendering throws.
     */
    private void retryServerLogout(ServerProfile signOutProfile) {
        setStatus("Signed out locally. Revoking the server session…");
        renderWorkspaceState();
        beginOperation();
        // Completion may arrive on any thread, so the outcome is handled on the FX thread.
        productionAuth.logout(signOutProfile).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            try {
                if (failure == null) {
                    setStatus("Signed out of MinoNor. The Antimatter Zone browser session is unchanged.");
                } else {
                    // A failure leaves the user signed out locally and shows the cause.
                    // renderWorkspaceState then reflects what the coordinator reports as pending,
                    // which can relabel the button Retry sign out.
                    Throwable cause = unwrap(failure);
                    setStatus("Signed out locally; server revocation is pending. "
                            + Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName()));
                    statusText.getStyleClass().add("status-warning");
                }
                renderWorkspaceState();
            } finally { endOperation(); }
        }));
    }

    /**
     * Lists the identities offered by a development server, using the typed URL and bootstrap
     * secret. It is refused while a server sign-out is pending.
     */
    @FXML
    private void discoverIdentities() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before using local development tools.");
            statusText.getStyleClass().add("status-warning");
            return;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed input, which the
            // RuntimeException handler below reports.
            var candidate = readProfile();
            setStatus("Discovering development identities…");
            onFx(durable.listDevelopmentUsers(candidate, bootstrapSecret.getText().toCharArray()), users -> {
                // profile is replaced only after discovery succeeds, so a failed attempt keeps the
                // previous server.
                profile = candidate;
                identities.setAll(users);
                // The first identity is preselected so connect can run without another choice; an
                // empty result sets no value.
                if (!users.isEmpty()) identityChoice.setValue(users.get(0));
                setStatus("Found " + users.size() + " development identities.");
            });
        } catch (RuntimeException e) { showFailure(e); }
    }

    /**
     * Opens a development session for the chosen identity, so a discovery and a selection must
     * come first.
     */
    @FXML
    private void connect() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before entering local development.");
            statusText.getStyleClass().add("status-warning");
            return;
        }
        var user = identityChoice.getValue();
        if (user == null) { showMessage("Choose an identity", "Discover and select a development identity first."); return; }
        try {
            var candidate = readProfile();
            setStatus("Requesting an in-memory development session…");
            onFx(durable.createDevelopmentSession(candidate, user, bootstrapSecret.getText().toCharArray()), createdSession -> {
                profile = candidate;
                session = createdSession;
                productionSession = false;
                // The bootstrap secret field is cleared once the session exists.
                bootstrapSecret.clear();
                connectionBadge.setText("CONNECTED");
                connectionBadge.setAccessibleText("MinoNor connection status: connected");
                connectionBadge.getStyleClass().remove("offline");
                if (!connectionBadge.getStyleClass().contains("online"))
                    connectionBadge.getStyleClass().add("online");
                renderWorkspaceState();
                setStatus("Signed in as " + createdSession.user().displayName() + ". Tokens remain in memory only.");
                // Campaigns load only after session and profile are set, because the list request
                // needs both.
                loadCampaigns();
            });
        } catch (RuntimeException e) { showFailure(e); }
    }

    /**
     * Prompts for a name and creates a campaign with a fixed description, system key and
     * systemData. Blank names are ignored, and the name is stripped, so "  North  " becomes
     * "North".
     */
    @FXML
    private void createCampaign() {
        if (!ready()) return;
        var dialog = new TextInputDialog("The Glass Meridian");
        dialog.setTitle("New campaign");
        dialog.setHeaderText("Create an original, system-neutral campaign");
        dialog.setContentText("Campaign name");
        dialog.showAndWait().filter(value -> !value.isBlank()).ifPresent(name -> {
            var request = new ApiDtos.CreateCampaignRequest(name.strip(),
                    "An original expedition across a fractured horizon.", "minonor.freeform",
                    Map.of("tone", "luminous"));
            setStatus("Creating campaign…");
            onFx(durable.createCampaign(profile, session, request), campaign -> {
                // Inserted at the top and selected, which makes the selection listener open the
                // new campaign.
                campaigns.add(0, campaign);
                campaignList.getSelectionModel().select(campaign);
                setStatus("Campaign created at version 1.");
            });
        });
    }

    /**
     * Sends the edited fields together with the version of the campaign as loaded. A response that
     * arrives after the user switched campaigns is dropped.
     */
    @FXML
    private void saveCampaign() {
        if (currentCampaign == null) return;
        try {
            // Campaign and generation are captured now, so onFxWorkspace can drop the response if
            // another campaign is selected meanwhile.
            var expected = currentCampaign; int generation = workspaceGeneration;
            // Invalid JSON in the system data field throws ProtocolException before any request is
            // sent.
            var request = new ApiDtos.PatchCampaignRequest(null, campaignName.getText(),
                    campaignDescription.getText(), campaignSystemKey.getText(),
                    parseSystemData(campaignSystemData.getText()));
            onFxWorkspace(durable.updateCampaign(profile, session, expected.id(), expected.version(), request), generation, expected.id(), campaign -> {
                replaceCampaign(campaign);
                setStatus("Campaign saved as v" + campaign.version() + ".");
            });
        } catch (ProtocolException | RuntimeException e) { showFailure(e); }
    }

    /**
     * No-op for an already archived campaign. The patch carries only the archived status and nulls
     * for the other fields.
     */
    @FXML
    private void archiveCampaign() {
        if (currentCampaign == null || currentCampaign.status() == CampaignStatus.ARCHIVED) return;
        if (!confirm("Archive campaign?", "Archived campaigns remain readable but become read-only.")) return;
        var expected = currentCampaign;
        int generation = workspaceGeneration;
        var request = new ApiDtos.PatchCampaignRequest(
                ApiDtos.CampaignStatusDto.ARCHIVED, null, null, null, null);
        onFxWorkspace(durable.updateCampaign(profile, session, expected.id(), expected.version(), request), generation, expected.id(), campaign -> {
            replaceCampaign(campaign);
            setStatus("Campaign archived.");
        });
    }

    /**
     * Production sessions add members by exact handle through the platform transport. Development
     * sessions choose from discovered identities that are not yet members, matched by user ID.
     */
    @FXML
    private void addMember() {
        if (currentCampaign == null) return;
        if (productionSession) {
            var dialog = new TextInputDialog();
            dialog.setTitle("Add campaign member");
            dialog.setHeaderText("Enter the exact Antimatter Zone handle");
            dialog.setContentText("Handle");
            // The handle is trimmed, and empty input cancels.
            dialog.showAndWait().map(String::trim).filter(value -> !value.isEmpty()).ifPresent(handle -> {
                // Campaign, role and generation are captured when the dialog closes, not when the
                // action started.
                var target = currentCampaign;
                var role = memberRoleChoice.getValue();
                int generation = workspaceGeneration;
                onFxWorkspace(platformTransport.addMemberByHandle(profile, session, target.id(), handle, role),
                        generation, target.id(), member -> {
                            upsertMember(member);
                            setStatus(member.displayName() + " joined as " + role.name().toLowerCase(Locale.ROOT) + ".");
                        });
            });
            return;
        }
        // With no discovered identities there is nothing to offer, so the action returns silently.
        if (identities.isEmpty()) return;
        var choices = identities.stream().filter(user -> members.stream().noneMatch(member -> member.userId().equals(user.id()))).toList();
        if (choices.isEmpty()) { showMessage("No identities available", "Every discovered identity is already a member."); return; }
        var dialog = new ChoiceDialog<>(choices.get(0), choices);
        dialog.setTitle("Add campaign member");
        dialog.setHeaderText("Choose a development identity");
        dialog.showAndWait().ifPresent(user -> {
            var target = currentCampaign;
            // showAndWait runs a nested event loop, so queued callbacks may have cleared the
            // campaign while the dialog was open.
            if (target == null) return;
            int generation = workspaceGeneration; var role = memberRoleChoice.getValue();
            // The domain role maps to the DTO role by enum name, so both enums must share the
            // constant names GM and PLAYER.
            var request = new ApiDtos.AddMemberRequest(user.id(), ApiDtos.MemberRoleDto.valueOf(role.name()));
            onFxWorkspace(durable.addMember(profile, session, target.id(), request), generation, target.id(), member -> {
                upsertMember(member);
                setStatus(member.displayName() + " joined as " + role.name().toLowerCase(Locale.ROOT) + ".");
            });
        });
    }

    /**
     * Changes the selected member's role to the role in the choice box and sends the member's
     * version. Owners are skipped.
     */
    @FXML
    private void changeMemberRole() {
        var member = memberTable.getSelectionModel().getSelectedItem();
        var role = memberRoleChoice.getValue();
        var expectedCampaign = currentCampaign;
        if (expectedCampaign == null || member == null || role == null || member.role() == MemberRole.OWNER) return;
        int generation = workspaceGeneration;
        var request = new ApiDtos.ChangeMemberRoleRequest(ApiDtos.MemberRoleDto.valueOf(role.name()));
        onFxWorkspace(durable.updateMember(profile, session, expectedCampaign.id(), member.id(), member.version(), request),
                generation, expectedCampaign.id(), updated -> {
                    upsertMember(updated); setStatus("Member role updated.");
                });
    }

    /**
     * Removes a non-owner member after confirmation. Characters are then refetched so that any
     * assignments changed on the server appear.
     */
    @FXML
    private void removeMember() {
        var member = memberTable.getSelectionModel().getSelectedItem();
        var expectedCampaign = currentCampaign;
        if (expectedCampaign == null || member == null || member.role() == MemberRole.OWNER) return;
        if (!confirm("Remove member?", "Their characters will be unassigned, not deleted.")) return;
        int generation = workspaceGeneration;
        onFxWorkspace(durable.removeMember(profile, session, expectedCampaign.id(), member.id(), member.version()),
                generation, expectedCampaign.id(), ignored -> {
                    members.removeIf(existing -> existing.id().equals(member.id()));
                    refreshCharacters();
                    setStatus("Member removed and their live connections closed.");
                });
    }

    /**
     * Invites the selected non-owner member to become an owner. The request is wrapped in
     * requireRecentMfa and runs only after a fresh MFA sign-in completes.
     */
    @FXML
    private void inviteOwner() {
        var member = memberTable.getSelectionModel().getSelectedItem();
        var expectedCampaign = currentCampaign;
        if (!productionSession || expectedCampaign == null || member == null
                || member.role() == MemberRole.OWNER) return;
        if (!confirm("Invite equal owner?", "The candidate must accept with recent MFA.")) return;
        requireRecentMfa(() -> onFxWorkspace(platformTransport.inviteOwner(profile, session, expectedCampaign.id(), member.id()),
                workspaceGeneration, expectedCampaign.id(), invitation ->
                        setStatus("Owner invitation " + invitation.id() + " created; acceptance with recent MFA is required.")));
    }

    /**
     * Asks for an invitation ID and validates it as a UUID. It then accepts the invitation after
     * an MFA sign-in and merges the returned membership into the member list.
     */
    @FXML
    private void acceptOwnerInvitation() {
        var expectedCampaign = currentCampaign;
        if (!productionSession || expectedCampaign == null) return;
        promptUuid("Accept equal-owner invitation", "Owner invitation ID").ifPresent(invitationId ->
                requireRecentMfa(() -> onFxWorkspace(platformTransport.acceptOwnerInvitation(
                                profile, session, expectedCampaign.id(), invitationId),
                        workspaceGeneration, expectedCampaign.id(), member -> {
                            upsertMember(member); setStatus("Owner invitation accepted.");
                        })));
    }

    /**
     * Lowers the signed-in user's own owner membership to the role chosen in the role box, sending
     * that membership's version. It does nothing unless the user appears as an owner in the loaded
     * member list.
     */
    @FXML
    private void selfDemoteOwner() {
        var expectedCampaign = currentCampaign;
        if (!productionSession || expectedCampaign == null || session == null) return;
        // The user's own membership is found by matching the session user's ID together with the
        // OWNER role.
        var owner = members.stream().filter(member -> member.userId().equals(session.user().id())
                && member.role() == MemberRole.OWNER).findFirst().orElse(null);
        var selectedReplacement = memberRoleChoice.getValue();
        if (owner == null || selectedReplacement == null || !confirm("Demote yourself?",
                "Another active owner must remain. This requires recent MFA.")) return;
        requireRecentMfa(() -> onFxWorkspace(platformTransport.selfDemoteOwner(
                        profile, session, expectedCampaign.id(), owner.version(), selectedReplacement),
                workspaceGeneration, expectedCampaign.id(), updated -> {
                    upsertMember(updated);
                    setStatus("Your owner role was changed to " + selectedReplacement.name().toLowerCase(Locale.ROOT) + ".");
                }));
    }

    /**
     * Deletion can only be requested for an archived campaign in a production session. Any other
     * case shows the archive message and stops.
     */
    @FXML
    private void requestCampaignDeletion() {
        var expectedCampaign = currentCampaign;
        if (!productionSession || expectedCampaign == null
                || expectedCampaign.status() != CampaignStatus.ARCHIVED) {
            showMessage("Archive required", "Archive the campaign before requesting deletion."); return;
        }
        if (!confirm("Request campaign deletion?",
                "Every active owner must approve before the 30-day delay begins.")) return;
        requireRecentMfa(() -> onFxWorkspace(platformTransport.requestCampaignDeletion(profile, session, expectedCampaign.id()),
                workspaceGeneration, expectedCampaign.id(), deletion ->
                        setStatus("Campaign deletion request " + deletion.id() + " is "
                                + deletion.status().name().toLowerCase(Locale.ROOT)
                                + "; every active owner must approve.")));
    }

    @FXML
    private void approveCampaignDeletion() { changeCampaignDeletion(false); }

    @FXML
    private void cancelCampaignDeletion() { changeCampaignDeletion(true); }

    /**
     * Shared by approve and cancel. The flag picks the transport call and the dialog title, and
     * the status reports the approval count, for example "(1/2 approvals)".
     */
    private void changeCampaignDeletion(boolean cancelDeletion) {
        var expectedCampaign = currentCampaign;
        if (!productionSession || expectedCampaign == null) return;
        promptUuid(cancelDeletion ? "Cancel campaign deletion" : "Approve campaign deletion",
                "Campaign deletion request ID")
                .ifPresent(requestId -> requireRecentMfa(() -> onFxWorkspace(
                        cancelDeletion ? platformTransport.cancelCampaignDeletion(profile, session, expectedCampaign.id(), requestId)
                                : platformTransport.approveCampaignDeletion(profile, session, expectedCampaign.id(), requestId),
                        workspaceGeneration, expectedCampaign.id(), deletion ->
                                setStatus("Campaign deletion is " + deletion.status().name().toLowerCase(Locale.ROOT)
                                        + " (" + deletion.receivedApprovals() + "/"
                                        + deletion.requiredApprovals() + " approvals)."))));
    }

    /**
     * Streams an account export into a file the user picks; a cancelled dialog returns null and
     * ends the action.
     */
    @FXML
    private void exportAccount() {
        if (!productionSession || session == null || profile == null) return;
        var save = new FileChooser();
        save.setTitle("Export MinoNor account");
        save.setInitialFileName("minonor-account-export.json");
        save.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        var file = save.showSaveDialog(statusText.getScene().getWindow());
        if (file == null) return;
        try {
            // The stream is opened on the FX thread before the request starts, so a file that
            // cannot be created is reported at once by the IOException handler.
            var output = Files.newOutputStream(file.toPath());
            // handle closes the stream whatever the outcome. A close error is raised only when the
            // export itself succeeded; otherwise the export failure wins. Either one is rethrown
            // wrapped so onFx shows it.
            onFx(platformTransport.exportAccount(profile, session, output).handle((ignored, failure) -> {
                try { output.close(); } catch (IOException closeFailure) {
                    if (failure == null) throw new CompletionException(closeFailure);
                }
                if (failure != null) throw new CompletionException(failure);
                return null;
            }), ignored -> setStatus("Account export saved."));
        } catch (IOException exception) {
            showFailure(exception);
        }
    }

    /**
     * After the deletion request succeeds, the stored production session and the local workspace
     * are cleared and the scheduled purge time is shown. No server sign-out is sent here.
     */
    @FXML
    private void requestAccountDeletion() {
        if (!productionSession || session == null) return;
        if (!confirm("Request account deletion?",
                "Recent MFA is required, and the server rejects deletion while you remain an owner.")) return;
        requireRecentMfa(() -> onFx(platformTransport.requestAccountDeletion(profile, session), deletion -> {
            productionAuth.clearLocalSession();
            clearLocalWorkspace();
            setStatus("Account deletion is scheduled for " + deletion.purgeAfter() + ".");
        }));
    }

    /**
     * Clearing the list selection runs selectCharacter(null). The form then gets a starter
     * systemData template, so the next save creates a character.
     */
    @FXML
    private void newCharacter() {
        characterList.getSelectionModel().clearSelection();
        currentCharacter = null; optimisticCharacter = null;
        characterName.clear(); characterNotes.clear();
        characterAssignee.setValue(null); characterSystemData.setText("{\n  \"calling\": \"wayfinder\"\n}");
        hideConflict();
    }

    /**
     * Creates a character when none is selected and updates it otherwise. System data is parsed
     * first, so invalid JSON stops both paths.
     */
    @FXML
    private void saveCharacter() {
        if (currentCampaign == null) return;
        try {
            var systemData = parseSystemData(characterSystemData.getText());
            var assignee = characterAssignee.getValue(); UUID assignedMemberId = assignee == null ? null : assignee.id();
            if (currentCharacter == null) {
                var expectedCampaign = currentCampaign; int generation = workspaceGeneration;
                var create = new ApiDtos.CreateCharacterRequest(characterName.getText(), characterNotes.getText(), assignedMemberId, systemData);
                // The new character is merged by ID and selected, which starts a fresh optimistic
                // state for it.
                onFxWorkspace(durable.createCharacter(profile, session, expectedCampaign.id(), create), generation, expectedCampaign.id(), character -> {
                    upsertCharacter(character); characterList.getSelectionModel().select(character); setStatus("Character created as v1.");
                });
            } else {
                saveExistingCharacter(assignedMemberId, systemData);
            }
        } catch (ProtocolException | RuntimeException e) { showFailure(e); }
    }

    /**
     * Optimistic update: the draft is shown at once, and the server result then confirms it. A
     * version conflict instead swaps in the server copy with a banner, and any other failure rolls
     * back to the last confirmed copy. Each callback first checks that the workspace, character
     * and optimistic state are still the ones this save started with.
     */
    private void saveExistingCharacter(UUID assignedMemberId, Map<String, Object> systemData) {
        int generation = workspaceGeneration; var campaignId = currentCampaign.id(); var expected = currentCharacter;
        // Creates the optimistic state when selection did not, seeded with the current character.
        if (optimisticCharacter == null) optimisticCharacter = new OptimisticState<>(expected);
        var operation = optimisticCharacter;
        // The draft keeps the current version and timestamps and changes only the edited fields,
        // so it carries the same version as the row it replaces.
        var operationId = operation.begin(current -> new CampaignCharacter(current.id(), current.campaignId(), assignedMemberId,
                characterName.getText(), characterNotes.getText(), systemData, current.version(), current.createdAt(), current.updatedAt(), current.deletedAt()));
        // Because the draft's version equals the row's, the older-version check in
        // replaceCharacter lets it through.
        replaceCharacter(expected, operation.visible()); optimisticCharacter = operation;
        var patch = buildCharacterPatch(expected, assignedMemberId, characterName.getText(), characterNotes.getText(), systemData);
        durable.updateCharacter(profile, session, campaignId, expected.id(), expected.version(), patch).whenComplete((updated, failure) -> Platform.runLater(() -> {
            if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), operation)) return;
            optimisticCharacter = operation;
            if (failure == null) {
                // The character before confirmation is captured because replaceCharacter finds the
                // list row by the old value's ID.
                var beforeConfirm = currentCharacter; operation.confirm(operationId, updated); replaceCharacter(beforeConfirm, updated); currentCharacter = updated;
                setStatus("Character saved as v" + updated.version() + "."); hideConflict(); return;
            }
            // On a version conflict the latest copy is fetched. If that fetch also fails, the
            // draft is rejected as an ordinary failure and the error is shown.
            if (unwrap(failure) instanceof TransportException transport && transport.versionConflict()) {
                durable.getCharacter(profile, session, campaignId, expected.id()).whenComplete((fresh, refreshFailure) -> Platform.runLater(() -> {
                    if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), operation)) return;
                    optimisticCharacter = operation;
                    if (refreshFailure != null) { operation.rejectFailure(operationId); showFailure(refreshFailure); }
                    else {
                        var beforeConflict = currentCharacter;
                        operation.rejectConflict(operationId, fresh, "Another client saved first. Your draft was rolled back; review the latest version.");
                        replaceCharacter(beforeConflict, fresh); currentCharacter = fresh; populateCharacter(fresh); showConflict(operation.conflict().message());
                    }
                }));
            } else { var beforeFailure = currentCharacter; operation.rejectFailure(operationId); replaceCharacter(beforeFailure, operation.visible()); currentCharacter = operation.visible(); populateCharacter(currentCharacter); showFailure(failure); }
        }));
    }

    // The assignee is only sent when it changed, so an unchanged assignment is not overwritten.
    static ApiDtos.PatchCharacterRequest buildCharacterPatch(CampaignCharacter expected,
            UUID assignedMemberId, String name, String notes, Map<String, Object> systemData) {
        // Name, notes and systemData are set on every patch.
        var builder = new ApiDtos.PatchCharacterRequest.Builder()
                .name(name).notes(notes).systemData(systemData);
        // Example: expected assignee A with chosen assignee A adds nothing. Expected A with no
        // chosen assignee passes null to the builder, so clearing an assignment is still sent.
        if (!Objects.equals(expected.assignedMemberId(), assignedMemberId)) {
            builder.assignedMemberId(assignedMemberId);
        }
        return builder.build();
    }

    /**
     * Soft-deletes the selected character after confirmation, sending its version. On success the
     * row is removed and the form reset.
     */
    @FXML
    private void deleteCharacter() {
        if (currentCharacter == null || !confirm("Delete character?", "This soft-deletes the character for all clients.")) return;
        var expectedCampaign = currentCampaign;
        if (expectedCampaign == null) return;
        int generation = workspaceGeneration;
        var expected = currentCharacter;
        onFxWorkspace(durable.deleteCharacter(profile, session, expectedCampaign.id(), expected.id(), expected.version()),
                generation, expectedCampaign.id(), ignored -> {
            characters.removeIf(character -> character.id().equals(expected.id()));
            newCharacter(); setStatus("Character deleted.");
        });
    }

    /**
     * Loads the campaign list without a workspace check and selects the first entry, which opens
     * it through the selection listener.
     */
    private void loadCampaigns() {
        onFx(durable.listCampaigns(profile, session), loaded -> {
            campaigns.setAll(loaded); renderWorkspaceState();
            if (!loaded.isEmpty()) campaignList.getSelectionModel().select(0);
            setStatus(loaded.isEmpty() ? "No campaigns yet." : "Campaigns synchronized.");
        });
    }

    /**
     * Switching campaigns invalidates earlier work. The generation bump drops pending workspace
     * results, and reconnect state, realtime and presence are reset. For a non-null campaign, the
     * form is then filled, a new realtime connection opened and members and characters fetched.
     */
    private void selectCampaign(Campaign campaign) {
        workspaceGeneration++;
        realtimeReconnectAttempt = 0;
        reconnectScheduledGeneration = -1;
        realtimeHealthySinceNanos = 0;
        closeRealtime();
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of()));
        currentCampaign = campaign; currentCharacter = null; optimisticCharacter = null; presenceList.getItems().clear(); renderWorkspaceState();
        if (campaign == null) return;
        populateCampaign(campaign); openRealtime(campaign); refreshMembers(); refreshCharacters();
    }

    private void populateCampaign(Campaign campaign) {
        campaignTitle.setText(campaign.name());
        // Example: an archived campaign at version 4 with system key minonor.freeform shows
        // "archived · version 4 · minonor.freeform".
        campaignMeta.setText(campaign.status().name().toLowerCase(Locale.ROOT) + " · version " + campaign.version() + " · " + campaign.systemKey());
        campaignName.setText(campaign.name()); campaignDescription.setText(campaign.description());
        campaignSystemKey.setText(campaign.systemKey()); campaignSystemData.setText(pretty(campaign.systemData()));
    }

    /**
     * A null character clears currentCharacter and the optimistic state but leaves the form fields
     * as they were.
     */
    private void selectCharacter(CampaignCharacter character) {
        currentCharacter = character; optimisticCharacter = character == null ? null : new OptimisticState<>(character);
        if (character != null) populateCharacter(character);
        hideConflict();
    }

    private void populateCharacter(CampaignCharacter character) {
        characterName.setText(character.name()); characterNotes.setText(character.notes());
        characterSystemData.setText(pretty(character.systemData()));
        // The assignee is found by member ID among loaded members. If members are not loaded yet
        // it shows empty until refreshMembers repopulates the form.
        characterAssignee.setValue(members.stream()
                .filter(member -> Objects.equals(member.id(), character.assignedMemberId())).findFirst().orElse(null));
    }

    /**
     * Precondition: a campaign is selected. The response applies only if it answers the newest
     * member request and the campaign has not changed.
     */
    private void refreshMembers() {
        var expected = currentCampaign; int request = ++memberFetchGeneration;
        onFx(durable.listMembers(profile, session, expected.id()), loaded -> {
            if (request == memberFetchGeneration && currentCampaign != null && currentCampaign.id().equals(expected.id())) { members.setAll(loaded); if (currentCharacter != null) populateCharacter(currentCharacter); }
        });
    }

    /**
     * Keeps the selected character by ID across the refresh, reselecting the fresh copy if it
     * still exists.
     */
    private void refreshCharacters() {
        var expected = currentCampaign; int request = ++characterFetchGeneration;
        onFx(durable.listCharacters(profile, session, expected.id()), loaded -> {
            if (request == characterFetchGeneration && currentCampaign != null && currentCampaign.id().equals(expected.id())) {
                UUID selected = currentCharacter == null ? null : currentCharacter.id();
                characters.setAll(loaded);
                loaded.stream().filter(character -> character.id().equals(selected)).findFirst().ifPresent(characterList.getSelectionModel()::select);
            }
        });
    }

    /**
     * Opens a realtime connection under a new generation and starts in reconciling mode.
     * Invalidations are buffered until the full fetch that follows SessionReady. Listener
     * callbacks hop to the FX thread and do nothing once the generation has moved on.
     */
    private void openRealtime(Campaign campaign) {
        int generation = ++realtimeGeneration;
        reconnectScheduledGeneration = -1;
        realtimeReconciler = new RealtimeReconciler();
        realtimeReconciling = true;
        realtimeTransport.connect(profile, session, campaign.id(), new RealtimeTransport.Listener() {
            @Override public void onStateChanged(RealtimeTransport.ConnectionState state, String message) {
                Platform.runLater(() -> {
                    if (generation != realtimeGeneration) return;
                    setStatus(message);
                    if (state == RealtimeTransport.ConnectionState.CONNECTED) {
                        // Marks the start of a healthy period, which scheduleReconnect uses to
                        // reset backoff.
                        realtimeHealthySinceNanos = System.nanoTime();
                    }
                    // Disconnects and failures reconnect with backoff. ACCESS_REVOKED instead
                    // restarts reconciliation from a fresh reconciler.
                    if (state == RealtimeTransport.ConnectionState.DISCONNECTED || state == RealtimeTransport.ConnectionState.FAILED) scheduleReconnect(campaign, generation);
                    else if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                        realtimeReconciler = new RealtimeReconciler();
                        realtimeReconciling = true;
                        reconcileWorkspace(campaign, generation);
                    }
                });
            }
            @Override public void onMessage(RealtimeMessages.ServerMessage message) { Platform.runLater(() -> {
                if (generation != realtimeGeneration) return;
                acceptRealtime(message, campaign, generation);
            }); }
        }).whenComplete((connection, failure) -> Platform.runLater(() -> {
            // A connection that completes after the campaign changed or realtime was closed is
            // closed at once instead of adopted.
            if (generation != realtimeGeneration) { if (connection != null) connection.close(); return; }
            if (failure == null) { realtime = connection; }
            else {
                showFailure(failure);
                // Handshake statuses treated as terminal stop reconnecting; other failures back
                // off and retry.
                if (!terminalHandshake(failure)) scheduleReconnect(campaign, generation);
            }
        }));
    }

    /**
     * Dispatches one realtime message on the FX thread and then rebuilds the presence list from
     * the presence model. Each row reads display name, lowercase role and the first eight
     * characters of the connection ID.
     */
    private void acceptRealtime(RealtimeMessages.ServerMessage message, Campaign campaign, int generation) {
        if (message instanceof RealtimeMessages.SessionReady) {
            // SessionReady starts the full fetch that ends reconciling mode.
            reconcileWorkspace(campaign, generation);
        } else if (message instanceof RealtimeMessages.PresenceSnapshot snapshot) {
            presence.accept(snapshot);
        } else if (message instanceof RealtimeMessages.PresenceJoined joined) {
            presence.accept(joined);
        } else if (message instanceof RealtimeMessages.PresenceLeft left) {
            presence.accept(left);
        } else if (message instanceof RealtimeMessages.ResourceInvalidated invalidation) {
            // Duplicates return before the presence list is rebuilt.
            if (!eventIds.firstSeen(invalidation.eventId())) return;
            // During reconciliation, invalidations are recorded for the reconciler; otherwise they
            // trigger targeted refetches.
            if (realtimeReconciling) realtimeReconciler.accept(invalidation);
            else acceptInvalidation(invalidation);
        } else if (message instanceof RealtimeMessages.ResyncRequired resync) {
            // A resync outside reconciliation starts a new reconciler with the resync recorded.
            // During a reconciliation it is only recorded, and the running fetch will see it.
            if (!realtimeReconciling) {
                realtimeReconciler = new RealtimeReconciler();
                realtimeReconciling = true;
                realtimeReconciler.accept(resync);
                reconcileWorkspace(campaign, generation);
            } else realtimeReconciler.accept(resync);
        }
        presenceList.setItems(FXCollections.observableArrayList(presence.connections().stream()
                .map(connection -> connection.displayName() + " · " + connection.role().name().toLowerCase(Locale.ROOT)
                        + " · " + connection.connectionId().toString().substring(0, 8)).toList()));
    }

    /**
     * Fetches campaign, members and characters in parallel and applies them together; bumping all
     * three fetch counters also makes concurrent single refreshes stale. The observed versions
     * then go to the reconciler. If it asks for a full resync or any refetch, the whole fetch
     * repeats; otherwise reconciling ends.
     */
    private void reconcileWorkspace(Campaign expected, int generation) {
        int campaignRequest = ++campaignFetchGeneration;
        int memberRequest = ++memberFetchGeneration;
        int characterRequest = ++characterFetchGeneration;
        var campaignFuture = durable.getCampaign(profile, session, expected.id());
        var memberFuture = durable.listMembers(profile, session, expected.id());
        var characterFuture = durable.listCharacters(profile, session, expected.id());
        CompletableFuture.allOf(campaignFuture, memberFuture, characterFuture).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            // The result is dropped if the realtime generation, any fetch counter or the selected
            // campaign changed since the fetch began.
            if (generation != realtimeGeneration || campaignRequest != campaignFetchGeneration
                    || memberRequest != memberFetchGeneration || characterRequest != characterFetchGeneration
                    || currentCampaign == null || !currentCampaign.id().equals(expected.id())) return;
            if (failure != null) {
                // A failed fetch ends reconciling mode, so later invalidations are applied
                // directly.
                realtimeReconciling = false;
                showFailure(failure);
                return;
            }
            // allOf completed without failure, so each join returns the finished value.
            var fetchedCampaign = campaignFuture.join();
            var fetchedMembers = memberFuture.join();
            var fetchedCharacters = characterFuture.join();
            UUID selectedCharacter = currentCharacter == null ? null : currentCharacter.id();
            replaceCampaign(fetchedCampaign);
            members.setAll(fetchedMembers);
            characters.setAll(fetchedCharacters);
            fetchedCharacters.stream().filter(character -> character.id().equals(selectedCharacter))
                    .findFirst().ifPresent(characterList.getSelectionModel()::select);
            // Versions of the campaign, members and characters share one map keyed by ID. For
            // example, campaign C at v3 and character K at v7 give {C=3, K=7}.
            var observed = new HashMap<UUID, Long>();
            observed.put(fetchedCampaign.id(), fetchedCampaign.version());
            fetchedMembers.forEach(member -> observed.put(member.id(), member.version()));
            fetchedCharacters.forEach(character -> observed.put(character.id(), character.version()));
            var outcome = realtimeReconciler.reconcile(observed);
            if (outcome.fullResync() || !outcome.resourceIdsToRefetch().isEmpty()) {
                reconcileWorkspace(fetchedCampaign, generation);
            } else realtimeReconciling = false;
        }));
    }

    /**
     * Applies one invalidation outside reconciliation. Campaign events refetch only when they name
     * the current campaign at a newer version, and member events always refresh members. Character
     * events refresh unless they name the current character at a version no newer than the one
     * held: with the current character at v5, an event at v5 is ignored and one at v6 refreshes.
     */
    private void acceptInvalidation(RealtimeMessages.ResourceInvalidated invalidation) {
        if (invalidation.resourceType() == RealtimeMessages.ResourceType.CAMPAIGN
                && currentCampaign != null
                && invalidation.resourceId().equals(currentCampaign.id())
                && invalidation.resourceVersion() > currentCampaign.version()) {
            var expected = currentCampaign; int generation = ++campaignFetchGeneration;
            onFx(durable.getCampaign(profile, session, expected.id()), campaign -> {
                if (generation == campaignFetchGeneration && currentCampaign != null
                        && currentCampaign.id().equals(expected.id())) replaceCampaign(campaign);
            });
        } else if (invalidation.resourceType() == RealtimeMessages.ResourceType.MEMBER) refreshMembers();
        else if (invalidation.resourceType() == RealtimeMessages.ResourceType.CHARACTER
                && (currentCharacter == null || !invalidation.resourceId().equals(currentCharacter.id())
                || invalidation.resourceVersion() > currentCharacter.version())) refreshCharacters();
    }

    // Jittered exponential backoff; the attempt counter resets after a minute of healthy connection.
    private void scheduleReconnect(Campaign campaign, int generation) {
        // Only one timer is kept per connection generation, so DISCONNECTED followed by FAILED
        // schedules a single reconnect.
        if (reconnectScheduledGeneration == generation) return;
        // Example: a connection that stayed up for 90 seconds and then dropped resets the count,
        // so the next delay is drawn from at most 500 ms.
        if (realtimeHealthySinceNanos > 0 && System.nanoTime() - realtimeHealthySinceNanos >= TimeUnit.SECONDS.toNanos(60)) {
            realtimeReconnectAttempt = 0;
        }
        realtimeHealthySinceNanos = 0;
        // Attempts are capped at 7, and the ceiling doubles from 500 ms: 500, 1000, 2000, 4000,
        // 8000, 16000, then 32000 capped to 30000 ms.
        realtimeReconnectAttempt = Math.min(realtimeReconnectAttempt + 1, 7);
        long ceiling = Math.min(30_000L, 500L << (realtimeReconnectAttempt - 1));
        // The actual delay is uniform between 0 and the ceiling, inclusive.
        long delay = ThreadLocalRandom.current().nextLong(ceiling + 1);
        reconnectScheduledGeneration = generation;
        var reconnect = new PauseTransition(Duration.millis(delay));
        reconnect.setOnFinished(event -> {
            // The timer reopens only if this is still the current connection generation, the same
            // campaign is selected and a session exists.
            if (generation == realtimeGeneration && currentCampaign != null
                    && currentCampaign.id().equals(campaign.id()) && session != null) {
                reconnectScheduledGeneration = -1;
                openRealtime(campaign);
            }
        });
        reconnect.play();
    }

    /**
     * Bumping realtimeGeneration first makes every callback of the closed connection stale; the
     * reconciler is reset and reconciling ends.
     */
    private void closeRealtime() { realtimeGeneration++; realtimeReconciling = false; realtimeReconciler = new RealtimeReconciler(); if (realtime != null) realtime.close(); realtime = null; }
    /**
     * Replaces a campaign in the list and as current unless the held copy has a higher version.
     * Example: with the list holding v5, a v4 replacement returns without touching the row or the
     * form, while v5 or v6 replaces both.
     */
    private void replaceCampaign(Campaign replacement) {
        for (int i = 0; i < campaigns.size(); i++) {
            Campaign existing = campaigns.get(i);
            if (!existing.id().equals(replacement.id())) continue;
            if (existing.version() > replacement.version()) return;
            // Replacing the selected row makes the list drop its selection, which must not close the
            // campaign.
            boolean selected = campaignList.getSelectionModel().getSelectedIndex() == i;
            replacingCampaign = true;
            try {
                campaigns.set(i, replacement);
                // The row is reselected by index so the list keeps the campaign highlighted.
                if (selected) campaignList.getSelectionModel().select(i);
            } finally { replacingCampaign = false; }
            break;
        }
        // A campaign missing from the list still updates the current campaign, unless it is older.
        if (currentCampaign != null && currentCampaign.id().equals(replacement.id())
                && currentCampaign.version() > replacement.version()) return;
        currentCampaign = replacement;
        populateCampaign(replacement);
    }
    /**
     * Finds the row by the ID of previous and replaces it unless the row holds a higher version;
     * currentCharacter follows the same rule.
     */
    private void replaceCharacter(CampaignCharacter previous, CampaignCharacter replacement) {
        for (int i = 0; i < characters.size(); i++) {
            var existing = characters.get(i);
            if (!existing.id().equals(previous.id())) continue;
            if (existing.version() > replacement.version()) return;
            characters.set(i, replacement);
            break;
        }
        if (currentCharacter != null && currentCharacter.id().equals(replacement.id())
                && currentCharacter.version() > replacement.version()) return;
        currentCharacter = replacement;
    }
    /**
     * Replaces a member that has an equal or newer version, ignores an older one and appends an
     * unknown ID.
     */
    private void upsertMember(CampaignMember member) {
        for (int i = 0; i < members.size(); i++) {
            var existing = members.get(i);
            if (!existing.id().equals(member.id())) continue;
            if (existing.version() <= member.version()) members.set(i, member);
            return;
        }
        members.add(member);
    }
    /**
     * Uses the same merge rule as upsertMember, for characters.
     */
    private void upsertCharacter(CampaignCharacter character) {
        for (int i = 0; i < characters.size(); i++) {
            var existing = characters.get(i);
            if (!existing.id().equals(character.id())) continue;
            if (existing.version() <= character.version()) characters.set(i, character);
            return;
        }
        characters.add(character);
    }
    /**
     * readSystemData may raise ProtocolException on bad input; its result is converted by Jackson
     * into a plain map.
     */
    private Map<String, Object> parseSystemData(String json) throws ProtocolException { return codec.mapper().convertValue(codec.readSystemData(json), new TypeReference<Map<String, Object>>() {}); }
    /**
     * A serialization failure shows an empty JSON object instead of an error.
     */
    private String pretty(Map<String, Object> data) { try { return codec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(data); } catch (JsonProcessingException e) { return "{}"; } }
    /**
     * Surrounding whitespace is stripped; malformed URIs throw IllegalArgumentException.
     */
    private ServerProfile readProfile() { return new ServerProfile(URI.create(serverUrl.getText().strip())); }

    /**
     * A pending server revocation takes priority: it is retried, and no stored session is
     * restored. Otherwise any stored session is restored asynchronously; on success it becomes a
     * production session and campaigns load.
     */
    private void restoreProductionSession() {
        try {
            if (productionAuth.revocationPending()) {
                var restoredProfile = productionProfile();
                profile = restoredProfile; retryServerLogout(restoredProfile); return;
            }
            if (!productionAuth.storedSessionAvailable()) return;
            var restoredProfile = productionProfile();
            setStatus("Restoring the DPAPI-protected MinoNor session…");
            onFx(productionAuth.restore(restoredProfile), restored -> {
                profile = restoredProfile; session = restored; productionSession = true;
                markConnected(restored); loadCampaigns();
            });
        } catch (RuntimeException exception) {
            setStatus("Secure production session could not be restored. Sign in again to replace it.");
        }
    }

    /**
     * Starts a browser sign-in at the given assurance and stores next to run after success.
     * profile switches to production only once the browser has opened.
     */
    private void beginProductionAuthentication(ProductionAuth.Assurance assurance, Runnable next) {
        var productionProfile = productionProfile();
        afterMfa = next;
        setStatus(assurance == ProductionAuth.Assurance.MFA
                ? "Opening Antimatter Zone for recent MFA…" : "Opening Antimatter Zone sign-in…");
        onFx(productionAuth.begin(productionProfile, assurance), launch -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                Desktop.getDesktop().browse(launch.authorizationUrl());
                profile = productionProfile;
                scheduleAuthenticationPoll(productionProfile, false, 2);
                setStatus("Complete sign-in in your browser. MinoNor is polling with a separate one-time secret.");
            } catch (Exception exception) {
                // On failure, the follow-up action and the pending flow are both dropped.
                afterMfa = null;
                productionAuth.cancelPending();
                showFailure(exception);
            }
        });
    }

    /**
     * Polls the coordinator after the given delay and reschedules itself: pending polls wait 2
     * seconds, and failed polls retry after 5 seconds while the flow is still pending. Any other
     * state adopts the session as a production session. Campaigns reload for a deletion
     * cancellation or a plain sign-in, while an MFA step-up runs afterMfa instead.
     */
    private void scheduleAuthenticationPoll(ServerProfile productionProfile, boolean deletionCancellation, int seconds) {
        if (authenticationPoll != null) authenticationPoll.stop();
        authenticationPoll = new PauseTransition(Duration.seconds(seconds));
        authenticationPoll.setOnFinished(event -> {
            var poll = deletionCancellation
                    ? productionAuth.pollDeletionCancellation(productionProfile)
                    : productionAuth.poll(productionProfile);
            // The busy indicator covers each poll request, and the finally block ends it on every
            // outcome.
            beginOperation();
            poll.whenComplete((state, failure) -> Platform.runLater(() -> {
                try {
                    if (failure != null) {
                        showFailure(failure);
                        // When the flow is no longer pending, the follow-up action is discarded
                        // instead of retried.
                        if ((deletionCancellation && productionAuth.deletionCancellationPending())
                                || (!deletionCancellation && productionAuth.pending())) {
                            scheduleAuthenticationPoll(productionProfile, deletionCancellation, 5);
                        } else afterMfa = null;
                        return;
                    }
                    if (state == ProductionAuth.PollState.PENDING) {
                        scheduleAuthenticationPoll(productionProfile, deletionCancellation, 2);
                        return;
                    }
                    session = productionAuth.session().orElseThrow();
                    productionSession = true;
                    markConnected(session); if (deletionCancellation || afterMfa == null) loadCampaigns();
                    // afterMfa is cleared before it runs, so each stored action runs at most once.
                    if (deletionCancellation) setStatus("Account deletion was cancelled after recent MFA.");
                    else { var next = afterMfa; afterMfa = null; if (next != null) next.run(); }
                } finally { endOperation(); }
            }));
        });
        authenticationPoll.play();
    }

    /**
     * Refuses development sessions; for production sessions it starts an MFA sign-in that runs
     * retry once polling succeeds.
     */
    private void requireRecentMfa(Runnable retry) {
        if (!productionSession) {
            showMessage("Production sign-in required", "This action requires Antimatter Zone sign-in with MFA.");
            return;
        }
        beginProductionAuthentication(ProductionAuth.Assurance.MFA, retry);
    }

    /**
     * Shows the connected badge and the signed-in name, then re-renders workspace state.
     */
    private void markConnected(AuthSession signedInSession) {
        connectionBadge.setText("CONNECTED");
        connectionBadge.setAccessibleText("MinoNor connection status: connected");
        connectionBadge.getStyleClass().remove("offline");
        if (!connectionBadge.getStyleClass().contains("online")) connectionBadge.getStyleClass().add("online");
        renderWorkspaceState();
        setStatus("Signed in as " + signedInSession.user().displayName()
                + ". Access credentials remain in memory; refresh is protected by current-user DPAPI.");
    }

    /**
     * The server URL comes from the minonor.production.url system property, with a built-in
     * default.
     */
    private static ServerProfile productionProfile() {
        return new ServerProfile(URI.create(System.getProperty("minonor.production.url", "https://api.campaign-host.example")));
    }

    /**
     * If DPAPI storage cannot be constructed, it falls back to a store whose methods all throw
     * SecureStorageException, so production sign-in fails at use instead of at startup.
     */
    private static RefreshTokenStore productionRefreshStore() {
        try {
            return new WindowsDpapiRefreshTokenStore();
        } catch (RuntimeException unavailable) {
            return new RefreshTokenStore() {
                @Override public void store(char[] refreshToken) { throw failure(); }
                @Override public Optional<char[]> load() { throw failure(); }
                @Override public void markRevocationPending() { throw failure(); }
                @Override public boolean revocationPending() { throw failure(); }
                @Override public void clearRevocationPending() { throw failure(); }
                @Override public void clear() { throw failure(); }
                private SecureStorageException failure() {
                    return new SecureStorageException("Current-user Windows DPAPI storage is unavailable; production sign-in is disabled");
                }
            };
        }
    }
    /**
     * Requires both a profile and a session; otherwise it tells the user and returns false.
     */
    private boolean ready() { if (profile != null && session != null) return true; showMessage("Not connected", "Enter the development workspace first."); return false; }
    /**
     * Runs success on the FX thread or reports the failure there. Begin and end are paired through
     * finally, so the busy count stays balanced.
     */
    private <T> void onFx(CompletableFuture<T> operation, Consumer<T> success) { beginOperation(); operation.whenComplete((value, failure) -> Platform.runLater(() -> { try { if (failure == null) success.accept(value); else showFailure(failure); } finally { endOperation(); } })); }
    /**
     * Like onFx, except that a result for a generation or campaign that is no longer current is
     * dropped, while still ending the operation.
     */
    private <T> void onFxWorkspace(CompletableFuture<T> operation, int generation, UUID campaignId, Consumer<T> success) { beginOperation(); operation.whenComplete((value, failure) -> Platform.runLater(() -> { try { if (!isCurrentWorkspace(generation, campaignId)) return; if (failure == null) success.accept(value); else showFailure(failure); } finally { endOperation(); } })); }
    /**
     * Removes error and warning styles, so callers that want one of them add it after calling
     * this.
     */
    private void setStatus(String message) { statusText.setText(message); statusText.setAccessibleText("MinoNor status: " + message); statusText.getStyleClass().removeAll("status-error", "status-warning"); }
    /**
     * Shows the conflict banner with a warning status. Managed is set with visibility, and
     * hideConflict turns both off so the hidden banner takes no layout space.
     */
    private void showConflict(String message) {
        conflictBanner.setText(message);
        conflictBanner.setAccessibleText("Version conflict: " + message);
        conflictBanner.setManaged(true);
        conflictBanner.setVisible(true);
        setStatus("Version conflict resolved by refetching authoritative state.");
        statusText.getStyleClass().add("status-warning");
    }
    private void hideConflict() {
        conflictBanner.setAccessibleText(null);
        conflictBanner.setManaged(false);
        conflictBanner.setVisible(false);
    }
    /**
     * Unwraps future wrappers and, for transport errors, appends the request ID when present.
     * Other errors fall back to the class name when they have no message.
     */
    private void showFailure(Throwable failure) {
        Throwable root = unwrap(failure);
        String message = root instanceof TransportException transport
                ? transport.getMessage() + (transport.requestId() == null ? "" : " · request " + transport.requestId())
                : Objects.requireNonNullElse(root.getMessage(), root.getClass().getSimpleName());
        setStatus("Error: " + message);
        statusText.getStyleClass().add("status-error");
    }
    private void beginOperation() { pendingOperations++; activityIndicator.setManaged(true); activityIndicator.setVisible(true); }
    /**
     * Never lets the count drop below zero; the indicator hides when the count reaches zero.
     */
    private void endOperation() { pendingOperations = Math.max(0, pendingOperations - 1); boolean busy = pendingOperations > 0; activityIndicator.setManaged(busy); activityIndicator.setVisible(busy); }

    /**
     * Derives button, list and empty-state visibility from the session, the selected campaign and
     * any pending revocation. Empty-state texts are set only when signed out or when no campaign
     * is open.
     */
    private void renderWorkspaceState() {
        boolean signedIn = session != null;
        boolean campaignSelected = signedIn && currentCampaign != null;
        boolean logoutPending = productionAuth.revocationPending();
        signInAmzButton.setDisable(signedIn || logoutPending);
        cancelDeletionButton.setDisable(signedIn || logoutPending);
        // Sign out stays enabled while a revocation is pending, so the user can retry it.
        signOutButton.setDisable(!signedIn && !logoutPending);
        signOutButton.setText(logoutPending ? "Retry sign out" : "Sign out");
        developmentTools.setDisable(signedIn || logoutPending);
        newCampaignButton.setDisable(!signedIn);
        // Signed-out users can neither click nor tab into the campaign list.
        campaignList.setMouseTransparent(!signedIn);
        campaignList.setFocusTraversable(signedIn);
        exportAccountButton.setDisable(!productionSession);
        deleteAccountButton.setDisable(!productionSession);
        workspaceTabs.setManaged(campaignSelected);
        workspaceTabs.setVisible(campaignSelected);
        emptyWorkspace.setManaged(!campaignSelected);
        emptyWorkspace.setVisible(!campaignSelected);
        emptySignInButton.setManaged(!signedIn);
        emptySignInButton.setVisible(!signedIn);
        emptyCreateCampaignButton.setManaged(signedIn);
        emptyCreateCampaignButton.setVisible(signedIn);
        if (!signedIn) {
            campaignTitle.setText("Welcome to MinoNor");
            campaignMeta.setText("Secure · server-authoritative · system-neutral");
            emptyStateTitle.setText("Your stories, in one place");
            emptyStateBody.setText("Sign in securely to view campaigns, characters, members, and live presence. Local development tools remain available above when you need them.");
        } else if (!campaignSelected) {
            campaignTitle.setText("Campaign library");
            campaignMeta.setText("Signed in as " + session.user().displayName());
            emptyStateTitle.setText(campaigns.isEmpty() ? "Create your first campaign" : "Choose a campaign");
            emptyStateBody.setText(campaigns.isEmpty()
                    ? "Begin with an original system-neutral campaign, then invite your group and create characters."
                    : "Select a campaign from the library to open its overview, members, characters, and live session.");
        }
    }

    /**
     * Peels CompletionException and ExecutionException layers until a different type, or a wrapper
     * without a cause, remains.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * 401, 403, 404 and 409 handshake responses count as terminal and stop reconnection. Anything
     * else, including failures that are not handshake errors, allows a retry.
     */
    private static boolean terminalHandshake(Throwable failure) {
        return unwrap(failure) instanceof WebSocketHandshakeException handshake
                && switch (handshake.getResponse().statusCode()) {
            case 401, 403, 404, 409 -> true;
            default -> false;
        };
    }
    /**
     * True only if the workspace is unchanged, the same character is still current and the
     * optimistic state is the same object.
     */
    private boolean isCurrentCharacterOperation(int generation, UUID campaignId, UUID characterId, OptimisticState<CampaignCharacter> operation) {
        return isCurrentWorkspace(generation, campaignId) && currentCharacter != null && currentCharacter.id().equals(characterId) && optimisticCharacter == operation;
    }
    private boolean isCurrentWorkspace(int generation, UUID campaignId) {
        return generation == workspaceGeneration && currentCampaign != null && currentCampaign.id().equals(campaignId);
    }
    /**
     * Blank input returns empty silently; text that is not a UUID shows a message and also returns
     * empty.
     */
    private static Optional<UUID> promptUuid(String title, String label) {
        var dialog = new TextInputDialog();
        dialog.setTitle(title); dialog.setHeaderText(title); dialog.setContentText(label);
        return dialog.showAndWait().map(String::trim).filter(value -> !value.isEmpty()).flatMap(value -> {
            try { return Optional.of(UUID.fromString(value)); }
            catch (IllegalArgumentException exception) {
                showMessage("Invalid identifier", "Enter a valid UUID from MinoNor.");
                return Optional.empty();
            }
        });
    }
    /**
     * Only the OK button counts; Cancel or closing the dialog returns false.
     */
    private static boolean confirm(String title, String content) {
        var dialog = new Alert(Alert.AlertType.CONFIRMATION, content, ButtonType.CANCEL, ButtonType.OK);
        dialog.setTitle(title);
        dialog.setHeaderText(title);
        return dialog.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    private static void showMessage(String title, String content) {
        var dialog = new Alert(Alert.AlertType.INFORMATION, content, ButtonType.OK);
        dialog.setTitle(title); dialog.setHeaderText(title); dialog.showAndWait();
    }
}
