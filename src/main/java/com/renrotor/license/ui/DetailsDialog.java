/*
 * Shows the license, owner, product and payment data the manager currently holds, or a plain
 * notice when there is no license. Each show() call reads fresh details and builds a new dialog,
 * so nothing is kept between calls. detailsDialog() stacks a pill row and titled card sections
 * inside a height-capped scroll pane. section() drops empty rows and whole empty sections, and
 * row() lays out each entry and adds a copy button where asked. prepare() gives both dialog kinds
 * the shared stylesheet and then the caller's styler.
 */
package com.renrotor.license.ui;

import com.renrotor.license.LicenseOptions;
import com.renrotor.license.internal.LicenseManager;
import com.renrotor.license.model.LicenseDetails;
import com.renrotor.license.model.LicenseState;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

import org.jspecify.annotations.Nullable;

/** License-details dialog with grouped sections and copy-to-clipboard rows. */
public final class DetailsDialog {

    /**
     * Resolved once, relative to this class's package, and shared with ActivateDialog; if the
     * stylesheet resource is missing, requireNonNull makes class initialization fail instead of
     * producing an unstyled dialog.
     */
    static final String STYLESHEET =
            Objects.requireNonNull(DetailsDialog.class.getResource("license-dialogs.css")).toExternalForm();

    /**
     * The zone is required for formatting an Instant; dates show in the medium localized style of
     * the default locale, in the system time zone.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private static final double MAX_CONTENT_HEIGHT = 520;

    private final LicenseManager manager;
    private final LicenseOptions options;
    private final @Nullable Window owner;

    /**
     * Builds a details dialog for the given manager.
     *
     * @param manager the manager to read details from
     * @param owner   the owning window, or {@code null} to leave the dialog unparented
     */
    public DetailsDialog(final LicenseManager manager, @Nullable final Window owner) {
        this.manager = manager;
        final LicenseOptions current = manager.getOptions();
        this.options = current != null ? current : new LicenseOptions("unknown");
        this.owner = owner;
    }

    /** Shows the dialog (non-blocking) with the current state read from the manager. */
    public void show() {
        final LicenseDetails details = manager.readDetails();
        final Dialog<?> dialog = details == null || details.getLicense() == null
                ? noLicenseDialog()
                : detailsDialog(details);
        dialog.show();
    }

    private Dialog<?> noLicenseDialog() {
        // AlertType.NONE brings no default buttons, so OK is passed explicitly to give the alert a
        // way to close.
        final Alert alert = new Alert(Alert.AlertType.NONE, "No active license found on this device.", ButtonType.OK);
        alert.initOwner(owner);
        alert.setTitle("License Details");
        alert.setHeaderText("License Details");
        prepare(alert);
        return alert;
    }

    private Dialog<Void> detailsDialog(final LicenseDetails details) {
        final Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("License Details");

        final LicenseDetails.License license = details.getLicense();
        final VBox content = new VBox();
        content.getStyleClass().add("renrotor-details-content");

        final Label title = new Label("License Details");
        title.getStyleClass().add("renrotor-title");
        content.getChildren().addAll(title, pills(license));
        VBox.setMargin(title, new Insets(0, 0, 12, 0));

        // A null expiry means no end date and shows UNLIMITED, while a non-null value of zero or
        // less becomes null in date(), which hides the row.
        final String expires = license.getExpiresAt() == null ? "UNLIMITED" : date(license.getExpiresAt());
        // Rows appear in the order listed here. The key row is the only copyable one, and
        // Activations reads remaining over maximum, e.g. 3 and 5 give "3 / 5".
        section(content, "License", List.of(
                new Row(LicenseIcons.KEY, "License key", license.getKey(), true),
                new Row(LicenseIcons.LAYERS, "Plan type", license.getPlanType()),
                new Row(LicenseIcons.REFRESH, "Activations",
                        license.getRemainingActivations() + " / " + license.getMaxActivations()),
                new Row(LicenseIcons.CALENDAR, "Activated on", date(license.getActivatedAt())),
                new Row(LicenseIcons.CALENDAR, "Expires on", expires)));

        final LicenseDetails.User user = details.getUser();
        if (user != null) {
            section(content, "Owner", List.of(
                    new Row(LicenseIcons.PERSON, "Owner", user.getFullname()),
                    new Row(LicenseIcons.MAIL, "Email", user.getEmail())));
        }

        final LicenseDetails.Product product = details.getProduct();
        if (product != null) {
            section(content, "Product", List.of(new Row(LicenseIcons.BOX, "Product", product.getName())));
        }

        final LicenseDetails.Payment payment = details.getPayment();
        if (payment != null) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale: method
            // "card", amount 12.5 and currency "EUR" give "card · 12.50 EUR". The string is built
            // even without a method, but then the row's value is null and section() leaves it out.
            final String amount = payment.getMethod() + " · "
                    + String.format(Locale.ROOT, "%.2f", payment.getAmount())
                    + (payment.getCurrency() != null ? " " + payment.getCurrency() : "");
            section(content, "Payment", List.of(
                    new Row(LicenseIcons.CARD, "Payment", payment.getMethod() != null ? amount : null),
                    new Row(LicenseIcons.TAG, "Order ID", payment.getOrderId())));
        }

