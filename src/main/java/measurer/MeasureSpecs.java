package measurer;

import measure.MeasureResult;
import widgets.Widget;

/**
 * Measures one widget and fills in the result.
 */
public interface MeasureSpecs {
    void measure(Widget widget, MeasureResult result);
}
