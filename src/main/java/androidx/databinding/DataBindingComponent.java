package androidx.databinding;

/**
 * The app's data-binding component (the Gradle data-binding compiler would generate it): it holds
 * the instance binding adapters of the app, and the app has none.
 */
public interface DataBindingComponent {
}
