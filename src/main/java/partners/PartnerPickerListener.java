package partners;

/**
 * A screen that takes the partner which a registry lookup found.
 */
public interface PartnerPickerListener {
}