        final ScrollPane scroll = new ScrollPane(content);
        // Fitting to width with the horizontal bar turned off makes long values wrap instead of
        // scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setMaxHeight(MAX_CONTENT_HEIGHT);
        scroll.getStyleClass().add("renrotor-details-scroll");
        // The viewport takes the content's own height up to the cap, so short content gets a short
        // dialog: content 300 px tall gives 300, while content 800 px tall gives 520 and a
        // vertical scrollbar.
        scroll.prefViewportHeightProperty().bind(Bindings.min(MAX_CONTENT_HEIGHT, content.heightProperty()));

        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(500);

        addButtons(dialog, license.getManageUrl());
        prepare(dialog);
        return dialog;
    }

    private Node pills(final LicenseDetails.License license) {
        final LicenseState state = manager.readState();
        // The manager's state wins unless it is NOT_ACTIVATED or UNKNOWN; in those cases the
        // license's own status is shown upper-cased, or UNKNOWN when the license has none.
        final String status = state != LicenseState.NOT_ACTIVATED && state != LicenseState.UNKNOWN
                ? state.name()
                : (license.getStatus() == null ? "UNKNOWN" : license.getStatus().toUpperCase(Locale.ROOT));
        final Label statusPill = new Label(status);
        statusPill.getStyleClass().addAll("renrotor-pill", statusClass(status));

        final HBox pills = new HBox(8, statusPill);
        final String plan = license.getPlanType();
        if (plan != null && !plan.isBlank()) {
            final Label planPill = new Label(plan.toUpperCase(Locale.ROOT));
            planPill.getStyleClass().addAll("renrotor-pill", "renrotor-pill-plan");
            pills.getChildren().add(planPill);
        }
        pills.setAlignment(Pos.CENTER_LEFT);
        return pills;
    }

    /**
     * Matching is by substring on the lower-cased text, and the order of the checks decides
     * overlaps: "TRIAL_EXPIRED" contains "expire" and gets the expired class before the trial
     * check is reached, and text matching nothing gets the default class.
     */
    private static String statusClass(final String status) {
        final String s = status.toLowerCase(Locale.ROOT);
        if (s.contains("expire") || s.contains("cancel") || s.contains("suspend") || s.contains("banned")) {
            return "renrotor-pill-expired";
        }
        if (s.contains("trial")) {
            return "renrotor-pill-trial";
        }
        if (s.contains("active") || s.contains("resumed")) {
            return "renrotor-pill-active";
        }
        return "renrotor-pill-default";
    }

    private void section(final VBox content, final String title, final List<Row> rows) {
        final List<Row> visible = new ArrayList<>();
        // Rows whose value is null or blank are dropped, and a section with no remaining rows adds
        // neither title nor card.
        for (final Row row : rows) {
            if (row.value() != null && !row.value().isBlank()) {
                visible.add(row);
            }
        }
        if (visible.isEmpty()) {
            return;
        }

        final Label sectionTitle = new Label(title.toUpperCase(Locale.ROOT));
        sectionTitle.getStyleClass().add("renrotor-section-title");

        final VBox card = new VBox();
        card.getStyleClass().add("renrotor-card");
        for (int i = 0; i < visible.size(); i++) {
            // Dividers go only between rows, so three visible rows give row, divider, row,
            // divider, row.
            if (i > 0) {
                final Region divider = new Region();
                divider.getStyleClass().add("renrotor-divider");
                VBox.setMargin(divider, new Insets(0, 14, 0, 14));
                card.getChildren().add(divider);
            }
            card.getChildren().add(row(visible.get(i)));
        }
        content.getChildren().addAll(sectionTitle, card);
    }

    private Node row(final Row row) {
        final Label label = new Label(row.label().toUpperCase(Locale.ROOT));
        label.getStyleClass().add("renrotor-row-label");
        final Label value = new Label(row.value());
        value.getStyleClass().add("renrotor-row-value");
        value.setWrapText(true);

        final VBox texts = new VBox(2, label, value);
        // Letting the text column grow without a maximum width pushes any copy button to the right
        // edge and gives wrapped values all the free width.
        HBox.setHgrow(texts, Priority.ALWAYS);
        texts.setMaxWidth(Double.MAX_VALUE);

        final HBox box = new HBox(LicenseIcons.stroke(row.icon(), 20), texts);
        box.getStyleClass().add("renrotor-row");

        if (row.copyable()) {
            box.getChildren().add(copyButton(row.value()));
        }
        return box;
    }

    private Node copyButton(final String value) {
        final Button copy = new Button();
        copy.getStyleClass().add("renrotor-copy-button");
        copy.setGraphic(LicenseIcons.copy(20));
        copy.setTooltip(new Tooltip("Copy to clipboard"));

        // Each button owns its own pause, and playFromStart restarts it on every click, so the
        // check mark reverts 1.5 s after the last click, not the first.
        final PauseTransition reset = new PauseTransition(Duration.seconds(1.5));
        reset.setOnFinished(e -> copy.setGraphic(LicenseIcons.copy(20)));
        copy.setOnAction(e -> {
            final ClipboardContent clip = new ClipboardContent();
            clip.putString(value);
            Clipboard.getSystemClipboard().setContent(clip);
            copy.setGraphic(LicenseIcons.stroke(LicenseIcons.CHECK, 20));
            reset.playFromStart();
        });
        return copy;
    }

    private void addButtons(final Dialog<Void> dialog, final @Nullable String manageUrl) {
        // Close carries CANCEL_CLOSE so that the window's own close control also closes the
        // dialog.
        final ButtonType close = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        if (manageUrl == null || manageUrl.isBlank()) {
            dialog.getDialogPane().getButtonTypes().add(close);
            return;
        }
        // Manage is added only for a non-blank URL, and LEFT data places it apart from Close. The
        // filter consumes the action so the dialog stays open while the link opener handles the
        // URL.
        final ButtonType manage = new ButtonType("Manage", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(manage, close);
        final Button manageButton = (Button) dialog.getDialogPane().lookupButton(manage);
        manageButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            options.getLinkOpener().accept(manageUrl);
        });
    }

    /**
     * Both dialog kinds pass through here, and the caller's styler runs after the base stylesheet
     * and class so it can override them.
     */
    private void prepare(final Dialog<?> dialog) {
        dialog.getDialogPane().getStylesheets().add(STYLESHEET);
        dialog.getDialogPane().getStyleClass().add("renrotor-license-dialog");
        options.getDialogStyler().accept(dialog);
    }

    /**
     * Zero or negative timestamps count as unset and give null, which section() then hides.
     */
    private static @Nullable String date(final long epochMillis) {
        return epochMillis > 0 ? DATE.format(Instant.ofEpochMilli(epochMillis)) : null;
    }

    /**
     * icon holds the path strings passed to LicenseIcons.stroke, and the shorter constructor makes
     * a row that is not copyable.
     */
    private record Row(String[] icon, String label, @Nullable String value, boolean copyable) {
        Row(final String[] icon, final String label, final @Nullable String value) {
            this(icon, label, value, false);
        }
    }
}
