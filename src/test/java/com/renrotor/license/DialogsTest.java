/*
 * Drives the two license dialogs the way a host app does, on the JavaFX thread through Fx, then
 * finds each showing dialog by its window title and checks its text, styling and behaviour.
 * configure sets options whose dialog styler and link opener append to the styled and links lists,
 * so the tests can see which dialogs were styled and which links were opened. Each test calls
 * configure first, because the options are set through static calls shared by all tests.
 * closeDialogs shuts every window afterwards, so the next lookup by title can only find the new
 * dialog.
 */
package com.renrotor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renrotor.license.model.LicenseFormText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Activate and License Details dialogs, opened as a host app opens them. */
class DialogsTest {

	/**
	 * Copy-on-write lists, because the callbacks run inside Fx.call on the JavaFX thread while the
	 * assertions read the lists on the test thread.
	 */
	private final List<Dialog<?>> styled = new CopyOnWriteArrayList<>();
	private final List<String> links = new CopyOnWriteArrayList<>();

	private void configure(final String apiKey) {
		// The form text is built from JSON with Gson. Its title becomes the window title that
		// Fx.dialog looks up, and the support address and subject become the mailto link that the
		// hyperlink opens below.
		final LicenseFormText text = new Gson().fromJson(
				"{\"title\":\"Activate Test App\",\"support_email\":\"help@example.test\",\"support_subject\":\"Key help now\"}",
				LicenseFormText.class);
		RenrotorLicense.configure(new LicenseOptions("test-dialogs").setApiKey(apiKey).setFormText(text)
				.setDialogStyler(styled::add).setLinkOpener(links::add));
	}

	/**
	 * Matches the button by the text of its ButtonType and throws NoSuchElementException when no
	 * type is labelled Activate. LicenseServerTest reuses this method.
	 */
	static Button activateButton(final DialogPane pane) {
		final ButtonType activate = pane.getButtonTypes().stream()
				.filter(type -> type.getText().equals("Activate")).findFirst().orElseThrow();
		return (Button) pane.lookupButton(activate);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		Fx.closeAll();
	}

	@Test
	void detailsWithoutLicenseShowsTheStyledAlert() throws Exception {
		configure(null);
		RenrotorLicense.clearLicense();
		Fx.call(() -> {
			RenrotorLicense.showDetailsDialog(null);
			return null;
		});
		final DialogPane pane = Fx.dialog("License Details");
		assertEquals("No active license found on this device.", Fx.call(pane::getContentText));
		assertTrue(pane.getStylesheets().getFirst().endsWith("license-dialogs.css"));
		assertTrue(pane.getStyleClass().contains("renrotor-license-dialog"));
		// Exactly one styler call: the alert was styled once, and it is the same Dialog whose pane
		// was found by its title.
		assertEquals(1, styled.size());
		assertTrue(styled.getFirst() instanceof Alert);
		assertSame(pane, styled.getFirst().getDialogPane());
	}

	@Test
	void activateChecksTheKeyAndReportsAnUnavailableService() throws Exception {
		configure(null);
		Fx.call(() -> {
			RenrotorLicense.showActivateDialog(null);
			return null;
		});
		final DialogPane pane = Fx.dialog("Activate Test App");
		assertSame(pane, styled.getFirst().getDialogPane());
		final TextField field = (TextField) pane.lookup(".text-field");
		final Label status = (Label) pane.lookup(".renrotor-status");
		final Button activate = activateButton(pane);

		// Each row pairs an input with the status it must produce: empty, too short, a bad
		// character, and finally 16 allowed characters without hyphens.
		final String[][] cases = {
				{ "", "Please enter a license key." },
				{ "ABC-12", "Key must be at least 8 characters long." },
				{ "ABCD_1234_EFGH", "Key can only contain English letters, numbers, and hyphens." },
				{ "ABCD1234EFGH5678", "This is not a license key. It looks like XXXX-XXXX-XXXX-XXXX." } };
		for (final String[] c : cases) {
			Fx.call(() -> {
				field.setText(c[0]);
				activate.fire();
				return null;
			});
			assertEquals(c[1], Fx.call(status::getText));
			assertTrue(Fx.call(() -> status.getStyleClass().contains("renrotor-status-error")));
			// A refused key leaves the dialog open for another try.
			assertTrue(Fx.call(() -> pane.getScene().getWindow().isShowing()));
		}

		Fx.call(() -> {
			((Hyperlink) pane.lookup(".hyperlink")).fire();
			return null;
		});
		assertEquals(List.of("mailto:help@example.test?subject=Key%20help%20now"), links);

		// No API key: a well-formed key ends in the service message, and the form can be used again.
		Fx.call(() -> {
			// The spaces around the key do not stop it: the key passes the format checks and
			// reaches the service step, which fails for lack of an API key.
			field.setText(" ABCD-1234-EFGH-5678 ");
			activate.fire();
			return null;
		});
		// The service answer arrives after the Activate handler has returned, so the test polls
		// with Fx.await instead of reading the status once.
		Fx.await(() -> status.getText().equals("License service unavailable. Try again later."));
		assertFalse(Fx.call(field::isDisabled));
		assertFalse(Fx.call(activate::isDisabled));
	}
}
