/*
 * Wraps a scan fragment so an adapter can hold it.
 */
package app.document.scan;

public final class FragmentRef {

    public final DocumentScanFragment fragment;

    public FragmentRef(DocumentScanFragment fragment) {
        this.fragment = fragment;
    }

}
