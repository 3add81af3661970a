package app.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import app.fiscal3.CloudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code field of the detail screens, which keeps one uppercase letter. */
@RunWith(RobolectricTestRunner.class)
public class UppercaseWatcherTest {

    @Test
    public void deletingFromAFilledCodeFieldKeepsItsText() {
        EditText code = new EditText(RuntimeEnvironment.getApplication());
        code.setText("A"); // the stored code, shown before the watcher is attached
        UppercaseWatcher.attach(code, new CloudUtil(5));

        code.getText().delete(0, 1); // the user presses backspace

        assertEquals("A", code.getText().toString());
    }
}
