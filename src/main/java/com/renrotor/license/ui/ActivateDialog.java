/*
 * Collects a license key, checks its shape locally, and passes it to the manager for activation
 * without blocking the JavaFX thread. The constructor builds the whole dialog pane, and show()
 * only displays it. Pressing Activate runs activate(), which turns away malformed keys through
 * checkKey(). It then disables input, calls manager.activate on a virtual thread and returns to
 * the FX thread to report the outcome through showStatus(), which changes the status label and, on
 * success, the button set.
 */
package com.renrotor.license.ui;

import com.renrotor.license.LicenseOptions;
import com.renrotor.license.internal.LicenseManager;
import com.renrotor.license.model.LicenseError;
import com.renrotor.license.model.LicenseFormText;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.jspecify.annotations.Nullable;

/** Activation dialog with a license-key field, validation, and a help link. */
public final class ActivateDialog {

    /**
     * Checks in checkKey run from general to specific, so each constant yields its own message:
     * "abc" fails the length check, "abcd_efgh" fails the character set, "abcd1234" passes both
     * but fails the format, and "ABCD-1234-efgh-5678" passes all.
     */
    private static final int MIN_KEY_LENGTH = 8;
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("^[a-zA-Z0-9-]+$");
    private static final Pattern KEY_FORMAT = Pattern.compile("^[a-zA-Z0-9]{4}(-[a-zA-Z0-9]{4}){3}$");

    private final LicenseManager manager;
    private final LicenseFormText text;
    private final LicenseOptions options;

    private final Dialog<Void> dialog = new Dialog<>();
    private final TextField keyField = new TextField();
    private final Label statusLabel = new Label();
    private final ButtonType activateType = new ButtonType("Activate", ButtonBar.ButtonData.OK_DONE);

    /**
     * Builds (but does not show) an activation dialog.
     *
     * @param manager the manager to activate against
     * @param owner   the owning window, or {@code null} to leave the dialog unparented
     */
    public ActivateDialog(final LicenseManager manager, @Nullable final Window owner) {
        this.manager = manager;
        // When the manager reports no options, a locally built fallback supplies the form text,
        // styler and link opener used below, so the fields are never read from a null options
        // object.
        final LicenseOptions current = manager.getOptions();
        this.options = current != null ? current : new LicenseOptions("unknown");
        this.text = options.getFormText();

        dialog.initOwner(owner);
        dialog.setTitle(text.getTitle());
        dialog.setHeaderText(text.getTitle());
        dialog.getDialogPane().getStylesheets().add(DetailsDialog.STYLESHEET);
        dialog.getDialogPane().getStyleClass().add("renrotor-license-dialog");
        dialog.getDialogPane().getButtonTypes().addAll(activateType, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content());
        dialog.getDialogPane().setPrefWidth(460.0);

        // The Activate button is looked up only after its type is added to the pane, because
        // lookupButton finds buttons only for registered types.
        final Button activateButton = (Button) dialog.getDialogPane().lookupButton(activateType);
        activateButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume(); // keep the dialog open while activating
            activate(activateButton);
        });

        dialog.setOnShown(e -> keyField.requestFocus());
        // The caller's styler runs last, so it sees, and may override, the stylesheet, style class
        // and content set above.
        this.options.getDialogStyler().accept(dialog);
    }

    /** Shows the dialog (non-blocking). */
    public void show() {
        dialog.show();
    }

    private Node content() {
        final VBox box = new VBox(12);

        if (text.getInfo() != null && !text.getInfo().isBlank()) {
            final Label info = new Label(text.getInfo());
            info.setWrapText(true);
            box.getChildren().add(info);
        }

        keyField.setPromptText("XXXX-XXXX-XXXX-XXXX");

        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("renrotor-status");
        // Unmanaged and hidden, the label takes no layout space until showStatus() first reveals
        // it.
        statusLabel.setManaged(false);
        statusLabel.setVisible(false);

        box.getChildren().addAll(new Label("License key"), keyField, statusLabel);

        final Node help = helpLink();
        if (help != null) {
            box.getChildren().add(help);
        }
        return box;
    }

    private @Nullable Node helpLink() {
        final String target;
        if (text.getSupportEmail() != null && !text.getSupportEmail().isBlank()) {
            // The support e-mail wins over the support link. URLEncoder encodes spaces as '+',
            // which a mailto URI does not read as a space, so they are rewritten: "Key help"
            // becomes "Key+help" and then "Key%20help".
            final String subject = URLEncoder.encode(text.getSupportSubject(), StandardCharsets.UTF_8)
                    .replace("+", "%20");
            target = "mailto:" + text.getSupportEmail() + "?subject=" + subject;
        } else if (text.getSupportLink() != null && !text.getSupportLink().isBlank()) {
            target = text.getSupportLink();
        } else {
            return null;
        }

        final Hyperlink contact = new Hyperlink("Contact us");
        contact.setOnAction(e -> options.getLinkOpener().accept(target));
        final HBox row = new HBox(4, new Label("Need help?"), contact);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void activate(final Button activateButton) {
        // Surrounding spaces are trimmed before checking, and the trimmed key is the one sent for
        // activation.
        final String key = keyField.getText() == null ? "" : keyField.getText().trim();

        final String problem = checkKey(key);
        if (problem != null) {
            showStatus(problem, false);
            return;
        }

        // Input stays disabled while the request runs, so the dialog cannot send the key a second
        // time until a failure re-enables it.
        keyField.setDisable(true);
        activateButton.setDisable(true);
        showStatus("Activating...", null);

        // manager.activate runs on a virtual thread so the dialog stays responsive, and every
        // control update is sent back with Platform.runLater because JavaFX nodes must be changed
        // on the FX thread.
        Thread.ofVirtual().start(() -> {
            final LicenseError error = manager.activate(key);
            Platform.runLater(() -> {
                // A null error means success: the button set is replaced by a single Close button,
                // which removes Activate, while on failure the controls are re-enabled for another
                // try.
                if (error == null) {
                    showStatus(text.getSuccessMessage(), true);
                    dialog.getDialogPane().getButtonTypes()
                            .setAll(new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE));
                } else {
                    showStatus(error.getMessage(), false);
                    keyField.setDisable(false);
                    activateButton.setDisable(false);
                }
            });
        });
    }

    /** @return a validation error message for the key, or {@code null} when it looks valid */
    static @Nullable String checkKey(final String key) {
        if (key.isEmpty()) {
            return "Please enter a license key.";
        }
        if (key.length() < MIN_KEY_LENGTH) {
            return "Key must be at least " + MIN_KEY_LENGTH + " characters long.";
        }
        if (!ALLOWED_CHARACTERS.matcher(key).matches()) {
            return "Key can only contain English letters, numbers, and hyphens.";
        }
        if (!KEY_FORMAT.matcher(key).matches()) {
            return "This is not a license key. It looks like XXXX-XXXX-XXXX-XXXX.";
        }
        return null;
    }

    /**
     * A null success shows a neutral message such as the progress text, with neither the error nor
     * the success class, and the window is resized to fit the newly visible or rewrapped text.
     */
    private void showStatus(final String message, final @Nullable Boolean success) {
        statusLabel.setText(message);
        statusLabel.getStyleClass().removeAll("renrotor-status-error", "renrotor-status-success");
        if (success != null) {
            statusLabel.getStyleClass().add(success ? "renrotor-status-success" : "renrotor-status-error");
        }
        statusLabel.setManaged(true);
        statusLabel.setVisible(true);
        dialog.getDialogPane().getScene().getWindow().sizeToScene();
    }
}
