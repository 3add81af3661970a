/*
 * generate must run before sendByEmail or openFile, because both build a FileProvider URI from
 * file, which stays null until then. The content is written as UTF-8 in one pass and replaces any
 * earlier file of the same name. Both sharing paths wrap their intent in a chooser started from
 * the application context.
 */
package app.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.core.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import si.a1.blagajna.R;

/**
 * A report as a CSV file: generate writes it to the app's files folder, from where it is opened
 * or sent by email.
 */
public final class AddressingHeaders {
    public final String fileName;
    public final String content;
    public File file;

    public AddressingHeaders(String name, String content) {
        // "sales" becomes "sales.csv", so a name must not carry its own extension.
        this.fileName = name + ".csv";
        this.content = content;
    }

    public void generate() throws AppException {
        file = new File(PantheonRAApplication.instance.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AppException(e, R.string.error_pdf_writing);
        }
    }

    public void sendByEmail(String subject) throws AppException {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/csv");
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_STREAM, uri());
        start(Intent.createChooser(email, PantheonRAApplication.instance.getString(R.string.label_send_email_chooser)));
    }

    public void openFile() throws AppException {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri(), "text/csv");
        // Lets the app that opens the file read the content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(Intent.createChooser(view, fileName));
    }

    private Uri uri() {
        Context context = PantheonRAApplication.instance;
        // The authority is the package name plus ".provider"; FileProvider throws
        // IllegalArgumentException when the file lies outside the provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    private static void start(Intent chooser) throws AppException {
        // Starting an activity from the application context, not an activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PantheonRAApplication.instance.startActivity(chooser);
        } catch (RuntimeException e) {
            throw new AppException(e, R.string.label_error_no_app_to_handle_pdf);
        }
    }
}
