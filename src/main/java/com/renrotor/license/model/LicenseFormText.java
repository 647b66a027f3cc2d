/*
 * Holds the texts shown on the license screen. Each field starts with a built-in default that Gson
 * keeps when the JSON leaves that key out, because the implicit no-argument constructor runs the
 * field initialisers. An explicit JSON null still overwrites a default, including on fields that
 * are not marked nullable.
 */
package com.renrotor.license.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/**
 * Customizable text displayed by the license screen.
 */
@SuppressWarnings("CanBeFinal")
public class LicenseFormText {
    @SerializedName("title")
    private String title = "Activate License";

    @SerializedName("info")
    private @Nullable String info = "Activate your license to unlock all premium features.";

    @SerializedName("support_email")
    private @Nullable String supportEmail = "support@vendor.example";

    /**
     * The value is also read from the key email_subject.
     */
    @SerializedName(value = "support_subject", alternate = "email_subject")
    private String supportSubject = "Need help in activating license key";

    @SerializedName("support_link")
    private @Nullable String supportLink = "https://vendor.example/help/license-setup";

    @SerializedName("success_message")
    private String successMessage = "Your license has been successfully activated.";

    public String getTitle() {
        return title;
    }

    public @Nullable String getInfo() {
        return info;
    }

    public @Nullable String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportSubject() {
        return supportSubject;
    }

    public @Nullable String getSupportLink() {
        return supportLink;
    }

    public String getSuccessMessage() {
        return successMessage;
    }
}
