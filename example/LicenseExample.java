/*
 * Example host app: does a host's part and no more. Started by example/run against the license
 * server's stand-in (stubs/), which refuses every key.
 */

import com.renrotor.license.LicenseOptions;
import com.renrotor.license.RenrotorLicense;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LicenseExample extends Application {

	@Override
	public void start(Stage stage) {
		// configure runs before anything binds to stateProperty or opens a dialog, so all later
		// calls see this product id and API key. The link opener hands each link to HostServices,
		// which opens it outside the app.
		RenrotorLicense.configure(new LicenseOptions("example-app")
				.setApiKey("example-api-key")
				.setLinkOpener(link -> getHostServices().showDocument(link)));

		Label state = new Label();
		// The label text follows every change of stateProperty, with no further code needed.
		state.textProperty().bind(Bindings.concat("License: ", RenrotorLicense.stateProperty()));
		Button activate = new Button("Activate...");
		activate.setOnAction(_ -> RenrotorLicense.showActivateDialog(stage));
		Button details = new Button("License details");
		details.setOnAction(_ -> RenrotorLicense.showDetailsDialog(stage));

		VBox root = new VBox(12, state, new HBox(8, activate, details));
		root.setPadding(new Insets(16));
		stage.setTitle("License example");
		stage.setScene(new Scene(root, 360, 110));
		stage.show();
	}

	public static void main(String[] args) {
		// launch starts the JavaFX toolkit and calls start on the JavaFX application thread.
		Application.launch(LicenseExample.class, args);
	}
}
