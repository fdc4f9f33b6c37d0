package com.minonor.desktop;

import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.stubs.StandInServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The development workspace jobs, through the real window against the server stand-in. */
@ExtendWith(ApplicationExtension.class)
class WorkspaceWindowTest extends FxRobot {
    private static final String SECRET = "table-secret";
    private static StandInServer server;
    private Parent window;

    @BeforeAll
    static void startServer() {
        server = StandInServer.start(0, SECRET, List.of("Alice", "Bob", "Cleo"));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Start
    void start(Stage stage) throws IOException {
        new MinoNorApplication().start(stage);
        window = stage.getScene().getRoot();
    }

    @Test
    void discoversIdentitiesOnlyWithTheBootstrapSecret() {
        discover(window, "not-the-secret");
        waitFor(() -> status(window).startsWith("Error:") && status(window).contains("401"));
        discover(window, SECRET);
        waitFor(() -> status(window).equals("Found 3 development identities."));
    }

    @Test
    void refusesCleartextServersOffLoopbackThenConnectsCreatesAndSignsOut() {
        interact(() -> node(window, "#serverUrl", TextField.class).setText("http://campaigns.example:8080"));
        press(window, "#discoverButton");
        waitFor(() -> status(window).startsWith("Error: MinoNor servers require HTTPS"));

        connect(window, "Cleo");
        createCampaign(window, "Harbor of Lanterns");
        press(window, "#signOutButton");
        waitFor(() -> status(window).equals("Signed out of the local development workspace."));
        assertEquals("SIGNED OUT", node(window, "#connectionBadge", Label.class).getText());
        assertTrue(campaigns(window).getItems().isEmpty());

        connect(window, "Cleo");
        waitFor(() -> campaigns(window).getItems().size() == 1);
        assertEquals("Harbor of Lanterns", campaigns(window).getItems().get(0).name());
    }

    @Test
    void savesThenArchivesACampaignWhichBecomesReadOnly() {
        connect(window, "Alice");
        createCampaign(window, "Ember Road");
        edit(window, "#campaignName", "Ember Road Revised", "#saveCampaignButton");
        waitFor(() -> meta(window).equals("active · version 2 · minonor.freeform"));
        assertEquals("Ember Road Revised", campaigns(window).getItems().get(0).name());

        pressAndAnswer(window, "#archiveCampaignButton", null);
        waitFor(() -> meta(window).startsWith("archived · version 3"));
        edit(window, "#campaignName", "Too late", "#saveCampaignButton");
        waitFor(() -> status(window).contains("campaign_read_only"));
        assertTrue(meta(window).startsWith("archived · version 3"));
    }

    @Test
    void managesMembersAndTheirCharacters() {
        connect(window, "Alice");
        createCampaign(window, "Glass Meridian");
        pressAndAnswer(window, "#addMemberButton", null);
        TableView<CampaignMember> table = members(window);
        waitFor(() -> table.getItems().size() == 2);
        CampaignMember bob = table.getItems().get(1);
        assertEquals("Bob", bob.displayName());

        interact(() -> {
            table.getSelectionModel().select(bob);
            node(window, "#memberRoleChoice", ComboBox.class).setValue(MemberRole.GM);
        });
        press(window, "#changeRoleButton");
        waitFor(() -> table.getItems().get(1).role() == MemberRole.GM
                && table.getItems().get(1).version() == 2);

        createCharacter(window, "Ash", "Bob");
        createCharacter(window, "Birch", null);
        pressAndAnswer(window, "#deleteCharacterButton", null);
        waitFor(() -> characters(window).getItems().size() == 1);
        assertEquals("Ash", characters(window).getItems().get(0).name());

        interact(() -> table.getSelectionModel().select(1));
        pressAndAnswer(window, "#removeMemberButton", null);
        waitFor(() -> table.getItems().size() == 1
                && characters(window).getItems().get(0).assignedMemberId() == null);
    }

    @Test
    void twoWindowsShareLivePresenceChangesAndConflicts() throws Exception {
        connect(window, "Alice");
        createCampaign(window, "Shared Table");
        pressAndAnswer(window, "#addMemberButton", null);
        waitFor(() -> members(window).getItems().size() == 2);
        createCharacter(window, "Wren", null);
        createCharacter(window, "Yarrow", null);

        Stage secondStage = WaitForAsyncUtils.asyncFx((Callable<Stage>) Stage::new).get();
        interact(() -> {
            try {
                new MinoNorApplication().start(secondStage);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        });
        Parent second = secondStage.getScene().getRoot();
        connect(second, "Bob");
        waitFor(() -> presence(window).getItems().size() == 2 && presence(second).getItems().size() == 2);

        edit(window, "#campaignName", "Shared Table, Night Two", "#saveCampaignButton");
        waitFor(() -> node(second, "#campaignTitle", Label.class).getText().equals("Shared Table, Night Two"));

        waitFor(() -> characters(second).getItems().size() == 2);

        // Removing Bob ends his window's live access, so it no longer hears of changes.
        interact(() -> members(window).getSelectionModel().select(1));
        pressAndAnswer(window, "#removeMemberButton", null);
        waitFor(() -> presence(window).getItems().size() == 1 && status(second).contains("403"));
        pressAndAnswer(window, "#addMemberButton", null);
        waitFor(() -> members(window).getItems().size() == 2);
        interact(() -> characters(window).getSelectionModel().select(0));
        edit(window, "#characterNotes", "saved elsewhere", "#saveCharacterButton");
        waitFor(() -> characters(window).getItems().get(0).version() == 2);
        assertEquals("Wren", characters(window).getItems().get(0).name());

        // Bob's window still holds version 1: its save conflicts, and his draft gives way to the
        // server copy.
        interact(() -> characters(second).getSelectionModel().select(0));
        edit(second, "#characterNotes", "my draft", "#saveCharacterButton");
        waitFor(() -> node(second, "#conflictBanner", Label.class).isVisible());
        assertEquals("saved elsewhere", node(second, "#characterNotes", TextInputControl.class).getText());
        assertEquals(2, characters(second).getItems().get(0).version());
        interact(secondStage::close);
    }

    @Test
    void signsInWithAntimatterZoneAndShowsTheOwnerInvitationCreatedAfterRecentMfa() {
        // The stand-in browser of stubs/ approves each flow as the stand-in's default user.
        System.setProperty("minonor.production.url", server.baseUri().toString());
        press(window, "#signInAmzButton");
        waitFor(() -> status(window).equals("No campaigns yet."));
        createCampaign(window, "Iron Council");
        pressAndAnswer(window, "#addMemberButton", "Bob");
        waitFor(() -> members(window).getItems().size() == 2);

        interact(() -> members(window).getSelectionModel().select(1));
        pressAndAnswer(window, "#inviteOwnerButton", null);
        waitFor(() -> status(window).matches("Owner invitation [0-9a-f-]{36} created; .*"));
        press(window, "#signOutButton");
        waitFor(() -> status(window).startsWith("Signed out of MinoNor."));
    }

    private void discover(Parent root, String secret) {
        interact(() -> {
            node(root, "#serverUrl", TextField.class).setText(server.baseUri().toString());
            node(root, "#bootstrapSecret", TextField.class).setText(secret);
        });
        press(root, "#discoverButton");
    }

    private void connect(Parent root, String identity) {
        discover(root, SECRET);
        waitFor(() -> status(root).startsWith("Found "));
        @SuppressWarnings("unchecked")
        ComboBox<User> identities = node(root, "#identityChoice", ComboBox.class);
        interact(() -> identities.setValue(identities.getItems().stream()
                .filter(user -> user.displayName().equals(identity)).findFirst().orElseThrow()));
        press(root, "#connectButton");
        waitFor(() -> node(root, "#connectionBadge", Label.class).getText().equals("CONNECTED")
                && !status(root).startsWith("Signed in as"));
    }

    private void createCampaign(Parent root, String name) {
        pressAndAnswer(root, "#newCampaignButton", name);
        // The owner's own membership is listed before members are added.
        waitFor(() -> node(root, "#campaignTitle", Label.class).getText().equals(name)
                && members(root).getItems().size() == 1);
    }

    private void createCharacter(Parent root, String name, String assignee) {
        press(root, "#newCharacterButton");
        @SuppressWarnings("unchecked")
        ComboBox<CampaignMember> assignees = node(root, "#characterAssignee", ComboBox.class);
        interact(() -> {
            node(root, "#characterName", TextField.class).setText(name);
            assignees.setValue(assignees.getItems().stream().filter(member -> member.displayName().equals(assignee))
                    .findFirst().orElse(null));
            button(root, "#saveCharacterButton").fire();
        });
        waitFor(() -> characters(root).getSelectionModel().getSelectedItem() != null
                && characters(root).getSelectionModel().getSelectedItem().name().equals(name));
    }

    /**
     * Presses a button that opens a dialog, then answers it (typing {@code text} where it asks)
     * with OK.
     */
    private void pressAndAnswer(Parent root, String button, String text) {
        Platform.runLater(button(root, button)::fire);
        waitFor(() -> dialog() != null);
        DialogPane dialog = dialog();
        interact(() -> {
            if (text != null) ((TextField) dialog.lookup(".text-field")).setText(text);
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
    }

    private static DialogPane dialog() {
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(shown -> shown.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /**
     * Types into a field and presses a button in one step, so no live update lands between the two.
     */
    private void edit(Parent root, String field, String text, String button) {
        interact(() -> {
            node(root, field, TextInputControl.class).setText(text);
            button(root, button).fire();
        });
    }

    private void press(Parent root, String button) {
        interact(() -> button(root, button).fire());
    }

    private static Button button(Parent root, String id) {
        return node(root, id, Button.class);
    }

    private static <T extends Node> T node(Parent root, String selector, Class<T> type) {
        return type.cast(root.lookup(selector));
    }

    private static String status(Parent root) {
        return node(root, "#statusText", Label.class).getText();
    }

    private static String meta(Parent root) {
        return node(root, "#campaignMeta", Label.class).getText();
    }

    @SuppressWarnings("unchecked")
    private static ListView<Campaign> campaigns(Parent root) {
        return node(root, "#campaignList", ListView.class);
    }

    @SuppressWarnings("unchecked")
    private static ListView<CampaignCharacter> characters(Parent root) {
        return node(root, "#characterList", ListView.class);
    }

    @SuppressWarnings("unchecked")
    private static ListView<String> presence(Parent root) {
        return node(root, "#presenceList", ListView.class);
    }

    @SuppressWarnings("unchecked")
    private static TableView<CampaignMember> members(Parent root) {
        return node(root, "#memberTable", TableView.class);
    }

    private static void waitFor(BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(condition::getAsBoolean).get());
        } catch (TimeoutException timeout) {
            throw new AssertionError("Timed out waiting", timeout);
        }
    }
}
