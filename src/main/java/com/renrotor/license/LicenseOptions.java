package com.renrotor.license;

import com.renrotor.license.model.LicenseFormText;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.control.Dialog;

import org.jspecify.annotations.Nullable;

/**
 * Options the host product passes to {@link RenrotorLicense#configure}. The only required
 * value is the product identifier; everything else has a default.
 */
public class LicenseOptions {

	private final String productId;
	private @Nullable String apiKey;
	/**
	 * Counted from the first failed check. With 0, the second failed check already marks the state
	 * unknown.
	 */
	private int gracePeriodDays = 3;
	private LicenseFormText formText = new LicenseFormText();
	/**
	 * Both hooks do nothing by default. Links stay unopened and dialogs keep their default look
	 * until the host supplies its own.
	 */
	private Consumer<String> linkOpener = _ -> {};
	private Consumer<Dialog<?>> dialogStyler = _ -> {};

	/** @param productId the product identifier */
	public LicenseOptions(String productId) {
		// The id also names the preferences node that holds the license, after lowercasing,
		// replacing other characters and cutting to 80.
		this.productId = Objects.requireNonNull(productId);
	}

	/**
	 * API key sent with every license request; without it activation and sync are unavailable.
	 * Returns this for chaining.
	 */
	public LicenseOptions setApiKey(@Nullable String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	/** Days of grace (3 by default) allowed offline before showing unknown. Returns this for chaining. */
	public LicenseOptions setGracePeriodDays(int gracePeriodDays) {
		this.gracePeriodDays = gracePeriodDays;
		return this;
	}

	/** Custom text for the activation form. Returns this for chaining. */
	public LicenseOptions setFormText(@Nullable LicenseFormText formText) {
		// Null falls back to the default text, so getFormText never returns null.
		this.formText = formText != null ? formText : new LicenseFormText();
		return this;
	}

	/** How links are opened. Returns this for chaining. */
	public LicenseOptions setLinkOpener(Consumer<String> linkOpener) {
		this.linkOpener = Objects.requireNonNull(linkOpener);
		return this;
	}

	/** Styling hook applied to every dialog. Returns this for chaining. */
	public LicenseOptions setDialogStyler(Consumer<Dialog<?>> dialogStyler) {
		this.dialogStyler = Objects.requireNonNull(dialogStyler);
		return this;
	}

	public String getProductId() {
		return productId;
	}

	public @Nullable String getApiKey() {
		return apiKey;
	}

	public int getGracePeriodDays() {
		return gracePeriodDays;
	}

	public LicenseFormText getFormText() {
		return formText;
	}

	public Consumer<String> getLinkOpener() {
		return linkOpener;
	}

	public Consumer<Dialog<?>> getDialogStyler() {
		return dialogStyler;
	}

}
