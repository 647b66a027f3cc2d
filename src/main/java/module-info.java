module com.renrotor.license {
    requires transitive javafx.controls;
    requires com.google.gson;
    requires java.net.http;
    requires java.prefs;
    // Static: the nullness annotations are needed to compile but optional at run time.
    requires static org.jspecify;

    exports com.renrotor.license;
    exports com.renrotor.license.model;

    // Gson reflects on fields of these classes at runtime.
    opens com.renrotor.license.model to com.google.gson;
    opens com.renrotor.license.internal to com.google.gson;
}
