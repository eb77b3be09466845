/*
 * Process-wide singleton holding a public map of Observable objects keyed by name; lookup casts
 * the value stored under a name and returns null when the name is absent.
 */
package app.ui;

import java.util.HashMap;
import java.util.Observable;

public class ObservableRegistry {

    public static ObservableRegistry instance = new ObservableRegistry();

    public HashMap observables = new HashMap();

    private Observable lookup(String name) {
        return (Observable) observables.get(name);
    }

    private ObservableRegistry() {}
}
