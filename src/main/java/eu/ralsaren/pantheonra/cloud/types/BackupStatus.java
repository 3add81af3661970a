/*
 * Builds a backup status from a JSON reply; getBoolean and getString throw JSONException when
 * is_ready, backup_uts or message is missing, and a message that exactly equals one of the known
 * Status texts is swapped for that status's localised string.
 */
package eu.ralsaren.pantheonra.cloud.types;

import util.SoapPropertyHelper;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import app.util.FormatUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupStatus {
    public Date backup_uts;
    public boolean is_ready;
    public String message;

    public BackupStatus(JSONObject response)throws JSONException {
        this.is_ready = response.getBoolean("is_ready");
        this.backup_uts = FormatUtils.parseJsonDateTime(response.getString("backup_uts")) ;
        this.message = response.getString("message");
        this.message = translateMessage(this.message);
    }

    /**
     * The match is exact and case-sensitive against each Status text; a message such as "Disk
     * full" matches none and is returned unchanged.
     */
    public String translateMessage(String message){
        for (Status status : Status.values()) {
            if (Status.getMsg(status).equals(message)) {
                return status.toString();
            }
        }
        return message;
    }

    public static enum Status {
        OK("Backup je uspješno napravljen"),
        READY("Procedura oporavka je spremna."),
        NOT_FOUND("Ne postoji backup"),
        NOT_READY("Procedura oporavka nije spremna. Javite se u podršku."),
        NOT_SETUP("Procedura nije ispravno podešena. Javite se u podršku.");
        private String msg;

        Status(String msg) {
            this.msg = msg;
        }

        public static String getMsg(Status status) {
            return status.msg;
        }
        /**
         * Looks up a string resource whose name is derived from the constant name and the prefix;
         * getIdentifier returns 0 when no such resource exists, and then the built-in text is
         * returned.
         */
        public String toString() {
            Resources res = PantheonRAApplication.instance.getResources();
            StringBuilder stringId = new StringBuilder("enum_backup_message_");
            int id = res.getIdentifier(SoapPropertyHelper.toResourceKey(super.toString(), Locale.US , stringId), "string", PantheonRAApplication.instance.getPackageName());
            if(id != 0){
                return res.getString(id);
            } else {
                return msg;
            }

        }
    }

}
