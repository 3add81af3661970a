package app.navigation;

/** The screen that hosts the fiscal settings panel and loads its fiscal data again. */
public interface FiscalCallback {
    void loadData();
}
