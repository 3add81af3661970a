package app.navigation;

/**
 * A section of the navigation list, shown by its label and ordered by its sort key.
 */
public enum NavigationSection {
    ;

    public final int sortKey;

    NavigationSection(int sortKey) {
        this.sortKey = sortKey;
    }
}
