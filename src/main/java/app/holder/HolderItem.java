package app.holder;

/** One item that a DialogHolder built from items holds. */
public interface HolderItem {
}
